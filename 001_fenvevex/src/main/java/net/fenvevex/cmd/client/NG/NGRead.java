/*
 * Downloads the gateway messages marked for reading and stores each one in the Inbox, running as a
 * background task. doInBackground first calls checkForExisting to drop messages already held in
 * Inbox or Saved. It then connects through connectionManager and runs doTask, which sends READ
 * with the remaining numbers and builds up incoming chunks until a "~" item closes a block. Each
 * block is Base64-decoded, written to the Inbox by saveMail and acknowledged with OK, and a block
 * holding DONE ends the session. The QTC field carries the message list between these steps, and
 * done maps the returned label to a status message and a teardown through dd() or disconnect().
 */
package net.fenvevex.cmd.client.NG;

import com.google.common.base.Joiner;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.MyBase64;
import net.fenvevex.cmd.utils.Print;

public class NGRead extends NGCommon {

    /**
     * Comma-separated header numbers to fetch, set by setQTC or rewritten by checkForExisting;
     * doTask splits it on commas with optional surrounding whitespace, so "3, 5,8" counts as three
     * messages.
     */
    String QTC;

    public NGRead(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }

    public void setQTC(String val) {
        this.QTC = val;
    }

    /**
     * Protocol for Message reading.
     *
     * @return OK, NOTOK, CANCEL, FAILED or the label of a failed transmit
     */
    public String doTask() {

        // Counts received queue items, not characters: each chunk adds one whatever its length,
        // and this count is set against the byte estimate to drive the progress bar.
        float bytesRX = 0;

        //*************************************************************************
        // Send the READ command to the gateway
        // Statusbar at 0%
        //*************************************************************************
        int QTCSize = Mbox.getHeaderDownloadSize(QTC);
        // numMessages is the number of entries in QTC; the loop compares the count of acknowledged
        // messages against it to choose the status text and to force the bar to 100%.
        String[] num = QTC.split("\\s*,\\s*");
        int numMessages = num.length;
        Print.msg("Num:" + numMessages);
        // The READ command carries the whole list; if the transmit fails, that code's label goes
        // straight back to done.
        Code r = TXdata("READ:" + QTC, false);
        if (!checkTX(r)) {
            return r.getLabel();
        }

        gui.setStatus("Retrieving Mail. " + QTCSize + " total bytes. (Estimate)");

        gui.progressBar.setValue(0);

        String B64block = "";
        int track = 0;

        // Each pass takes one item from the receive queue. Items other than "~" are appended to
        // the current Base64 block, while "~" closes a block. The loop is left only by returning,
        // so every outcome is one of the labels below.
        while (true) {
            try {
                // grab data from the receive queue and put into rx buffer
                rxBuffer = comServer.rxQueue.poll(60000, TimeUnit.MILLISECONDS);
                // cancel button was pressed?
                if (this.isCancelled()) {
                    // Cancellation is checked only after a poll returns, so a cancel can take up
                    // to the 60-second poll timeout to be noticed.
                    return Code.CANCEL.getLabel();
                } else {

                    if (rxBuffer == null) {
                        // A null means nothing arrived within 60 seconds, and the whole read is
                        // reported as FAILED.
                        return Code.FAILED.getLabel();
                    }

                    switch (rxBuffer) {
                        case "~":
                            // A block containing DONE is not decoded as mail. One more item is
                            // read with a 10-second wait and logged, leftover queue contents are
                            // discarded, and the headers in QTC are reset before OK is reported.
                            if (B64block.contains("DONE")) {
                                Print.msg("Done.");
                                rxBuffer = comServer.rxQueue.poll(10000, TimeUnit.MILLISECONDS);
                                Print.msg("Got: " + this.rxBuffer);
                                comServer.rxQueue.clear();
                                Mbox.resetHeader(QTC);
                                return "OK";
                            }

                            String mailMsg = new String(MyBase64.decode(B64block));
                            Print.msg("Mail: " + mailMsg);

                            // save the message to Inbox
                            Code check = saveMail(mailMsg);
                            // A failed Inbox write ends the read with NULL before the OK reply,
                            // so the gateway gets no acknowledgement for this message.
                            if (check == Code.NULL) {
                                return Code.NULL.getLabel();
                            }

                            // Clearing the buffer here keeps the next message's chunks from being
                            // appended to this one.
                            B64block = "";

                            gui.setStatus("Acknowledging message.");

                            // Reply with OK
                            // Clean up -> go back to start
                            rxBuffer = comServer.rxQueue.poll(10000, TimeUnit.MILLISECONDS);
                            // One further item is read and logged, waiting up to 10 seconds,
                            // before the OK reply; it is not added to any block.
                            Print.msg("Got: " + this.rxBuffer);
                            r = TXdata("OK", false);
                            if (!checkTX(r)) {
                                return r.getLabel();
                            }
                            // Anything still queued after the acknowledgement is dropped, so the
                            // next message starts from an empty queue.
                            comServer.rxQueue.clear();
                            track++;
                            // Once every requested message has been acknowledged (track equals
                            // numMessages), the status switches to waiting for the gateway's DONE
                            // block.
                            if (track != numMessages) {
                                gui.setStatus("Receiving next message.");
                            } else {
                                gui.setStatus("Waiting for the gateway.");
                            }
                            break;

                        default:
                            B64block = B64block + rxBuffer;
                            bytesRX++;
                            // Progress is chunks received divided by the estimated byte size,
                            // capped at 95 until all messages are acknowledged. For example, 500
                            // chunks against an estimate of 2000 gives 25. An estimate of 0 yields
                            // Infinity, which the cap turns into 95.
                            float progress = (bytesRX / QTCSize) * 100;
                            if (progress > 95) {
                                progress = 95;
                            }
                            if (track != numMessages) {
                                gui.progressBar.setValue(Math.round(progress));
                            } else {
                                gui.progressBar.setValue(100);
                            }

                            break;
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupted poll means the task was cancelled.
                Logger.getLogger(NGRead.class.getName()).log(Level.SEVERE, null, ex);
                return Code.CANCEL.getLabel();
            }
        }
    }

    @Override
    protected String doInBackground() throws Exception {
        Thread.currentThread().setName("READ");
        Client.logger.info("Read");

        //*************************************************************************
        // Status Bar at 100%
        //*************************************************************************
        gui.progressBar.setValue(100);

        // checkForExisting returns NONE when nothing is marked and OK when every marked message is
        // already stored; both end the task without connecting. Any other value is the filtered
        // list, which is stored in QTC for doTask.
        results = checkForExisting();

        switch (results) {
            case "NONE":
                return "NONE";
            case "OK":
                return "OK";
            default:
                setQTC(results);
        }

        //*************************************************************************
        // Connect to the BBS
        //*************************************************************************
        results = connectionManager();
        // A true result from checkCM means the connection attempt produced a result to report, so
        // doTask is skipped.
        if (checkCM(results)) {
            return results;
        }
        return doTask();
    }

    /**
     * Report the result of reading mail to the user.
     *
     */
    @Override
    public void done() {
        gui.progressBar.setValue(0);
        if (!this.isCancelled()) {
            try {
                String myResults = get();
                Print.msg(myResults);
                // checkStandardResponse handles the labels shared with the other commands, and
                // only when it returns false are the read-specific labels below examined. NOTOK
                // takes the dd() path, while NULL, NONE and OK call disconnect().
                if (!checkStandardResponse(myResults)) {
                    switch (myResults) {
                        case "NOTOK":
                            gui.setStatus("Unable to retrieve messages. Bad Connection.");
                            dd();
                            break;
                        case "NULL":
                            gui.setStatus("Unable to save file to Inbox.");
                            disconnect();
                            break;
                        case "NONE":
                            gui.setStatus("No mail marked for downloading.");
                            disconnect();
                            break;
                        case "OK":
                            gui.setStatus("Received mail. Check Inbox.");
                            disconnect();
                            break;
                    }
                }
                // The table is refreshed after any result that was not cancelled, so newly saved
                // mail appears.
                gui.updateTable();
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            gui.setStatus("Read cancelled by user.");
            dd();
        }
        // iconSetOps(true) runs whether or not the task was cancelled, and also after an exception
        // from get().
        iconSetOps(true);
    }

    //*************************************************************************
    // save the message buffer to the Inbox
    //*************************************************************************
    private Code saveMail(String mailBuffer) {
        //-----------------------------------------------------
        // When saving to inbox, add the From line below
        //-----------------------------------------------------
        StringBuilder mail = new StringBuilder();
        // Each saved message is prefixed with a From line ending in a bare carriage return, the
        // mbox message separator, before the decoded text.
        mail.append("From -\r");
        mail.append(mailBuffer);

        Print.msg(mail.toString());

        // The text is staged in a temporary file and then moved into the Inbox. Only the move's
        // MessagingException is caught; it becomes Code.NULL, which doTask returns as its label.
        Mbox.writeToTempFile(mail.toString());
        try {
            Mbox.moveToInbox();
        } catch (MessagingException ex) {
            Print.msg("Unable to save mail to inbox.");
            Logger.getLogger(NGRead.class.getName()).log(Level.SEVERE, null, ex);
            return Code.NULL;
        }
        return Code.OK;
    }

    /**
     * Check all marks messages and see if we have them already. If we have
     * messages in either Inbox or Saved folder, don't download those messages.
     *
     * Replace QTC with new message numbers
     *
     * @return "NONE" Return NONE if QTC is empty to begin with. Or return OK
     * if after we replace QTC all the headers are already downloaded.
     * Otherwise return the new QTC.
     */
    public String checkForExisting() {
        // Reads the header numbers marked "G" into QTC; an empty result means there is nothing to
        // download.
        QTC = Mbox.getMarkedHeaderNums("G");
        Print.msg("QTC: " + QTC);
        if (QTC.equals("")) {
            return ("NONE");
        }
        List<String> list = Arrays.asList(QTC.split("\\s*,\\s*"));
        List<String> newQTC = new ArrayList<>();
        boolean found;
        // A marked message whose ID is already in Inbox or Saved has its header reset and is left
        // out of the new list.
        for (String item : list) {
            found = false;
            String msgID = Mbox.getHeaderMsgID(item);
            if (Mbox.haveMsg("Inbox", msgID)) {
                Mbox.resetHeader(item);
                found = true;
            } else if (Mbox.haveMsg("Saved", msgID)) {
                Mbox.resetHeader(item);
                found = true;
            }
            if (!found) {
                newQTC.add(item);
            }
        }
        if (newQTC.isEmpty()) {
            return "OK";
        } else {
            // The remaining numbers are rejoined with plain commas and replace QTC. For example,
            // "3, 5, 8" with message 5 already in the Inbox becomes "3,8".
            QTC = Joiner.on(",").join(newQTC);
            return QTC;
        }
    }
}
