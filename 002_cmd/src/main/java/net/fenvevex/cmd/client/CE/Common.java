/*
 * Drives a text session with a modem-connected mail server by putting commands on
 * comServer.txQueue and reading replies from comServer.rxQueue, one queue item at a time with a
 * timeout. The getResponse, getEcho, getPrompt and getMail readers build those items into lines or
 * blocks and return either the received text or a CANCEL or FAILED label, so every caller compares
 * the result against Code labels before going on. connect() runs the mycall, connect and
 * server-prompt exchange and reports how many messages are waiting. read(), send() and ntm() each
 * call connect() and then run their own exchange, moving messages between the server and the local
 * Mbox store. Cancellation is checked after every poll and between steps, and each call overwrites
 * the inherited rxBuffer and results fields.
 */
package net.fenvevex.cmd.client.CE;

import java.awt.Color;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

/**
 * Common.java (Composed Email) Common methods for CE methods
 */
public class Common extends CommandWorker {

    public Common(Modem modem, MainGUI gui) {
        super(modem, gui);
    }

    /**
     * Sets the version
     *
     * @param ver the version
     */
    private void setVersion(String ver) {
        // connect() calls this only when the server prompt reports version 0.1.
        gui.versionBox.setText(ver);
    }

    /**
     * Gets the next item from the receive queue as a response.
     *  
     * @param timeout  the time allowed for the reply. 
     * @return The received data, or a cancel / failed code
     */
    public String getResponse(long timeout) {
        // Returns the first queue item that arrives within timeout ms as it is, without looking
        // for a line end; the loop body ends on its first pass, either by returning or by clearing
        // loop.
        boolean loop = true;
        while (loop) {
            
        try {     
            // Cancellation is checked after the poll, so an item that did arrive is dropped when
            // the worker has been cancelled.
            rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
            //Check for cancel
            if (this.isCancelled()) {
                return Code.CANCEL.getLabel();
            }
            //Check for null
            if (rxBuffer != null) {
                loop = false;
              } else {
                // A null poll result means nothing arrived within timeout ms; it is reported as
                // the FAILED label rather than as null.
                return Code.FAILED.getLabel();
            }
        } catch (InterruptedException ex) {
            Print.msg("Cancelled.");
            return Code.CANCEL.getLabel();
        } 
        
        } return rxBuffer;
        
    }

