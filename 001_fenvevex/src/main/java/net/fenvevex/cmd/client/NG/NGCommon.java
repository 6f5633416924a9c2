/*
 * Drives a text session with a gateway over a modem link: outgoing strings go onto
 * comServer.txQueue, and replies are read one poll at a time from comServer.rxQueue, with every
 * read checking isCancelled first. connectionManager calls connect to place the call and read the
 * gateway's CK: line. It then looks the gateway up in the account file, runs register for a new
 * session key when none is stored, and sends the DES-encrypted login with TXdata. TXdata and TXcmd
 * both wait on the receive side, for an echo or a prompt, before returning, so calls must run one
 * after another. Outcomes travel as Code labels inside strings, and checkCM and
 * checkStandardResponse turn them back into a stop decision, a GUI status and a hang-up.
 */
package net.fenvevex.cmd.client.NG;

import com.google.common.base.Splitter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.database.AccountManager;
import net.fenvevex.cmd.database.Station;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;
import net.fenvevex.cmd.utils.Utils;
import net.fenvevex.crypto.ecdh.ECDH;
import net.fenvevex.net.crypto.des.DES;

import org.bouncycastle.util.encoders.Base64;

public class NGCommon extends NGCommandWorker {

    public NGCommon(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }

    /**
     * Returns the next single item from the receive queue. It returns the CANCEL label if the
     * worker was cancelled or the thread was interrupted, and the FAILED label if nothing arrived
     * within timeout milliseconds; the loop ends after the first non-null item.
     */
    public String getResponse(long timeout) {
        boolean loop = true;
        while (loop) {
            //wait for data.
            try {
                // The item is also kept in the shared rxBuffer field, which the other readers
                // overwrite in the same way.
                rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                if (rxBuffer == null) {
                    return Code.FAILED.getLabel();
                } else {
                    loop = false;
                }
            } catch (InterruptedException ex) {
                Print.msg("Cancelled.");
                return Code.CANCEL.getLabel();
            }
        }
        return rxBuffer;
    }

    /**
     * Gathers items into a line and returns the whole line, ending in "\r", once it contains
     * lookingfor; lines that do not match are discarded and reading goes on. Each poll restarts
     * the timeout, so the wait has no overall limit while data keeps arriving; only a gap longer
     * than timeout gives FAILED.
     */
    public String getResponse(String lookingfor, long timeout) {

        String block = "";

        try {
            while (true) {
                rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                block+=rxBuffer;
                if (rxBuffer == null) {
                    return Code.FAILED.getLabel();
                }

                // A line ends only when an item is exactly "\r"; an item that holds "\r" together
                // with other text does not end it.
                if (rxBuffer.equals("\r")) {
                    if (block.contains(lookingfor)) {
                        Print.msg("RX: "+ block);
                        return block;
                    }
                    block="";
                    
                }
            }
        } catch (InterruptedException ex) {
            Print.msg("Cancelled.");
            return Code.CANCEL.getLabel();
        }
    }

    /**
     * Same line-based wait as the single-string version, but it returns the first line that
     * contains any of the listed strings, checked in list order. With an empty list no line can
     * match, so the call ends only on cancel, interrupt or timeout.
     */
    public String getResponse(List<String> lookingfor, long timeout) {
        String block = "";

        try {
            while (true) {
                rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                if (rxBuffer == null) {
                    return Code.FAILED.getLabel();
                }
                block+=rxBuffer;
                if (rxBuffer.equals("\r")) {
                   Print.msg("block: " + block);
                    for (String str : lookingfor) {
                        if (block.contains(str)) {
                            return block;
                        }
                    }
                    block="";
                }
            }
        } catch (InterruptedException ex) {
            Print.msg("TCancelled.");
            return Code.CANCEL.getLabel();
        }
    }

    /**
     * Unlike the line readers, this checks the whole text gathered so far after every item, so the
     * prompt is found as soon as its last character arrives, even without a line end. It returns
     * OK on the prompt, FAILED after a silence longer than timeout, and CANCEL on cancel or
     * interrupt.
     */
    public Code getPrompt(long timeout) {
        /*gets the server prompt back.*/
        boolean loop = true;
        String block = "";
        while (loop) {
            //wait for data.
            try {
                rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (isCancelled()) {
                    return Code.CANCEL;
                }
                block+=rxBuffer;
                Print.msg("getPrompt RX:" + rxBuffer);
                if (rxBuffer == null) {
                    return Code.FAILED;
                }
                
                  if (block.contains(prompt)) {
                        loop = false;
                        Print.msg("Found prompt: "+block);
                        
                    }
            } catch (InterruptedException ex) {
                Print.msg("Cancelled.");
                return Code.CANCEL;
            }
        }
        return Code.OK;
    }

