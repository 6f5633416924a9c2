/*
 * Background worker that fetches the header of every message waiting on the server and rebuilds
 * the local header store from them. doList connects through connectionManager and stops early when
 * the server reports zero messages. It first deletes any headers marked "X", running an NGDelete
 * on the same thread. It then sends LIST:ALL and collects Base64 pieces: "!" ends one header and
 * "~" ends the list. Decoded headers are written to Mbox only after the whole list has arrived, so
 * a timeout or cancel leaves the stored headers untouched.
 */
package net.fenvevex.cmd.client.NG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.MyBase64;
import net.fenvevex.cmd.utils.Print;
import net.fenvevex.cmd.utils.Utils;

public class NGList extends NGCommon {

    public NGList(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }

    public String doList() {
        // First get a list of messages on the host system. 
        int numDel = 0;
        gui.progressBar.setValue(0);
        // checkCM returning true means the connection result is an error, which is passed straight
        // back. Otherwise the count follows the first colon: for "QTC:5", num is "5", because the
        // split limit of 2 keeps any later colons in the count.
        results = connectionManager();
        if (checkCM(results)) {
            return results;
        }
        String[] r1 = results.split(":", 2);
        String num = r1[1];

        // With no messages, the stored headers are cleared, and "NONE" lets done() report an empty
        // server.
        if (num.equals("0")) {
            Mbox.clearHeader();
            return "NONE";
        }

        // Clean up the server, way cheesy, as we GET all the headers
        String QTCforDELETE = Mbox.getMarkedHeaderNums("X");
        if (!QTCforDELETE.equals("")) {
            numDel = QTCforDELETE.split(",").length;
            NGDelete delete = new NGDelete(comServer, gui);
            delete.setQTC(QTCforDELETE);
            // doTask runs synchronously on this worker thread. Any result other than "OK" stops
            // the listing and becomes the result.
            String myResults = delete.doTask();
            switch (myResults) {
                case "OK":
                    break;
                default:
                    return myResults;
            }
        }

        // A non-numeric count throws NumberFormatException. done() receives it as an
        // ExecutionException and logs it.
        int numOfMsgs = Integer.parseInt(num);
        numOfMsgs = numOfMsgs - numDel;

        // Calculate how big each slice of the progress bar should be.
        // Do this so when we start parsing the messages I can just add the chunk value to the 
        // progress bar as each message is processed.
        float p = numOfMsgs > 0 ? 100 / numOfMsgs : 100;
        int chunk = (int) p;
        int progress = 0;

        // Send the LIST:ALL command to the modem.
        Code r = TXdata("LIST:ALL", false);
        // If the LIST:ALL transmission is not accepted, that transmit code's label is returned.
        if (!checkTX(r)) {
            return r.getLabel();
        }

        gui.setStatus("Retrieving list of messages. (Headers) ");

        // Loop to get each header on the list.
        String B64block = "";
        ArrayList<String> headerList = new ArrayList<>();
        // The bar starts one chunk in while progress is still 0, so the first completed header
        // sets the same value again.
        gui.progressBar.setValue(progress + chunk);
        // Loop and get a list of headers from the Internet
        try {
            while (true) {
                // Each item may take up to 30 seconds. Cancellation is checked only after a poll
                // returns.
                rxBuffer = comServer.rxQueue.poll(30000, TimeUnit.MILLISECONDS);
                if (isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                if (rxBuffer == null) {
                    return Code.FAILED.getLabel();
                }

                // Process a complete Base64 message
                if (rxBuffer.equals("!")) {
                    // The decoded bytes become a String in the platform default charset.
                    String header = new String(MyBase64.decode(B64block));
                    Print.msg("Header: " + header);
                    headerList.add(header);
                    B64block = "";
                    gui.progressBar.setValue(progress += chunk);
                    continue;
                }
                // End of list marker; read the trailing response and stop.
                if (rxBuffer.equals("~")) {
                    // Up to 10 seconds are spent on one trailing item, which is only logged, even
                    // when it is null. The queue is then emptied so leftovers do not reach the
                    // next command.
                    rxBuffer = comServer.rxQueue.poll(10000, TimeUnit.MILLISECONDS);
                    Print.msg("Got: " + rxBuffer);
                    comServer.rxQueue.clear();
                    break;
                }
                // The results are sent as Base64 encoded strings.
                B64block += rxBuffer;

            }
        } catch (InterruptedException ex) {

            // cancel(true), as ABORT uses, interrupts the poll and ends up here.
            Print.msg("TCancelled.");
            return Code.CANCEL.getLabel();
        }
        gui.progressBar.setValue(100);
        // Now we have a list of headers, save them to the header list.
        Mbox.clearHeader();
        for (String h : headerList) {
            parseHeader(h);
        }
        return "OK";
    }

    @Override
    protected String doInBackground() throws Exception {
        Thread.currentThread().setName("LIST");
        Client.logger.info("List Messages");
        return doList();
    }

    @Override
    public void done() {
        gui.progressBar.setValue(0);
        if (!isCancelled()) {
            try {
                String myResults = get();
                Print.msg(myResults);
                // Labels that checkStandardResponse handles skip this switch. Labels it does not
                // handle and that match no case set no status here.
                if (!checkStandardResponse(myResults)) {
                    switch (myResults) {                       
                        case "NOTOK":
                            gui.setStatus("Unable to delete messages. Bad Connection.");
                            dd();
                            break;
                        case "QRV":
                            gui.setStatus("Ready to list mail.");
                            disconnect();
                            break;
                        case "OK":
                            gui.setStatus("Check Headers in Gateway Folder for list.");
                            disconnect();
                            break;
                        case "NONE":
                            gui.setStatus("No mail on server. Nothing to list.");
                            disconnect();
                            break;
                    }
                }
                // The table is refreshed after every non-cancelled result, including errors.
                gui.updateTable();
            } catch (InterruptedException | ExecutionException ex) {
               Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            gui.setStatus("Command cancelled by user.");
        }
        // Buttons are re-enabled on every path, including cancellation.
        iconSetOps(true);
    }

    /**
     * A header has six tab-separated fields: number, sender, subject, date, size and id. Fewer
     * than six tokens throw IndexOutOfBoundsException, and a non-numeric number throws
     * NumberFormatException.
     */
    private void parseHeader(String block) {
        ArrayList<String> token = Utils.SplitUsingTokenizer(block, "\t");
        int msgNum = Integer.parseInt(token.get(0));
        String From = token.get(1);
        String Subject = token.get(2);
        String sentDate = token.get(3);
        String Size = token.get(4);
        String msgID = token.get(5);

        Client.logger.debug("Subject:" + Subject + ":");

        // Empty sender and subject fields are replaced with placeholders so the stored line has no
        // blank fields.
        if (From.equals("")) {
            From = "Unknown";
        }

        if (Subject.equals("")) {
            Subject = "No Subject";
        }

        // If there is a blank Date then use the current Date.
        if (sentDate.equals("")) {
           SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yy HH:mm");
           Date now = new Date();
           sentDate = sdfDate.format(now);
        } 
        // The stored header line joins the six fields with "~", adds a trailing "-" field and ends
        // with CRLF.
        String hInfo = msgNum + "~" + From + "~" + Subject + "~" + sentDate + "~" + Size + "~" + msgID + "~" + "-" + "\r\n";
        Mbox.appendToHeader(hInfo);

    }
}
