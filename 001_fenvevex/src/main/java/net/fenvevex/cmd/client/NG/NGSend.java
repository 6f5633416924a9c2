/*
 * Uploads every message in the Outbox to the gateway as a background task. doInBackground counts
 * the Outbox and, when it is not empty, connects and runs doTask. doTask reads all messages into
 * strings first and announces the count with SEND. For each message it adds a From line,
 * compresses and encodes the text, transmits it and waits for OK before moving it to Sent. After
 * the last one it empties the Outbox and sends //DONE, and done maps the resulting label to a
 * status message and a disconnect.
 */
package net.fenvevex.cmd.client.NG;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

public class NGSend extends NGCommon {

    /**
     * Number of Outbox messages, set from Mbox.countOutbox in doInBackground; doTask reads
     * messages by 1-based index up to this count.
     */
    int numMsgs;

    public NGSend(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }

    public void setNumMsgs(int val) {
        this.numMsgs = val;
    }

    /**
     * Gateway responds ok if we're to send messages * Send each message to the
     * gateway and wait on response - if OK, move message to Sent folder *
     * delete all messages in user Outbox *
     */
    public String doTask() {

        //*************************************************************************
        // Create all the Messages into MSG strings 
        //*************************************************************************
        ArrayList<String> msgs = new ArrayList<>();
        // All messages are read before anything is transmitted, so a read failure returns FAILED
        // without contacting the gateway.
        for (int i = 1; i <= numMsgs; i++) {
            MimeMessage msg;
            try {
                msg = Mbox.getMsg(i, "Outbox");
                String msgString = Mbox.getMsgString(msg);
                msgs.add(msgString);
            } catch (MessagingException | IOException ex) {
                Print.msg("Unable to read messages from outbox.");
                return Code.FAILED.getLabel();
            }
        }

        //*************************************************************************
        // Tell gateway we want to send messages - check for OK
        //*************************************************************************
        Code r = TXdata("SEND:" + numMsgs, false);
        // SEND carries the message count, for example SEND:3 for three messages.
        if (!checkTX(r)) {
            return r.getLabel();
        }

        List<String> r1 = new ArrayList<>();
        r1.add("OK");
        r1.add("NA");
        // Waits up to 30 seconds for OK or NA. NA is reported as NOSERVICE, and no message is
        // sent.
        results = getResponse(r1, 30000);
        if (results.equals(Code.FAILED.getLabel())) {
            return "FAILED";
        }
        // gateway does not want mail at this time
        if (results.contains("NA")) {
            return Code.NOSERVICE.getLabel();
        }

        //*************************************************************************
        // Send all the messages to gateway - check for OK
        //*************************************************************************
        StringBuilder mail;
        int total = msgs.size();
        int count = 1;
        for (String mailMsg : msgs) {
            // Cancellation is checked before each message. Messages already acknowledged stay in
            // Sent and the rest remain in the Outbox, because the later deleteAllMsg is skipped.
            if (!this.isCancelled()) {
                mail = new StringBuilder();
                mail.append("From - \r");
                mail.append(mailMsg);
                mail.append("\r");
                Print.msg("Sending Msg to Server: " + mail.toString());
                // count is shown before it is incremented, giving "Sending message 1 of 3." for
                // the first of three.
                gui.setStatus("Sending message " + count + " of " + total + ".");
                count++;
            } else {
                break;
            }
            try {
                String codedMail = Mbox.zipAndEncode(mail.toString());
                // Message data is transmitted with the second TXdata argument set to true, unlike
                // the command strings.
                r = TXdata(codedMail, true);
                if (!checkTX(r)) {
                    return r.getLabel();
                }
                // Only a FAILED response aborts, with NOTOK. Any other reply counts as accepted,
                // and the Outbox message at index 1 is moved to Sent; index 1 is passed on every
                // iteration.
                results = getResponse("OK", 30000);
                if (!results.equals(Code.FAILED.getLabel())) {
                    ArrayList<Integer> list = new ArrayList<>();
                    list.add(1);
                    Mbox.moveBoxes(list, "Outbox", "Sent");
                } else {
                    return "NOTOK";
                }
            } catch (IOException ex) {
                Print.msg("Problem with zip and encode");
                return "FAILED";
            }
        }

        // keep unsent mail in the Outbox when the user cancelled
        if (this.isCancelled()) {
            return Code.CANCEL.getLabel();
        }

        //*************************************************************************
        // Now we can delete all the mail from the USER OUTBOX
        //*************************************************************************
        try {
            // Reached only when every message was acknowledged; it clears whatever is left in the
            // Outbox.
            Mbox.deleteAllMsg("Outbox");
        } catch (MessagingException ex) {
            Print.msg("Problem deleting messages in the outbox.");
            return "FAILED";
        }

        // Done sending mail, let gateway know
        gui.setStatus("Notifying the gateway we're done sending messages.");
        // //DONE closes the upload. If no OK arrives within 30 seconds the result is NOTOK, even
        // though the messages have already been moved.
        r = TXdata("//DONE", false);
        if (!checkTX(r)) {
            return r.getLabel();
        }
        results = getResponse("OK", 30000);
        if (results.equals(Code.FAILED.getLabel())) {
            return "NOTOK";
        }

        return "OK";
    }

    @Override
    protected String doInBackground() throws Exception {
        Thread.currentThread().setName("SEND");
        Client.logger.info("Send");

        //*************************************************************************
        // COUNT OUR OUTBOUND MAIL
        //*************************************************************************
        try {
            // A count failure returns NULL before any connection is made, and a count of zero
            // returns NOOUTBOUND, also without connecting.
            numMsgs = Mbox.countOutbox();
        } catch (MessagingException ex) {
            Print.msg("Problem counting messages in Outbox.");
            return Code.NULL.getLabel();
        }
        Print.msg("Message Count: " + numMsgs);

        // Tell user there is no mail to send
        if (0 == numMsgs) {
            Print.msg("NO Outbound Mail");
            return Code.NOOUTBOUND.getLabel();
        } else { // Start TX
            results = connectionManager();
            if (checkCM(results)) {
                // return to gui
                return results;
            }
            return doTask();
        }
    }

    @Override
    public void done() {
        gui.progressBar.setValue(0);
        if (!this.isCancelled()) {
            try {
                String myResults = get();
                Print.msg(myResults);
                // Every send-specific result ends with disconnect(); only a cancelled task uses
                // dd().
                if (!checkStandardResponse(myResults)) {
                    switch (myResults) {
                        case "NOTOK":
                            gui.setStatus("Gateway says can't deliver messages.");
                            disconnect();
                            break;
                        case "NOOUTBOUND":
                            gui.setStatus("No mail to send.");
                            disconnect();
                            break;
                        case "NULL":
                            gui.setStatus("Problem accessing Outbox.");
                            disconnect();
                            break;
                        case "OK":
                            gui.setStatus("Mail Sent.");
                            disconnect();
                            break;
                    }
                }

                gui.updateTable();
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            gui.setStatus("Send cancelled by user.");
            dd();
        }
        iconSetOps(true);
    }
}
