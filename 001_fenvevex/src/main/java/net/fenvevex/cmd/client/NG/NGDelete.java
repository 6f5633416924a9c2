/*
 * Deletes from the gateway the messages marked X in the local mailbox. doInBackground collects
 * their numbers and logs in through connectionManager; doTask then sends them as a DELT: block and
 * waits for one reply line. On an OK line the matching local headers are removed and the rest
 * reindexed, and done reports the outcome and hangs up.
 */
package net.fenvevex.cmd.client.NG;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

public class NGDelete  extends NGCommon {
/**
 * The marked header numbers as returned by Mbox.getMarkedHeaderNums; they are sent unchanged after
 * DELT: and passed to Mbox.deleteHeader.
 */
String QTC;
    public NGDelete(Modem comserver, MainGUI gui) {
        super(comserver, gui);
        
    }
public void setQTC(String QTC) {
        this.QTC = QTC;
    }
    
    /**
     * The reply is a single line: every item except "\r" is appended, and the first "\r" ends the
     * wait with OK if the line contains OK, or NOTOK if not. Local headers change only after the
     * gateway confirms.
     */
    public String doTask() {
        
        // send delete for marked messages.
         Code r = TXdata("DELT:" + QTC, false);
         if (!checkTX(r)) {
            return r.getLabel();
        }
        String m = gui.msgBox.getText();
          m = m + " Deleting marked messages.";
          gui.setStatus(m);
        //waiting for a reponse from the server.
        
        String reply = "";
        while (true) {
            try {
                rxBuffer = comServer.rxQueue.poll(30000L, TimeUnit.MILLISECONDS);
                if (isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                if (rxBuffer == null) {
                    return Code.FAILED.getLabel();
                }
                switch (rxBuffer) {
                    case "\r":
                        //check result for OK line.
                        if (reply.contains("OK")) {
                            //remove Xs and reindex headers.
                            Mbox.deleteHeader(QTC);
                            Mbox.reindexHeader();
                            return "OK";
                        } else {
                            return "NOTOK";
                        }
                    default:
                        reply += rxBuffer;
                        break;
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(NGDelete.class.getName()).log(Level.SEVERE, null, ex);
                return Code.CANCEL.getLabel();
            }
        }
    }
    
    
     @Override
   protected String doInBackground() throws Exception {
        Thread.currentThread().setName("DELETE");
        Client.logger.info("Delete");
        QTC = Mbox.getMarkedHeaderNums("X");
        // An empty selection returns NONE before any connection is made.
        if(QTC.equals("")) {
            return "NONE";
        } 
        results = connectionManager();
        // Login failures end the task with their Code label; QTC, QRU or OK results go on to the
        // delete.
        if(checkCM(results)) return results;
        return doTask();
    }
 @Override
public void done() {
     gui.progressBar.setValue(0);
        if (!isCancelled()) {
            try {
                String myResults = get();
                Print.msg(myResults);
                // The standard Code labels are handled first; this switch covers the task's own
                // NOTOK, OK and NONE, and NOTOK gets the forced dd().
                if(!checkStandardResponse(myResults)){
                switch (myResults) {
                    case "NOTOK":
                        gui.setStatus("Unable to delete messages. Bad Connection.");
                        dd();
                        break;
                    case "OK":
                        gui.setStatus("Messages deleted.");
                        disconnect();
                        break;
                    case  "NONE" :
                          gui.setStatus("No messages are marked to delete.");
                      break;  
                }
                }
                
                // Refreshed after every outcome that was not cancelled, so the table shows any
                // headers that were deleted.
                gui.updateTable();

            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            gui.setStatus("Delete cancelled by user.");
           dd();
        }
        // The buttons are enabled again whether the task finished, failed or was cancelled.
        iconSetOps(true);
    }
    
}
