/*
 * Sets three flags from local state before any connection. Pending reads come from
 * NGRead.checkForExisting, outgoing mail from Mbox.countOutbox, and deletions from headers marked
 * "X". If none is set it returns "NOTHING" at once. Otherwise it calls connectionManager and then
 * runs read, send and delete in that fixed order by calling each sub-task's doTask on this same
 * worker thread, stopping at the first result other than "OK". The flags are fields because done()
 * reads them again on the event thread to build the status text.
 */
package net.fenvevex.cmd.client.NG;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

/**
 * Reads, sends and deletes mail in one session, connecting only if there is
 * something to do.
 */
public class NGBoth extends NGCommon {

    /**
     * Written in doInBackground and read in done(); any flag not reached before an early return
     * stays false.
     */
    boolean readFlag = false;
    boolean sendFlag = false;
    boolean deleteFlag = false;
    boolean connectFlag = false;

    public NGBoth(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }

    @Override
    protected String doInBackground() throws Exception {
        Thread.currentThread().setName("BOTH");
        Client.logger.info("Send/Read/Delete");

        // In order to see if there's mail in the mailstore, we'll need an NGRead thread.
        NGRead read = new NGRead(comServer, gui);
        gui.progressBar.setValue(0);
        //<editor-fold defaultstate="collapsed" desc="Check for Read QTCs">
        String QTCforREAD = read.checkForExisting();

        // "NONE" and "OK" both mean nothing to read; any other string is kept and later handed to
        // the read task as its QTC.
        switch (QTCforREAD) {
            case "NONE":
            case "OK":
                readFlag = false;
                break;
            default:
                readFlag = true;
        }
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Check for Send QTCs">
        int numMsgs;
        try {
            numMsgs = Mbox.countOutbox();
        } catch (MessagingException ex) {
            // A failure to count the outbox ends the task before any connection is made, with
            // readFlag possibly already set but sendFlag still false.
            return Code.NULL.getLabel();
        }

        if (numMsgs == 0) {
            sendFlag = false;
        } else {
            sendFlag = true;
        }
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Check for Delete QTCs">
        String QTCforDELETE = Mbox.getMarkedHeaderNums("X");

        // An empty string means no header is marked "X"; a non-empty one is passed unchanged to
        // the delete task.
        if (QTCforDELETE.equals("")) {
            deleteFlag = false;
        } else {
            deleteFlag = true;
        }

        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Connect if Necessary">
        if (!readFlag && !sendFlag && !deleteFlag) {
            // Returning here skips connectionManager entirely, and done() maps "NOTHING" to its
            // own message without calling disconnect().
            return "NOTHING";
        }

        results = connectionManager();

        // When checkCM says to stop, the connection result itself becomes the task's outcome and
        // none of the mail steps run.
        if (checkCM(results)) {
            return results;
        }
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Do the Read">
        if (readFlag) {
            // The same NGRead object created before connecting is reused with the QTC found then,
            // so the mailstore is not checked a second time.
            read.setQTC(QTCforREAD);
            results = read.doTask();
            gui.progressBar.setValue(0);

            // Any result other than "OK" returns at once, so a failed read means no send or delete
            // is attempted in this session.
            switch (results) {
                case "OK": {
                    break;
                }
                default:
                    return results;
            }
        }
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Do the Send">
        if (sendFlag) {
            NGSend send = new NGSend(comServer, gui);
            // The count taken before connecting is passed on, so the outbox is not counted again.
            send.setNumMsgs(numMsgs);
            results = send.doTask();
            gui.progressBar.setValue(0);

            switch (results) {
                case "OK": {
                    break;
                }
                default:
                    return results;
            }
        }
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Do the Delete">
        if (deleteFlag) {
            NGDelete delete = new NGDelete(comServer, gui);
            delete.setQTC(QTCforDELETE);
            results = delete.doTask();
            gui.progressBar.setValue(0);

            switch (results) {
                case "OK": {
                    break;
                }
                default:
                    return results;
            }
        }
        //</editor-fold>

        return Code.OK.getLabel();
    }

    @Override
    public void done() {

        if (!isCancelled()) {
            try {
                final String myResults = get();

                Print.msg(myResults);

                // The result goes to checkStandardResponse first; the task-specific cases below
                // are handled only when it returns false.
                if (!checkStandardResponse(myResults)) {

                    switch (myResults) {
                        case "NOTHING":
                            gui.setStatus("No mail to send, read or delete. Ready.");
                            break;
                        // Example: with readFlag and deleteFlag set and sendFlag false, the status
                        // reads "Check inbox for new mail. Marked mail deleted. Ready."
                        case "OK": {

                            StringBuilder sb = new StringBuilder();

                            if (readFlag) {
                                sb.append("Check inbox for new mail. ");
                            }
                            if (sendFlag) {
                                sb.append("Mail sent. ");
                            }
                            if (deleteFlag) {
                                sb.append("Marked mail deleted. ");
                            }
                            sb.append("Ready.");
                            gui.setStatus(sb.toString());
                            // Disconnect follows only full success; the error branch calls dd()
                            // instead.
                            disconnect();
                            break;
                        }
                        default:
                            gui.setStatus("Error executing Read/Send.");
                            dd();
                            break;
                    }
                }
                // Refreshed after any result get() returns without throwing, including errors and
                // "NOTHING".
                gui.updateTable();

            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else {
            gui.setStatus("Command cancelled by user.");
            dd();
        }

        // Runs on every path, cancelled or not, even when get() throws.
        iconSetOps(true);
    }

}