    /**
     * The main loop for getting a response. Gets queue data and appends it to
     * the line buffer. If the QUEUE.poll times out then this method times out
     * with a fail code. Also check for cancel and will exit on cancel
     *
     * @param lookingfor String looking for in queue
     * @param timeout The timeout value in ms
     * @return The rxbuffer containing the string looking for
     */
    public String getResponse(String lookingfor, long timeout) {

        // Items are collected in block until one that is exactly "\r"; each finished line is
        // tested and then thrown away if it lacks lookingfor, so a match must fall within a single
        // line.
        String block = "";
        try {
            while (true) {

                rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (this.isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                // The item is appended before the null check, but a null still ends the call with
                // FAILED, so the appended text is never used.
                block += rxBuffer;
                if (rxBuffer == null) {
                    return Code.FAILED.getLabel();
                } else {
                    // Only an item that is a lone carriage return ends a line; a "\r" inside a
                    // longer item does not. Example: items "*", "** STBY", "\r" build "***
                    // STBY\r", which contains "*** STBY" and is returned with its trailing \r.
                    if (rxBuffer.equals("\r")) {
                        if (block.contains(lookingfor)) {
                            Print.msg("Got: " + block);
                            return block;
                        } else {
                            // Because the block is reset here, text received before the matching
                            // line never appears in the returned block.
                            block = "";
                        }
                    }
                }
          }
        } catch (InterruptedException ex) {
            Print.msg("Cancelled.");
            return Code.CANCEL.getLabel();
        }
        
        
    }

    /**
     * The main loop for getting a response. Gets queue data and appends it to
     * the line buffer. If the QUEUE.poll times out then this method times out
     * with a fail code. Also check for cancel and will exit on cancel. Will do
     * the list searching here so we don't need to send the a long list
     *
     * @param lookingfor String looking for in queue this is a list object has a
     * cmd, err, ok results etc.
     * @param timeout The timeout value in ms
     * @return The rxbuffer containing the string looking for
     */
    public String getResponse(List<String> lookingfor, long timeout) {

        // Uses the same line building as the single-string overload, but a finished line is
        // returned as soon as it contains any entry of lookingfor, tried in list order; with an
        // empty list nothing matches, so only a timeout or a cancel ends the call.
        String block = "";
        try {
            while (true) {

                rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (this.isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                block += rxBuffer;
                if (rxBuffer == null) {
                    return Code.FAILED.getLabel();
                } else {
                    if (rxBuffer.equals("\r")) {
                        for (String str : lookingfor) {
                            if (block.contains(str)) {
                                return block;
                            }
                        }

                        block = "";
                    }
                }
           }
        } catch (InterruptedException ex) {
            Print.msg("TCancelled.");
            return Code.CANCEL.getLabel();
        }
        
    }

    /**
     * Gets the echo back for sent code. Reads as many characters as the
     * string looked for, checking for cancel, rather than just reading a
     * chunk of the queue.
     *
     * @param lookingfor the String looking for
     * @param timeout the time to wait
     * @return the string if found sending the string back allows for errors to
     * be processed.
     */
    public String getEcho(String lookingfor, long timeout) {
        // Reads exactly lookingfor.length() queue items, counting items rather than characters;
        // with one character per item the block is exactly as long as the text that was sent.
        String block = "";

        Print.msg("Looking for echo: " + lookingfor);
        int count = 0;
        while (count < lookingfor.length()) {
            try {
                rxBuffer = comServer.rxQueue.poll(30000, TimeUnit.MILLISECONDS);
                if (this.isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                if (rxBuffer != null) {
                    block += rxBuffer;
                    count++;
                } else {
                    Print.msg("Timeout with: " + block);
                    return Code.FAILED.getLabel();
                }
            } catch (InterruptedException ex) {
                Print.msg("Cancelled.");
                return Code.CANCEL.getLabel();
            }
        }

        Print.msg("gRX: " + block);
        // Uses contains rather than equals, so the check passes if the expected text appears
        // anywhere in what was read; the whole block is returned so that callers can inspect it.
        if (block.contains(lookingfor)) {
            Print.msg("Got: " + lookingfor);
            return block;
        } else {
            Print.msg("Not Found: " + block);
            return Code.FAILED.getLabel();
        }
    }

    /**
     * Gets the command prompt. Looks for cmd: and returns the received text
     * once found; returns a failed code if it times out
     *
     * @param timeout to wait for the buffer before timing out
     * @return String
     */
    public String getPrompt(long timeout) {
        // Unlike getResponse, block is never reset at line ends, so everything received since the
        // call is returned once the collected text contains "cmd:", even when the prompt arrives
        // split across several items.
        boolean loop = true;
        String block = "";

        while (loop) {
            try {
              
                rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (this.isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                block += rxBuffer;
                if (rxBuffer != null) {
                    if (block.contains(prompt)) {
                        loop = false;
                        Print.msg("Found prompt: " + block);
                    }
                } else {
                    return Code.FAILED.getLabel();
                }
            } catch (InterruptedException ex) {
                Print.msg("Cancelled.");
                return Code.CANCEL.getLabel();
            }
        }
        return block;
    }

    /**
     * Gets the mail message from the modem
     *
     * @param timeout the time period
     * @return the message text up to the /EX line, or a cancel / failed code
     */
    public String getMail(long timeout) {

        // buffer holds the line being received and msg holds the finished lines; a line is
        // finished by an item that is a lone "\r".
        StringBuilder buffer = new StringBuilder();
        StringBuilder msg = new StringBuilder();
        String rx;
        boolean loop = true;
        while (loop) {
            try {
                rx = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (this.isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                if (rx != null) {
                    buffer.append(rx);
                    if (rx.equals("\r")) {
                        // The terminator is matched only at the start of a line, and the /EX line
                        // itself is left out of the returned text.
                        if (buffer.toString().startsWith("/EX")) {
                            Print.msg("End of Message");
                            loop = false;
                        } else {
                            // Each kept line ends as "\r\n", because the \r item was already
                            // appended. Example: items "Hi", "\r", "/EX", "\r" return "Hi\r\n".
                            buffer.append("\n");
                            Print.msg("MailRX: " + buffer.toString());
                            msg.append(buffer);
                            buffer.setLength(0);
                        }
                    }
                } else {
                    // A timeout in the middle of a message throws away the lines already
                    // collected.
                    return Code.FAILED.getLabel();
                }
          } catch (InterruptedException ex) {
            Print.msg("Cancelled.");
            Logger.getLogger(CommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            return Code.CANCEL.getLabel();
          }
           
        }
        return msg.toString();
    }
        
    /**
     * Connect to another station. Sets the payload, myCall and station to call
     * with check on cancels
     *
     * @return String containing results code. Checks for a "*** NO" response
     * and returns RETRIES, returns FAILED on timeout, otherwise the QTC / QRU
     * status or INVALID for an unknown server version
     */
    public String connect() {
        String myCall, serverCall;
        List<String> tokens;

        setPayload();
        Print.msg("Payload: " + payload);
        serverCall = server;
        myCall = client;
        Print.msg("Connecting to: " + serverCall);
        this.publish("Connecting to server.");
    
        // The local callsign is set first and the modem's cmd: prompt is awaited before
        // connecting; only a cancel stops the method here, while a timeout falls through to the
        // connect command.
        comServer.txQueue.add(Utils.tx("mycall " + myCall));
        results = getPrompt(5000);
        if (results.equals(Code.CANCEL.getLabel())) {
            return Code.CANCEL.getLabel();
        }   
        
        comServer.txQueue.add(Utils.tx("c " + serverCall));
        // Waits up to a minute for a line matching any entry of Utils.connectSearchList(); which
        // kind of line arrived is told apart below by looking for "*** NO".
        results = getResponse(Utils.connectSearchList(), 60000);

           
        if (results.equals(Code.CANCEL.getLabel())) {
            return Code.CANCEL.getLabel();
        }
        if (results.equals(Code.FAILED.getLabel())) {
            Print.msg("Modem didn't respond");
            results = Code.FAILED.getLabel();
            return results;
        } else {
            // A reply line containing "*** NO" is reported as RETRIES; any other matching line
            // counts as a connection.
            if (results.contains("*** NO")) {
                Print.msg("Retries exceeded. No response from server.");
                results = Code.RETRIES.getLabel();
                return results;
            }
        }
        Print.msg("Retrieving Server Prompt");
        this.publish("Connected to server.");
        
        // The status box turns green once the link is up, before the server prompt has been
        // checked.
        gui.serverBox.setBackground(Color.green);
        
        // The server prompt is the line containing "CK:"; its space-separated fields are parsed
        // below.
        results = getResponse("CK:", 20000);
        if (results.equals(Code.CANCEL.getLabel())) {
            return Code.CANCEL.getLabel();
        }
        if (results.equals(Code.FAILED.getLabel())) {
            Print.msg("Didn't receive a server prompt, timeout.");
            results = Code.FAILED.getLabel();
            return results;
        }
        Print.msg("Server Prompt: " + results);

        // Parse the server prompt fields
        tokens = net.fenvevex.cmd.utils.Utils.SplitUsingTokenizer(results, " ");
        // Token positions are fixed at 0, 1, 3, 5 and 6, so the prompt must have at least seven
        // tokens or tokens.get throws IndexOutOfBoundsException.
        String ck = tokens.get(0);
        String mycall = tokens.get(1);
        String hiscall = tokens.get(3);
        String version = tokens.get(5);
        String QTC = tokens.get(6).replace("\r", "");
        // Example: the field "QTC3" gives numMsgs "3" and results "QTC:3", which read() later
        // parses from index 4; a field that does not start with QTC gives "QRU".
        if (QTC.startsWith("QTC")) {
            String numMsgs = QTC.substring(3);
            Print.msg("Version: " + version + " QTC: " + numMsgs);
            this.publish("There are " + numMsgs + " message(s) waiting.");
            results = "QTC:" + numMsgs;
        } else {
            Print.msg("Version: " + version + " QRU");
            this.publish("No mail on server.");
            results = "QRU";
        }
        // Any version other than 0.1 replaces the QTC or QRU result with INVALID, so callers lose
        // the message count.
        if (version.equals("0.1")) {
            Print.msg("Server 0.1");
            setVersion(version);
        } else {
            Print.msg("Unknown Server Version.");
            results = Code.INVALID.getLabel();
        }

        if (results.equals(Code.CANCEL.getLabel())) {
            return Code.CANCEL.getLabel();
        }

        return results;
    }

    /**
     * Sends the disconnect command to the server
     */
    public void disconnect() {
        Print.msg("Disconnecting");
        // The wait ends on a line containing "*** STBY", on a 30 s timeout or on a cancel; its
        // result is ignored, so disconnect() returns the same way in all three cases.
        comServer.txQueue.add(Utils.tx(ESC + "d"));
        getResponse("*** STBY", 30000);
    }

    /**
     * Sends the force disconnect command to the server
     */
    public void dd() {
        Print.msg("Force Disconnect");
        // The wait is the same as in disconnect(); only the escape command differs.
        comServer.txQueue.add(Utils.tx(ESC + "dd"));
        getResponse("*** STBY", 30000);
    }

    /**
     * Read mail from server. Connects, checks the waiting message count,
     * requests each message, writes it to the inbox and waits for the server
     * to finish before the next one.
     */
    public Code read() {
        // Each pass of the loop reconnects and downloads one message, and the loop stops after the
        // pass in which the server reports exactly one waiting. Example: QTC:3, then QTC:2, then
        // QTC:1 give three passes, and the last pass clears loop before its download.
        int index = 0;
        String QTC;
        boolean loop = true;
        String mail;
        String mailBuffer;

        setPayload();

        while (loop) {
            if (!this.isCancelled()) {
                results = connect();
                Print.msg("Results: " + results);
                if (results.equals(Code.CANCEL.getLabel())) {
                    return Code.CANCEL;
                }
                if (results.equals(Code.FAILED.getLabel())) {
                    return Code.FAILED;
                }
                if (results.equals(Code.RETRIES.getLabel())) {
                    return Code.RETRIES;
                }
                if (results.equals(Code.CANCEL.getLabel())) {
                    return Code.CANCEL;
                }
                //Check the server response before calling readmail
                if (!results.startsWith("QTC")) {
                    // Both QRU and INVALID reach this branch: the link is closed and QRU is
                    // returned, so an unknown server version is reported as no mail.
                    Print.msg("Don't have messages, return");
                    disconnect();
                    if (this.isCancelled()) {
                        return Code.CANCEL;
                    }
                    results = Code.QRU.getLabel();
                    return Code.QRU;
                }

                // substring(4) skips the "QTC:" prefix, so "QTC:3" gives 3; a count that is not a
                // number makes parseInt throw NumberFormatException.
                index = Integer.parseInt(results.substring(4));
                QTC = "QTC:" + index;
                Print.msg(QTC);
                if (index == 1) {
                    loop = false;
                }
            }
            if (this.isCancelled()) {
                return Code.CANCEL;
            }
            this.publish("Retrieving mail. " + index + " left on server.");
            comServer.txQueue.add(Utils.tx("readmail"));
            // The server's "Sending message" line must arrive within 20 s before the body is read.
            results = getResponse("Sending message", 20000);
            if (results.equals(Code.CANCEL.getLabel())) {
                return Code.CANCEL;
            }
            if (results.equals(Code.FAILED.getLabel())) {
                return Code.FAILED;
            }
            if (this.isCancelled()) {
                return Code.CANCEL;
            }
            Print.msg("Getting Mail");
            mailBuffer = getMail(30000);
            if (mailBuffer.equals(Code.CANCEL.getLabel())) {
                return Code.CANCEL;
            }
            if (mailBuffer.equals(Code.FAILED.getLabel())) {
                Print.msg("Failed getting the message, timeout.");
                return Code.FAILED;
            }
            // A "From -" line is placed ahead of the body; this is the same line send() strips
            // before transmitting.
            StringBuilder m = new StringBuilder();
            m.append("From -\r");
            m.append(mailBuffer);
            mail = m.toString();

            // The message is written to a temporary file and then moved into the inbox; a
            // MessagingException from the move ends the read as FAILED.
            Mbox.writeToTempFile(mail);
            try {
                Mbox.moveToInbox();
            } catch (MessagingException ex) {
                Logger.getLogger(Common.class.getName()).log(Level.SEVERE, null, ex);
                return Code.FAILED;
            }

            if (this.isCancelled()) {
                return Code.CANCEL;
            }
            // After the body the server sends a line containing the local callsign (logged as the
            // SK line), then "*** STBY", then a new cmd: prompt; all three must arrive before the
            // next pass reconnects.
            results = getResponse(client, 160000);
            if (results.equals(Code.CANCEL.getLabel())) {
                return Code.CANCEL;
            }
            if (results.equals(Code.FAILED.getLabel())) {
                Print.msg("Timeout looking for SK line.");
                return Code.FAILED;
            }
            if (this.isCancelled()) {
                return Code.CANCEL;
            }
                      
            results = getResponse("*** STBY", 20000);
            if (results.equals(Code.CANCEL.getLabel())) {
                return Code.CANCEL;
            }
            if (results.equals(Code.FAILED.getLabel())) {
                return Code.FAILED;
            }
            results = getPrompt(10000);
            if (results.equals(Code.CANCEL.getLabel())) {
                return Code.CANCEL;
            }
            if (results.equals(Code.FAILED.getLabel())) {
                return Code.FAILED;
            }
            //End Index Loop
        }

        return Code.OK;
    }

    /**
     * Send messages. The first step is to build the list of messages to send
     * out of the outbox. Then for each message: connect to the server, build
     * the mail string for transmit, send it in chunks checking the echo of
     * each, wait for the acknowledgement from the server and remove the
     * message from the outbox.
     *
     */
    public Code send() {

        String mail;
        String pattern;
        String line = "";

        setPayload();

        // The outbox is first copied into strings, so sending works from this snapshot while
        // messages are deleted from the outbox as they go out.
        ArrayList<String> msgs = new ArrayList<>();
        // The outbox number each entry of msgs was read from.
        ArrayList<Integer> nums = new ArrayList<>();
        MimeMessage msg;

        //Check to see how many msgs in the outbox
        int numMsgs = 0;
        // If counting throws, the method returns FAILED.
        try {
            numMsgs = Mbox.countOutbox();
        } catch (MessagingException ex) {
            Logger.getLogger(Common.class.getName()).log(Level.SEVERE, null, ex);
            return Code.FAILED;
        }
        Print.msg("Message Count: " + numMsgs);
        if (numMsgs == 0) {
            Print.msg("NO Outbound Mail");
            return Code.NOOUTBOUND;
        }
        String msgString;
        // Outbox messages are fetched by index starting at 1; one that fails to load is logged and
        // left out of msgs, and the rest are still sent.
        for (int i = 1; i <= numMsgs; i++) {
            try {
                msg = Mbox.getMsg(i, "Outbox");
                msgString = Mbox.getMsgString(msg);
                msgs.add(msgString);
                nums.add(i);
            } catch (MessagingException | IOException ex) {
                Logger.getLogger(Common.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        int deleted = 0;
        for (String mailMsg : msgs) {
            if (!this.isCancelled()) {
                // Each message gets its own connect() call, because the exchange below ends by
                // waiting for "*** DISCONNECTED". A QTC, QRU or INVALID result all go on to
                // sending.
                results = connect();
                if (results.equals(Code.CANCEL.getLabel())) {
                    return Code.CANCEL;
                }
                if (results.equals(Code.FAILED.getLabel())) {
                    return Code.FAILED;
                }
                if (results.equals(Code.RETRIES.getLabel())) {
                    return Code.RETRIES;
                }
                if (this.isCancelled()) {
                    return Code.CANCEL;
                }
                comServer.txQueue.add(Utils.tx("sendmail"));
                // The echoed "sendmail" line confirms that the command was taken before the body
                // goes out.
                results = getResponse("sendmail", 15000);
                if (results.equals(Code.CANCEL.getLabel())) {
                    return Code.CANCEL;
                }
                if (results.equals(Code.FAILED.getLabel())) {
                    return Code.FAILED;
                }

                line = "";
                if (!this.isCancelled()) {
                    //Remove the From line if present
                    pattern = "^From -.*\n";
                    // Without MULTILINE, ^ matches only at the start of the string, so only a
                    // leading "From -" line is removed. Example: "From -x\nTo: A\n" becomes "To:
                    // A\n".
                    mail = mailMsg.replaceAll(pattern, "");
                    Print.msg("Sending Msg to Server");
                    gui.msgBox.setText("Sending Mail");
                    StringBuilder m = new StringBuilder();
                    m.append(mail);
                    m.append("\r");
                    m.append("/EX");
                    m.append("\r");
                    String n = m.toString();
                    // The body is closed with "\r/EX\r", the terminator that getMail looks for,
                    // and every "\n" is then removed so that lines are separated by "\r" alone.
                    // Example: "A\r\nB\n" becomes "A\rB\r/EX\r".
                    line = n.replaceAll("\n", "");
                    Print.msg(line);
                }

                // The text goes out in chunks of 3072 characters, and each echo is checked before
                // the next chunk is queued. Example: 7000 characters send two full chunks in the
                // loop and the last 856 below; exactly 3072 characters skip the loop.
                int size = 3072;
                while (line.length() > size && !this.isCancelled()) { //send in chunks of size
                    String buffer = line.substring(0, size);
                    Print.msg(buffer);
                    line = line.substring(size); //Shorten the line
                    // Chunks are queued as they are, without the Utils.tx wrapping used for
                    // commands.
                    comServer.txQueue.add(buffer);
                    results = getEcho(buffer, 30000);
                    if (results.equals(Code.CANCEL.getLabel())) {
                        return Code.CANCEL;
                    }
                    if (results.equals(Code.FAILED.getLabel())) {
                        Print.msg("Didn't get echo.");
                        return Code.FAILED;
                    }
                }
                 if (!this.isCancelled()) {
                    Print.msg(line);
                    comServer.txQueue.add(line);
                    results = getEcho(line, 30000);
                    if (results.equals(Code.CANCEL.getLabel())) {
                        return Code.CANCEL;
                    }
                    if (results.equals(Code.FAILED.getLabel())) {
                        Print.msg("Didn't get last echo.");
                        return Code.FAILED;
                    }

                    gui.msgBox.setText("Waiting for acknowlegment from server.");
                    Print.msg("Looking for SK line " + client);
                    // Completion is signalled by a line containing the local callsign, then "***
                    // DISCONNECTED", then "*** STBY"; only after all three is the message removed
                    // from the outbox.
                    results = getResponse(client, 160000);
                    if (results.equals(Code.CANCEL.getLabel())) {
                        return Code.CANCEL;
                    }
                    if (results.equals(Code.FAILED.getLabel())) {
                        Print.msg("Timeout looking for SK line.");
                        return Code.FAILED;
                    }
                    Print.msg("Got SK");
                    results = getResponse("*** DISCONNECTED", 10000);
                    if (results.equals(Code.CANCEL.getLabel())) {
                        return Code.CANCEL;
                    }
                    if (results.equals(Code.FAILED.getLabel())) {
                        Print.msg("Timeout looking for disconnected");
                        return Code.FAILED;
                    }
                    Print.msg("Got Disconnect");
                    results = getResponse("*** STBY", 10000);
                    if (results.equals(Code.CANCEL.getLabel())) {
                        return Code.CANCEL;
                    }
                    if (results.equals(Code.FAILED.getLabel())) {
                        Print.msg("Timeout looking for STBY");
                        return Code.FAILED;
                    }
                    if (!this.isCancelled()) {
                        //Test final return period '*** STBY'
                        Print.msg("Got STBY - deleting message");

                        //Now the message was sent, delete out of outbox
                        try {
                            // The message is deleted at the number it was read from, less those
                            // already deleted ahead of it; a failed delete is only logged and
                            // the loop moves on.
                            Mbox.deleteOutboxMsg(nums.remove(0) - deleted);
                            deleted++;
                        } catch (MessagingException ex) {
                            Logger.getLogger(Common.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        return Code.CANCEL;
                    }
                } else {
                    return Code.CANCEL;
                }
            } else {
                return Code.CANCEL;
            }
        }
        // Reaching here without a cancel means every message in msgs got its acknowledgement.
        if (!this.isCancelled()) {
            Print.msg("All is well");
            return Code.OK;
        } else {
            return Code.CANCEL;
        }
    }

    /**
     * Fetches the notice to mariners as one message and files it in the inbox with headers built
     * here; the QTC, QRU or INVALID result of connect() does not stop the request.
     */
    public Code ntm() {

        String mailBuffer;
        StringBuilder mail;
        String myCall;

        setPayload();

        if (!this.isCancelled()) {

            results = connect();
            Print.msg("Results: " + results);
            if (results.equals(Code.CANCEL.getLabel())) {
                return Code.CANCEL;
            }
            if (results.equals(Code.FAILED.getLabel())) {
                return Code.FAILED;
            }
            if (results.equals(Code.RETRIES.getLabel())) {
                return Code.RETRIES;
            }
            if (results.equals(Code.CANCEL.getLabel())) {
                return Code.CANCEL;
            }

        }
        //Now we are connected, get the mail

        if (!this.isCancelled()) {
            this.publish("Retrieving Notice to Mariner");
            // FL requests the notice; the body is read only after a line containing "Address"
            // arrives within 20 s.
            comServer.txQueue.add(Utils.tx("FL"));
                results = getResponse("Address", 20000);
                if (results.equals(Code.CANCEL.getLabel())) {
                    return Code.CANCEL;
                }
                if (results.equals(Code.FAILED.getLabel())) {
                    return Code.FAILED;
                }
            
            if (!this.isCancelled()) {
                Print.msg("Getting Notice to Mariners");
                mailBuffer = getMail(30000);
                if (mailBuffer.equals(Code.CANCEL.getLabel())) {
                    return Code.CANCEL;
                }
                if (mailBuffer.equals(Code.FAILED.getLabel())) {
                    Print.msg("Failed getting the message, timeout.");
                    return Code.FAILED;
                }
                // Headers are built here because the received text is the body alone; each header
                // line ends in "\r", and the empty "\r" line after Content-Transfer-Encoding
                // separates the headers from the body.
                mail = new StringBuilder();
                mail.append("From -\r");
                mail.append("Date: ");
                Date today = new Date();
                // This pattern gives the day name, date, time and zone offset form used in mail
                // Date headers, taken from the local clock.
                SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
                String date = DATE_FORMAT.format(today);
                mail.append(date);
                mail.append("\r");
                mail.append("From: sysop@server.example");
                mail.append("\r");
                mail.append("To: ");
                setPayload();
                myCall = client;
                mail.append(myCall);
                mail.append("\r");
                mail.append("Subject: Notice to Mariners");
                mail.append("\r");
                mail.append("Content-Type: text/plain; charset=utf-8");
                mail.append("\r");
                mail.append("Content-Transfer-Encoding: 7bit");
                mail.append("\r");
                mail.append("\r");
                Print.msg("NTM: " + mail.toString());
                mail.append(mailBuffer);
                mailBuffer = mail.toString();
                
                Mbox.writeToTempFile(mailBuffer);
                try {
                    Mbox.moveToInbox();
                } catch (MessagingException ex) {
                    Logger.getLogger(Common.class.getName()).log(Level.SEVERE, null, ex);
                    return Code.FAILED;
                }
                if (!this.isCancelled()) {
                    // The closing sequence is the same as in read(): the callsign line, then "***
                    // STBY", then the cmd: prompt.
                    results = getResponse(client, 160000);
                    if (results.equals(Code.CANCEL.getLabel())) {
                        return Code.CANCEL;
                    }
                    if (results.equals(Code.FAILED.getLabel())) {
                        Print.msg("Timeout looking for SK line.");
                        return Code.FAILED;
                    }
                    if (!this.isCancelled()) {
                        //Test final return period '*** STBY'
                        results = getResponse("*** STBY", 20000);
                        if (results.equals(Code.CANCEL.getLabel())) {
                            return Code.CANCEL;
                        }
                        if (results.equals(Code.FAILED.getLabel())) {
                            return Code.FAILED;
                        }
                        results = getPrompt(10000);
                        if (results.equals(Code.CANCEL.getLabel())) {
                            return Code.CANCEL;
                        }
                        if (results.equals(Code.FAILED.getLabel())) {
                            return Code.FAILED;
                        }

                    } else {
                        return Code.CANCEL;
                    }
                } else {
                    return Code.CANCEL;
                }
            } else {
                return Code.CANCEL;
            }
        } else {
            return Code.CANCEL;
        }
        return Code.OK;
    }
}