    /**
     * Reads as many queue items as lookingfor has characters, then returns OK only if the gathered
     * text contains lookingfor, which works when each echoed character arrives as its own item.
     * For example, sending "ab~\r" reads four items; if they are "a", "b", "~" and "\r", the text
     * matches and the result is OK. Each read waits at most 30000 ms.
     */
    public Code getEcho(String lookingfor, long timeout) {
        //read and count the echoed characters.
        String block = "";
        int count = 0;

        while (count < lookingfor.length()) {
            //wait for data.
            try {
                rxBuffer = comServer.rxQueue.poll(30000l, TimeUnit.MILLISECONDS);
                if (isCancelled()) {
                    return Code.CANCEL;
                }
                if (rxBuffer != null) {
                    block += rxBuffer;
                   count++;
                } else {
                    Print.msg("Timeout with: "+block);
                    return Code.FAILED;
                }
            } catch (InterruptedException ex) {
                Print.msg("Cancelled.");
                return Code.CANCEL;
            }
        }
        Print.msg("eRX: "+block);
        if (block.contains(lookingfor)) {
            Print.msg("Data ACK'ed by Server.");
            return Code.OK;
        }
        Print.msg("Data NOT ACK'ed by server.");
        return Code.FAILED;
    }

    /**
     * Collects lines until one starts with /EX and returns the lines before it, each with "\n"
     * added after its "\r"; the /EX line itself is dropped. For example, the items "Hi", "\r",
     * "/EX", "\r" give "Hi\r\n". A gap longer than timeout returns FAILED, and the partly read
     * message is lost.
     */
    public String getMail(long timeout) {

        StringBuilder buffer = new StringBuilder();
        StringBuilder msg = new StringBuilder();
        boolean loop = true;
        while (loop) {
            //wait for data.
            try {

                String rx;
               
                rx = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (isCancelled()) {
                    return Code.CANCEL.getLabel();
                }
                if (rx == null) {
                    return Code.FAILED.getLabel();
                }
                buffer.append(rx);
                if (rx.equals("\r")) {
                    if (buffer.toString().startsWith("/EX")) {
                        Print.msg("End of Message");
                        loop = false;
                    } else {
                        buffer.append("\n");
                        Print.msg("MailRX: " + buffer.toString());
                        msg.append(buffer);
                        buffer.setLength(0);
                    }
                }
            } catch (InterruptedException ex) {
                Print.msg("Cancelled.");
                Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
                return Code.CANCEL.getLabel();
            }
        }
        return msg.toString();
    }

    /**
     * Returns connect's result unchanged unless it is "QRV", in which case the gateway is asking
     * for credentials. It makes sure the account file has the gateway and a session key, sends the
     * credentials DES-encrypted under that key in a CONN: block, and reads back a FAIL:n or QTC:n
     * line. FAIL 0 to 2 register again, store the new key and return DISCONNECT; 3 to 5 map to
     * their own Codes; QTC:n returns "QTC:n".
     */
    public String connectionManager() {

        loadCalls();
        // The server box turns yellow while connecting; it turns green on authorisation, orange
        // while registering, and red in iconSetOps.
        gui.serverBox.setBackground(Color.yellow);
        results = connect();

        if (!results.equals("QRV")) {
            return results;
        }
        /* check for gateway account. */
        String skey = "";

        Print.msg("Looking for account: " + server + " in " + ClientConfig.getAccountFile());
        AccountManager am = new AccountManager(ClientConfig.getAccountFile());
        Station s = am.getStation(server);

        // check if account exsists.
        if (s == null) {
            // add station to DB if they don't have one.
            if (am.addStation(server)) {
                Print.msg("Gateway station added to DB: " + server);
            } else {
                return Code.FAILED.getLabel();
            }
        } else {
            Print.msg("Gateway station found: " + server);
            skey = s.getSessionKey();
            // "NONE" is the stored marker for no session key. The register result is checked for
            // the FAILED and CANCEL labels and for "NONE" before the key is saved.
            if (skey.equals("NONE")) {
                skey = register();
                if (skey.equals(Code.FAILED.getLabel())) {
                    return skey;
                }
                if (skey.equals(Code.CANCEL.getLabel())) {
                    return skey;
                }
                if (skey.equals("NONE")) {
                    Print.msg("Unable to register.");
                    return Code.FAILED.getLabel();
                } else{
                    am.updateSessionKey(server, skey);
                }
            }
        }

    // Builds the plaintext "client:username:pw"; for example, client "K1ABC", username "user" and
    // pw "pass" give "K1ABC:user:pass".
    StringBuilder pay = new StringBuilder();
    pay.append(client);
    pay.append(":");
    pay.append(username);
    pay.append(":");
    pay.append(pw);
    String PT = pay.toString();
        Print.msg("Auth: "+ client + ":" + username);
        // encrypt the loging credentials.
        String CT = DES.encryptPT(skey, PT);
        Code r = TXdata("CONN:" + CT, false);

        if (!checkTX(r)) {
            return r.getLabel();
        }
        ArrayList<String> lookingfor = new ArrayList();
        lookingfor.add("FAIL");
        lookingfor.add("QTC");
        // Waits for up to 30 s between items for a line that contains FAIL or QTC.
        results = getResponse(lookingfor, 30000l);
        Print.msg("Found: " + results);
        if (results.equals(Code.CANCEL.getLabel())) {
            return Code.CANCEL.getLabel();
        }
        if (results.equals(Code.FAILED.getLabel())) {
            return Code.FAILED.getLabel();
        }
        // Removes every "~" and splits on ":". For example, "QTC:3~\r" becomes "QTC:3\r", giving
        // res "QTC" and num "3" once the "\r" is removed.
        results = results.replace("~", "");
        String[] r1 = results.split(":");
        String res = r1[0];
        String num = r1[1];
        num = num.replace("\r", "");
        switch (res) {
            case "FAIL":
                switch (num) {
                    case "0":
                        gui.setStatus("Not registered with this gateway. Registering.");
                        skey = register();
                        if (skey.equals(Code.FAILED.getLabel())) {
                            return Code.FAILED.getLabel();
                        }
                        if (skey.equals(Code.CANCEL.getLabel())) {
                            return Code.CANCEL.getLabel();
                        }
                        if (skey.equals("NONE")) {
                            Print.msg("Unable to register.");
                            return Code.FAILED.getLabel();
                        } else{
                            am.updateSessionKey(server, skey);
                        }
                         // A newly stored key does not carry on this session: DISCONNECT is among
                         // the labels checkCM treats as final, and checkStandardResponse answers
                         // it with disconnect().
                         return Code.DISCONNECT.getLabel();
                    case "1":
                        gui.setStatus("No Sesion Key for this gateway. Registering.");
                        skey = register();
                        if (skey.equals(Code.FAILED.getLabel())) {
                            return Code.FAILED.getLabel();
                        }
                        if (skey.equals(Code.CANCEL.getLabel())) {
                            return Code.CANCEL.getLabel();
                        }
                        if (skey.equals("NONE")) {
                            Print.msg("Unable to register.");
                            return Code.FAILED.getLabel();
                        } else{
                            am.updateSessionKey(server, skey);
                        }
                         return Code.DISCONNECT.getLabel();
                         
                    case "2":
                        gui.setStatus("Session Key Failure. Registering.");
                         skey = register();
                        if (skey.equals(Code.FAILED.getLabel())) {
                            return Code.FAILED.getLabel();
                        }
                        if (skey.equals(Code.CANCEL.getLabel())) {
                            return Code.CANCEL.getLabel();
                        }
                        if (skey.equals("NONE")) {
                            Print.msg("Unable to register.");
                            return Code.FAILED.getLabel();
                        } else{
                            am.updateSessionKey(server, skey);
                        }
                         return Code.DISCONNECT.getLabel();
                    case "3":
                        gui.setStatus("Bad Password.");
                        return Code.BADPASSWORD.getLabel();
                    case "4":
                        gui.setStatus("No service.");
                        return Code.NOSERVICE.getLabel();
                    case "5":
                        gui.setStatus("No Inbox or other IMAP problem.");
                        return Code.NOINBOX.getLabel();
                    default:
                        gui.setStatus("Unknown number: " + num);
                        return Code.FAILED.getLabel();

                }
            case "QTC":
                if (num.equals("1")) {
                    gui.setStatus("Access Authorized. " + num + " message waiting.");
                } else {
                    gui.setStatus("Access Authorized. " + num + " messages waiting.");
                }
                gui.serverBox.setBackground(Color.green);
                Print.msg("You've got mail: " + num);
                return "QTC:"+num;
        }
        // Reached when the first colon-separated field of the matched line is neither exactly FAIL
        // nor exactly QTC, for example when other text comes before it on the line.
        results = "OK";
       return results;
    }

    /**
     * Sets the modem's call sign with a mycall command, then sends a connect command for the
     * gateway and waits for any line from NGUtils.connectSearchList; a line containing "*** NO"
     * means retries ran out. Otherwise it waits for a line with its own call sign in lowercase,
     * then for the gateway's CK: line. It returns "QTC:n", "QRV", "QRU" or a Code label, and an
     * unknown server version replaces the result with INVALID.
     */
    public String connect() {

        loadCalls();
        Print.msg("Payload: " + payload);
       String serverCall = server ;
       String myCall = client;
        Print.msg("Connecting to: " + serverCall);
        Client.logger.info("Connecting to: "+ serverCall);
        
        // Clearing first keeps text left over from an earlier session from matching the waits
        // below.
        comServer.rxQueue.clear();
        Code r = TXcmd("mycall " + myCall);
        if (!checkTX(r)) {
            return r.getLabel();
        }
        // Unlike TXcmd, this does not wait for the prompt; the reply is read by the search-list
        // wait that follows.
        comServer.txQueue.add("c " + serverCall + "\r");
        results = getResponse(NGUtils.connectSearchList(),30000l);
        if (results.equals(Code.CANCEL.getLabel())) {
            return Code.CANCEL.getLabel();
        }
        if (results.equals(Code.FAILED.getLabel())) {
            Print.msg("Modem didn't respond");
            results = Code.FAILED.getLabel() ;
            return results;
        }
          // Check for retries.
        if (results.contains("*** NO")) {
            Print.msg("Retries exceeded. No response from server.");
            results = Code.RETRIES.getLabel();
             return results; 
        }
        
        results = getResponse(myCall.toLowerCase(), 30000l);
        if (results.equals(Code.CANCEL.getLabel()) || results.equals(Code.FAILED.getLabel())) {
            return results;
        }
        // connection established.
        publish("Connected to gateway's pactor.");

        // get the data from the server as a ck message.
        results = getResponse("CK:", 20000l);
        if (results.equals(Code.CANCEL.getLabel())) {
            return Code.CANCEL.getLabel();
        }
        if (results.equals(Code.FAILED.getLabel())) {
            publish("Gateway pactor connected, but gateway is not available.");
            Print.msg("Didn't receive a server prompt, timeout.");
           results = Code.NOSERVICE.getLabel() ;
           return results; // something broke. tell the user.
        }
        // Tokens are split on spaces and used by position: 0, 1, 3, the version at 5 and the mail
        // state at 6.
        List<String> tokens = Utils.SplitUsingTokenizer(results, " ");
        String ck = tokens.get(0);
        String mycall = tokens.get(1);
        String hiscall = tokens.get(3);
        String version = tokens.get(5);
        String QTC = tokens.get(6);
        if (QTC.startsWith("QTC")) { //QTC\d
            // Drops the three letters "QTC" and the last character; for example, the token
            // "QTC12\r" gives "12".
            String numMsgs = QTC.substring(3, QTC.length() - 1);
            publish("There are " + numMsgs + " message(s) waiting.");
           results = "QTC:" + numMsgs;
        } else {
            if (QTC.startsWith("QRV")) {
                publish("Verifying user credentials.");
                results =  "QRV";
            } else {
                publish("No mail on server.");
                results =  "QRU";
            }
        }

        // Only versions "0.1" and "2.0" are accepted; any other version changes the result to
        // INVALID, even after a QTC or QRV result.
        switch (version) {
            case "0.1":
                Print.msg("Server 0.1");
                break;
            case "2.0":
                Print.msg("Server 2.0");
                break;
            default:
                Print.msg("Unknown Server Version.");
                results =  Code.INVALID.getLabel() ;
                break;
        }
        if (results.equals(Code.CANCEL.getLabel())) {
            return Code.CANCEL.getLabel();
        }
        return results;
    }

       /**
        * Loads, or first creates, an ECDH key pair under the configured key path, sends its own
        * public key in Base64 as a REGR: block, and waits up to 60 s between items for a line
        * containing REGR. The gateway's key is taken from that line, and the bytes from
        * ECDH.genSessionKey are returned in Base64 as the new session key. A failure returns the
        * FAILED label and a cancel returns the CANCEL label.
        */
       public String register() {
        gui.serverBox.setBackground(Color.orange);
        KeyPair myPair;
        String myPubKeyB64;
        String hisPubKeyB64;
        String keyPath = ClientConfig.getKeyPath();
        File publicKey = new File(keyPath + "public.key");
        Print.msg("KeyPath: " + keyPath);
        // New keys are made only when public.key is missing. Both paths then load the pair from
        // disk, so the saved copy is always the one used.
        if (!publicKey.exists()) {
            //make new keys.
            try {
                myPair = ECDH.createKeys();
                ECDH.saveKeyPair(keyPath, myPair);
            } catch (Exception ex) {
                Print.msg("Unable to create key pair.");
                return Code.FAILED.getLabel();
            }
        }
        try {
            myPair = ECDH.loadKeyPair(keyPath, "ECDH");
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
            Print.msg("Unable to load key pair from disk: " + ex);
            return Code.FAILED.getLabel();
        }
        PublicKey hisPubKey;

        try {
            myPubKeyB64 = ECDH.genPublicKeyB64(myPair);
            Print.msg("MyPubKey: "+ myPubKeyB64);
            // registration request follows.
            Code r = TXdata("REGR:"+myPubKeyB64, false);
         if (!checkTX(r)) {
            return r.getLabel();
        }
        } catch (IOException ex) {
            Logger.getLogger(NGCommon.class.getName()).log(Level.SEVERE, null, ex);
            return Code.FAILED.getLabel();
        } catch (Exception ex) {
            Logger.getLogger(NGCommon.class.getName()).log(Level.SEVERE, null, ex);
            return Code.FAILED.getLabel();
        }
       
        results = getResponse("REGR", 60000l);
        if (results.equals(Code.CANCEL.getLabel())) {
            return results;
        }
        if (results.equals(Code.FAILED.getLabel())) {
            return results;
        }
        // check for a valid format.
        if (results.length() < 10) {
            return Code.FAILED.getLabel();
        }
        // Removes the first five characters, the length of "REGR:", and the last two; for example,
        // the 12-character line "REGR:ABCDE~\r" gives "ABCDE".
        hisPubKeyB64 = results.substring(5, results.length() - 2);
        Print.msg("HisPubKey:" + hisPubKeyB64);
        
        try {
            hisPubKey = ECDH.convertB64toPub(hisPubKeyB64);
            byte[] mySessionKey = ECDH.genSessionKey(myPair, hisPubKey);
            String skey = new String(Base64.encode(mySessionKey));
           Print.msg("Session Key generated.");
            return skey;
        } catch (Exception ex) {
            Logger.getLogger(NGCommon.class.getName()).log(Level.SEVERE, null, ex);
            Print.msg("Unable to convert gateway's public key");
            return Code.FAILED.getLabel();
        }
    }
    
    
   
    /**
     * Sends ESC d through TXcmd; if no prompt comes back within 30 s, it queues ESC dd without
     * waiting for any reply.
     */
    public void disconnect() {
        Print.msg("Disconnecting");
       Code res = TXcmd(ESC + "d");
       if(res==Code.FAILED) {
           comServer.txQueue.add(ESC + "dd\r");
       }
        Client.logger.info("Disconnected.");
    }
    
    /**
     * Forced disconnect; TXcmd still waits up to 30 s for the prompt, but its result is not used.
     */
    public void dd() {
        Print.msg("Force Disconnect");
        TXcmd(ESC + "dd");
        Client.logger.info("Forced Disconnect.");
    }
    
     public void txCHANGEOVER() {
          String END = "\u0019";
        comServer.txQueue.add(END);
    }
   
    /**
     * The abort button is enabled and the server box turns red whatever the state is; only the
     * task buttons follow state.
     */
    public void iconSetOps(boolean state) {
  gui.abortButton.setEnabled(true);
        gui.getMessageButton.setEnabled(state);
        gui.sendMailButton.setEnabled(state);
        gui.SendReceiveButton.setEnabled(state);
        gui.ntmButton.setEnabled(state);
        gui.deleteButton.setEnabled(state);
        gui.listMailButton.setEnabled(state);
        gui.updateButton.setEnabled(state);
 gui.serverBox.setBackground(Color.red);
    }

    
     /**
      * Compares the result with fixed names, so a case fires only when the Code label is that
      * exact string. It returns true when it has handled the result by setting the status and
      * hanging up, and false otherwise so the caller can do its own handling. CANCEL, DISCONNECT,
      * BADPASSWORD, NOSERVICE and RETRIES get disconnect(); FAILED, INVALID and NOINBOX get the
      * forced dd().
      */
     public boolean checkStandardResponse(String res) {
        boolean worked = false;

        switch (res) {
            case "CANCEL":
                gui.setStatus(Code.CANCEL.getDescription());
                disconnect();
                worked = true;
                break;
            case "FAILED":
                gui.setStatus(Code.FAILED.getDescription());
                dd();
                worked = true;
                break;
            case "DISCONNECT":
                gui.setStatus(Code.DISCONNECT.getDescription());
                disconnect();
                worked = true;
                break;
            case "BADPASSWORD":
                gui.setStatus(Code.BADPASSWORD.getDescription());
                disconnect();
                worked = true;
                break;
            case "NOSERVICE":
                gui.setStatus(Code.NOSERVICE.getDescription());
                disconnect();
                worked = true;
                break;
            case "RETRIES":
                gui.setStatus(Code.RETRIES.getDescription());
                disconnect();
                worked = true;
                break;
            case "INVALID":
                gui.setStatus(Code.INVALID.getDescription());
                dd();
                worked = true;
                break;
            case "NOINBOX":
                gui.setStatus(Code.NOINBOX.getDescription());
                dd();
                worked = true;
                break;

        }
        return worked;
    }
     
     /**
      * Returns true for every label that should stop a task after connectionManager; results such
      * as "QTC:n", "QRU" or "OK" return false, so the caller goes on with its task.
      */
     public boolean checkCM(String res) {
         boolean flag = false;
          if (res.equals(Code.FAILED.getLabel())) {
             flag=true;
        }
         if (res.equals(Code.CANCEL.getLabel())) {
             flag=true;
        }
        if (res.equals(Code.RETRIES.getLabel())) {
            flag=true;
        }
        if (res.equals(Code.DISCONNECT.getLabel())) {
            flag=true;
        }
        if (res.equals(Code.BADPASSWORD.getLabel())) {
            flag=true;
        }
        if (res.equals(Code.NOSERVICE.getLabel())) {
            flag=true;
        }
        if (res.equals(Code.INVALID.getLabel())) {
            flag=true;
        }
        if (res.equals(Code.NOINBOX.getLabel())) {
            flag=true;
        }
      
      return flag; 
     }
    
  public Code TXdata(String val, boolean useProgressBar) {
      int blockSize = 500;
      String CO = "\u0019";
      float bytesSent = 0;
      int total = val.length();
      if (useProgressBar) {
          gui.progressBar.setValue(0);
      }
        // Clearing before sending means echo matching sees only this transfer's echo.
        comServer.rxQueue.clear();
        comServer.txQueue.add(CO);
      
        //Split into blocks of blockSize.
        String buffer = val.replace("\n", "");
        Iterable<String> mySplits = Splitter.fixedLength(blockSize).split(buffer);
        ArrayList<String> data = new ArrayList();
        for (String tx : mySplits) {  
          data.add(tx);
        }     
        int l = data.size();     
        int i = 0;
        for (String tx : data) {
          // i counts from 1, so i == l marks the last block, the only one that gets the "~" end
          // marker.
          i++;
           
           //if last block, add ~.
             if (i == l) {
                buffer = tx + "~\r";
            } else {
                buffer = tx + "\r";
            }
             comServer.txQueue.add(buffer);
              if (useProgressBar) {
                bytesSent += tx.length();
                // total is the length before newlines were removed, so with newlines in val the
                // bar stays below 100 until the final set.
                float progress = ((bytesSent/total))*100;
                Print.msg("bytes: "+bytesSent+" total: " + total + " progress:" + progress);
                
                gui.progressBar.setValue(Math.round(progress));
            }
                
                
             Code res = getEcho(buffer,30000l);
            if (res != Code.OK) {
                return res;
            }
        }
        if (useProgressBar) {
            gui.progressBar.setValue(100);
            gui.progressBar.setValue(0);
        }
        return Code.OK;
    }
  
  
  /**
   * Appends "\r", queues the command and waits up to 30 s for the prompt, returning getPrompt's
   * Code as it is.
   */
  public Code TXcmd(String val) {
        String buffer = val + "\r";
        Print.msg("tx: " + buffer);
        comServer.txQueue.add(buffer);
        Code res = getPrompt(30000l);
        if (res == Code.FAILED) {
            Print.msg("TX cmd Timeout.");
        }
        return res;
    }
  /**
   * Only OK counts as success; CANCEL, FAILED and every other Code return false.
   */
  public boolean checkTX(Code c) {
      switch (c) {
          case OK: return true;
          default: return false;
      }
  }
}
