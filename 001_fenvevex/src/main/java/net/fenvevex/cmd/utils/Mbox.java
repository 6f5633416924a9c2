/*
 * Manages a client's local mail boxes, which are mbox files opened through the mstor JavaMail
 * store provider. It also keeps a text index of server message headers and the temp files that
 * carry compressed, Base64-encoded mail between the client and a server. Nearly every public
 * method first calls init, which reloads paths from ClientConfig, rebuilds the Session and creates
 * any missing box files; it then opens a store and folder, works on it and closes it. The static
 * store, folder and message fields are shared by all methods and overwritten by each call.
 * Incoming mail flows writeFile, decodeAndUnzip, moveToInbox, while outgoing text goes through
 * zipAndEncode. Header records are '~'-separated lines keyed by their first field.
 */
package net.fenvevex.cmd.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.fenvevex.cmd.client.ClientConfig;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Holds only static members; the private constructor below throws, so the class works purely as a
 * set of mail and file helpers.
 */
public class Mbox {
    
    /**
     * Session configuration; init sets the mstor keys on it each time it runs, and
     * getUniqueMessageIDValue also builds a Session from it.
     */
    static Properties properties = new Properties();
    /**
     * Replaced by every init call and by getUniqueMessageIDValue, so no Session outlives the
     * public method that created it.
     */
    static Session session;
    /**
     * Store and folder handles reused by every method; each method assigns them anew, so they only
     * mean something during the call that set them.
     */
    static Store store;
    static Folder inbox;
    static Folder outbox;
    static Folder mailbox;
    /**
     * Last message built or fetched by any method; readFromInbox returns this field directly.
     */
    static MimeMessage msg;
    /**
     * One-slot array passed to appendMessages, which takes an array; every writer stores its
     * message in slot 0 just before appending.
     */
    static Message[] msgs = new Message[1];
    
    /**
     * Throws even when reached through reflection, so no instance can be created.
     */
    private Mbox() {
        throw new AssertionError();
    }

    /**
     * Defaults only; init overwrites every one of these from ClientConfig before any path is
     * built, so they matter only to code that runs before the first init.
     */
    private static String homePath = "/home/user", 
            mailPrefix = "/commander/mail", 
            tmpPrefix = "/commander/tmp",
            inFileName = "Inbox",
            outFileName = "Outbox",
            trashFileName = "Trash",
            saveFileName = "Saved",
            draftFileName = "Draft",
            headersFileName = "Headers",
            sentFileName = "Sent",
            fromServerFile = "FromServer",
            toServerFile = "ToServer",
            serverCall = "NNN0SRV",
            clientCall = "NNN0CLT";        

    /**
     * cin, cout and tmp are the Base64, gzip and plain-text forms of the file received from the
     * server, all derived in init from the same base name.
     */
    private static String tmpBase,
                          cin, 
                          cout, 
                          tmp;
                          
    /**
     * One File per mailbox plus the temp text file; init creates each one as an empty file when it
     * is missing.
     */
    private static File   tmpfile,
                          inBoxFile,
                          outBoxFile,
                          deleteBoxFile,
                          saveBoxFile,
                          draftBoxFile,
                          headersBoxFile,
                          sentBoxFile;


    /**
     * mstor store URLs: inURL, outURL and mailURL all point at the same mail directory, tmpURL at
     * the temp directory.
     */
    private static String tmpURL, 
                          inURL,  
                          outURL, 
                          mailURL;

    private static GZIPOutputStream gzout;

    //*********************************************************
    // Main
    //**********************************************************
    public static void main(String[] args) throws MessagingException, IOException {
        // Diagnostic entry that prints the resolved paths and the Inbox and Outbox counts, then
        // deletes message 1 from the Outbox, so running it changes the Outbox file.
        init();
        System.out.println("cin = " + cin);
        System.out.println("cout = " + cout);
        System.out.println("tmpfile = " + tmpfile);
        System.out.println("inBox = " + inBoxFile + " Count: " + Mbox.countMailBox("Inbox"));
        System.out.println("outBox = " + outBoxFile + " Count: " + Mbox.countMailBox("Outbox"));
        System.out.println("deleteBox = " + deleteBoxFile);
        System.out.println("draftBox = " + draftBoxFile);
        System.out.println("saveBox = " + saveBoxFile);
        System.out.println("headersBox = " + headersBoxFile);
        System.out.println("sentBox = " + sentBoxFile);
        deleteMsg(1,"Outbox");
    }
    
    
//********************************************************
// Utility functions
//********************************************************
    private  static boolean renameTo(File source, File dest) {
	    // Moves source to dest, replacing any existing dest, and returns true only when the data
	    // reached dest and the source was removed.
	    System.out.println("Rename [" + source + "] to [" + dest + "]");

	    // Removing dest first matters because File.renameTo may refuse to replace an existing
	    // target on some platforms.
	    if (dest.exists()) {
	        dest.delete();
	    }
	    
	    boolean success = source.renameTo(dest);
	    
	    // When the direct rename fails, the bytes are copied in 1 KB chunks and the source
	    // deleted; success then reflects only whether that delete worked.
	    if (!success) {
                Print.msg("Using different method");
	        try {     
                    InputStream in = new FileInputStream(source);
                    OutputStream out = new FileOutputStream(dest);
      
                    byte[] buffer = new byte[1024];
                    int length;
                    // The loop runs while read reports data and ends when it returns -1 at end of
                    // file.
                    while ((length = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, length);
                    }

                    in.close();
                    out.close();
                    success = source.delete();
	        } catch (IOException ioe) {
	            System.out.println("Failed to rename [" + source  + "] to [" + dest + "]" + ioe);
	            success = false;
	        } 
	    }
	    
	    return success;
	}
    //*******************************************************************
    // Intialize all variables
    //*******************************************************************
    private static void init() {
        // Set Properties
        properties.setProperty("mail.store.protocol", "mstor");
        // These keys tune mstor's metadata and buffering; all of them must be set before
        // Session.getInstance below receives the Properties.
        properties.setProperty("mstor.mbox.metadataStrategy", "none");
        properties.setProperty("mstor.mbox.cacheBuffers", "disabled");
        properties.setProperty("mstor.cache.disabled", "true");
        properties.setProperty("mstor.mbox.bufferStrategy", "mapped");
        properties.setProperty("mstor.metadata", "disabled");

        // Each init call replaces the previous Session, so one built by an earlier call is never
        // reused.
        session = Session.getInstance(properties);
        
        // Intialize path and file variables
        homePath = ClientConfig.get("HomePath");   
        // Every name is re-read on each call, so a change in ClientConfig takes effect at the next
        // public method.
        mailPrefix = ClientConfig.get("MailPrefix");
        tmpPrefix = ClientConfig.get("TmpPrefix");
        inFileName = ClientConfig.get("inFileName");
        outFileName = ClientConfig.get("outFileName");
        trashFileName = ClientConfig.get("trashFileName");
        saveFileName = ClientConfig.get("saveFileName");
        draftFileName = ClientConfig.get("draftFileName");
        headersFileName = ClientConfig.get("headersFileName");
        sentFileName = ClientConfig.get("sentFileName");
        fromServerFile = ClientConfig.get("fromServerFile");
        toServerFile = ClientConfig.get("toServerFile");       
        serverCall = ClientConfig.get("serverCall");
        clientCall = ClientConfig.get("clientCall");
 
        // Temp files
        tmpBase = homePath + tmpPrefix;
        cin = homePath + tmpPrefix + fromServerFile + ".b64";
        // The parts are joined with no separator, so the configured prefixes must carry their own
        // slashes: homePath "/h", tmpPrefix "/t/" and fromServerFile "FromServer" give
        // "/h/t/FromServer.b64", ".gz" and ".txt".
        cout = homePath + tmpPrefix + fromServerFile + ".gz";
        tmp = homePath + tmpPrefix + fromServerFile + ".txt";
        tmpfile = new File(tmp);
        // Only the text form is created here; the .b64 file appears through writeFile and the .gz
        // through decodeAndUnzip. A creation failure is only printed and logged.
        if (!tmpfile.exists()) {
            try {
                tmpfile.createNewFile();
            } catch (IOException ex) {
                System.out.println(tmpfile + " can't be created.");
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // Mailboxes
        inBoxFile = new File(homePath + mailPrefix + inFileName);
        // Each box file is created empty when missing so mstor can open it as a folder; a failure
        // is printed and logged, and init goes on to the next box.
        if (!inBoxFile.exists()) {
            try {
                inBoxFile.createNewFile();
            } catch (IOException ex) {
                System.out.println(inBoxFile + " can't be created.");
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        outBoxFile =  new File(homePath + mailPrefix + outFileName);
        if (!outBoxFile.exists()) {
            try {
                outBoxFile.createNewFile();
            } catch (IOException ex) {
                System.out.println(outBoxFile + " can't be created.");
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        deleteBoxFile = new File(homePath + mailPrefix + trashFileName);
        if (!deleteBoxFile.exists()) {
            try {
                deleteBoxFile.createNewFile();
            } catch (IOException ex) {
                System.out.println(deleteBoxFile + " can't be created.");
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        saveBoxFile = new File(homePath + mailPrefix + saveFileName);
        if (!saveBoxFile.exists()) {
            try {
                saveBoxFile.createNewFile();
            } catch (IOException ex) {
                System.out.println(saveBoxFile + " can't be created.");
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        draftBoxFile = new File(homePath + mailPrefix + draftFileName);
        if (!draftBoxFile.exists()) {
            try {
                draftBoxFile.createNewFile();
            } catch (IOException ex) {
                System.out.println(draftBoxFile + " can't be created.");
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        headersBoxFile = new File(homePath + mailPrefix + headersFileName);
        if (!headersBoxFile.exists()) {
            try {
                headersBoxFile.createNewFile();
            } catch (IOException ex) {
                System.out.println(headersBoxFile + " can't be created.");
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        sentBoxFile = new File(homePath + mailPrefix + sentFileName);
        if (!sentBoxFile.exists()) {
            try {
                sentBoxFile.createNewFile();
            } catch (IOException ex) {
                System.out.println(sentBoxFile + " can't be created.");
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Mail URLs
        tmpURL = "mstor:" + homePath + tmpPrefix;
        // outURL is an alias of inURL and mailURL has the same value, so every box lives in one
        // directory; tmpURL lets moveToInbox open the downloaded text file as a folder.
        inURL = "mstor:" + homePath + mailPrefix;
        outURL = inURL;
        mailURL = "mstor:" + homePath + mailPrefix;
    }
    //**********************************************************************
    // Message processing functions
    //**********************************************************************
    public static void moveToInbox() throws MessagingException {
        // Copies every message in the downloaded temp file into the Inbox; the temp file must
        // already hold mbox text, as decodeAndUnzip leaves it.
        init();
        store = session.getStore(new URLName(tmpURL));
        store.connect();
        // This folder name matches the file name of tmp, so the store opens the file that Unzip
        // wrote.
        inbox = store.getDefaultFolder().getFolder(fromServerFile + ".txt");  
        inbox.open(Folder.READ_WRITE);
        int count = inbox.getMessageCount();
        Message m[] = new Message[count];
        // JavaMail numbers messages from 1, so message i goes to slot i - 1; with 3 messages,
        // slots 0 to 2 hold messages 1 to 3.
        for (int i = 1; i <= count; i++) {
            int slot = i - 1;
            m[slot] = inbox.getMessage(i);
        }
        // No message is flagged deleted, so closing with expunge leaves the temp file's content in
        // place after the copy.
        inbox.close(true);
        store.close();
        
        store = session.getStore(new URLName(inURL));
        store.connect();
        inbox = store.getDefaultFolder().getFolder(inFileName);  
        inbox.open(Folder.READ_WRITE);
        // appendMessages writes copies of the gathered messages to the Inbox file in their
        // temp-file order.
        inbox.appendMessages(m);
        inbox.close(true);
        store.close();
    }
    
    /**
     * Opens the Outbox only to count it; close(true) expunges, but nothing is flagged, so the box
     * is unchanged.
     */
    public static int countOutbox() throws NoSuchProviderException, MessagingException {
        init();
        store = session.getStore(new URLName(outURL));
        store.connect();
        outbox = store.getDefaultFolder().getFolder(outFileName);  
        outbox.open(Folder.READ_WRITE);
        int c = outbox.getMessageCount(); 
        outbox.close(true);
        store.close();
        return c;
    }
    
    /**
     * Serializes the whole message into memory and returns its byte count as a decimal string,
     * such as "2048"; any failure is logged and "0" is returned.
     */
    public static String getSize(Message msg) {     
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            msg.writeTo(s);
            return String.valueOf(s.size());
        } catch (IOException | MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            return "0";
        }
    }
    
    /**
     * Uses the same open, count and close sequence as countOutbox, on the Inbox file.
     */
    public static int countInbox() throws NoSuchProviderException, MessagingException {
        init();
        store = session.getStore(new URLName(inURL));
        store.connect();
        inbox = store.getDefaultFolder().getFolder(inFileName);  
        inbox.open(Folder.READ_WRITE);
        int c = inbox.getMessageCount(); 
        inbox.close(true);
        store.close();
        return c;
    }
    
    /**
     * Counts any box by logical name; getBoxName runs before init here, so the first call sees the
     * default names and later calls see the names loaded by the previous init.
     */
    public static int countMailBox(String box) throws NoSuchProviderException, MessagingException {
        // init runs first, so the box name comes from the loaded configuration.
        init();
        String filename = getBoxName(box);
        Print.msg("Counting Mailbox: " + box);
        store = session.getStore(new URLName(mailURL));
        store.connect();
        mailbox = store.getDefaultFolder().getFolder(filename);  
        mailbox.open(Folder.READ_WRITE);
        int c = mailbox.getMessageCount(); 
        mailbox.close(true);
        store.close();
        return c;
    }
    
    /**
     * Fetches message number i, counting from 1, from a box; a non-positive i fails with
     * MessagingException before any file is opened.
     */
    public static MimeMessage getMsg(int i, String box) throws MessagingException {
        if (i <= 0) {
            throw new MessagingException();
        }
        init();
        String filename = getBoxName(box);
        try {
            store = session.getStore(new URLName(mailURL));
            store.connect();
            mailbox = store.getDefaultFolder().getFolder(filename);  
            mailbox.open(Folder.READ_WRITE);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The result is cast to MimeMessage, so a message of another type would raise
        // ClassCastException.
        msg = (MimeMessage) mailbox.getMessage(i);
        mailbox.close(true);
        store.close();
        return msg;
    }
    
    /**
     * Returns every message of a box in number order as one array; an empty box yields an empty
     * array.
     */
    public static Message[] getAllMsgs(String box) throws MessagingException {
        init();
        String filename = getBoxName(box);
        try {
            store = session.getStore(new URLName(mailURL));
            store.connect();
            mailbox = store.getDefaultFolder().getFolder(filename);  
            mailbox.open(Folder.READ_WRITE);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        Message[] messages = mailbox.getMessages();
        mailbox.close(true);
        store.close();
        return messages;
    }

    /**
     * Maps the logical names callers use to configured file names. Matching is exact and
     * case-sensitive, "Drafts" maps to draftFileName and "Temp" gives the full temp path rather
     * than a bare name. Any other string gives the empty string, and a null box throws
     * NullPointerException from the switch.
     */
    private static String getBoxName(String box) {
        String filename;
        switch (box) {
            case "Inbox":
                filename = inFileName;
                break;
            case "Outbox":
                filename = outFileName;
                break;
            case "Drafts":
                filename = draftFileName;
                break;
            case "Saved":
                filename = saveFileName;
                break;
            case "Trash":
                filename = trashFileName;
                break;
            case "Headers":
                filename = headersFileName;
                break;
            case "Sent":
                filename = sentFileName;
                break;
            case "Temp":
                filename = tmp;
                break;
            default:
                return "";
        }
        return filename;
    }
    
    /**
     * Turns the Base64 text in cin into the mbox text file: MyBase64 decodes cin into the .gz
     * file, then Unzip inflates it into the .txt file that tmp names and deletes the .gz. Any
     * exception prints a message and yields false.
     */
    public static boolean decodeAndUnzip() {
        init();
        try {
            String cmid = "";
            MyBase64.decodeFileToFile(cin, cout);
            cmid = Unzip(cout);
            return true;
        } catch(Exception e) {
           System.out.println("Decoding error!");
           return false;
        }
    }    
    //-----------------------------------------------------
    // Function to decompress the input string
    //----------------------------------------------------    
    public static String Unzip(String inFilePath) throws Exception {
        // Inflates a gzip file into a sibling whose name has .gz replaced by .txt, so
        // "/h/t/FromServer.gz" becomes "/h/t/FromServer.txt". It then deletes the input and
        // returns the new path.
        // String.replace changes every ".gz" in the path, not only the suffix, so a directory name
        // containing ".gz" would change too.
        String outFilePath = inFilePath.replace(".gz", ".txt");
        // Both streams are closed however the copy ends, corrupt data included.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(inFilePath));
                OutputStream out = new FileOutputStream(outFilePath)) {
            byte[] buf = new byte[1024];
            int len;
            // With a 1 KB buffer, read returns at least one byte or -1 at end of stream, so the
            // loop ends only at end of data.
            while ((len = gzipInputStream.read(buf)) > 0) {
               out.write(buf, 0, len);
            }
        }
        // The input is deleted only after both streams are closed; an exception earlier leaves it
        // on disk.
        new File(inFilePath).delete();
        return outFilePath;
        }
    
    //--------------------------------------------------------------
    // Prep Zipped up SMTP Text
    //--------------------------------------------------------------
   public static String prepSMTP() {
       // Reads the cout file in chunks of up to 65535 bytes; a missing or unreadable file is
       // logged, and the string built so far, possibly empty, is returned.
       String m = "";
       byte[] buffer = new byte[65535];
       int bytesRead;
       StringBuilder sb = new StringBuilder();
       try {
           FileInputStream in = new FileInputStream(cout);           
           while ((bytesRead = in.read(buffer)) != -1) {
		sb.append(new String(buffer, 0, bytesRead));
           }	
           m = sb.toString();
           in.close();	
       } catch (FileNotFoundException ex) {
           Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
       } catch (IOException ex) {
           Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
       }

       return m;
    }
    //---------------------------------------------------------
    // decode file -> File
    //---------------------------------------------------------
    public static boolean decodeFileToFile(String infile, String outfile) {
        // Streams infile through a MyBase64.InputStream into outfile in 64 KB chunks and returns
        // true only when the whole copy finishes; an IOException during the copy silently yields
        // false.
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new MyBase64.InputStream(new BufferedInputStream(new FileInputStream(infile)),
                                        0);
            out = new BufferedOutputStream(new FileOutputStream(outfile));
            byte[] buffer = new byte[65536];
            int read = -1;
            while ((read = in.read(buffer)) >= 0) {
              out.write(buffer, 0, read); }
            success = true; }
        catch (java.io.IOException exc) {}
        finally {
            // Both streams are closed in finally whatever happened, and errors on close are
            // ignored, so the result depends only on the copy loop.
            try { if (in != null) in.close();  } catch (java.io.IOException exc) {}
            try { if (out != null) out.close(); } catch (java.io.IOException exc) {} }   
        return success;
   }
    
 
    //--------------------------------------------------------------
    // Compress and encode outgoing message
    //--------------------------------------------------------------
    public static String zipAndEncode(String m) throws IOException {
        init();
        // The text becomes bytes in the platform default charset; the same array later serves as
        // the copy buffer, so the message length sets the chunk size.
        final byte[] buffer = m.getBytes();
        
        // These are the three stages of the outgoing message, plain text, gzip and Base64, all
        // named toServerFile with a different suffix under tmpBase.
        File outgoingQtxt = new File(tmpBase + toServerFile + ".txt");
        File outgoingQgz = new File(tmpBase + toServerFile + ".gz");
        File outgoingQ = new File(tmpBase + toServerFile + ".b64");

        // Writing the text to disk first lets the gzip step and MyBase64.encodeFileToFile both
        // work from file to file.
        try (FileOutputStream txtout = new FileOutputStream(outgoingQtxt)) {
            IOUtils.write(buffer, txtout);
        }
        
        int bytesRead;
        
        FileInputStream in = new FileInputStream(outgoingQtxt);

        FileOutputStream fs = new FileOutputStream(outgoingQgz);
        GZIPOutputStream gzout = new GZIPOutputStream(fs);
        // An empty message gives an empty buffer, whose read returns 0, so the loop stops there.
        while ((bytesRead = in.read(buffer)) > 0) {
            gzout.write(buffer, 0, bytesRead);
        }

        in.close();
        // Closing the GZIPOutputStream writes the gzip trailer and closes the file stream under
        // it; this must happen before the encoder reads the .gz file.
        gzout.close();

        // Encode the resulting gzip archive
        MyBase64.encodeFileToFile(outgoingQgz.toString(), outgoingQ.toString());

        // The Base64 file is read back whole in the default charset and returned as the block to
        // send.
        String block = FileUtils.readFileToString(outgoingQ);
        return block;
    }
    
 //============================================================================
 // UNique ID
 //===========================================================================
    
    public static String getUniqueMessageIDValue() {
        // Builds a Message-ID style value of five dot-separated parts that ends in the local
        // address, or user@localhost when JavaMail finds none; the current time in milliseconds
        // and a random number vary it from call to call.
        session = Session.getInstance(properties);
            InternetAddress addr = InternetAddress.getLocalAddress(session);
            String suffix;
            if (addr != null) {
                suffix = addr.getAddress();
            } else {
                suffix = "user@localhost";
            }
            StringBuilder s = new StringBuilder();
            s.append(s.hashCode()).append('.')
                    .append(getUniqueId()).append('.')
       		    .append(System.currentTimeMillis()).append('.')
            	.append("CruiseEmail-001.").append(suffix);
            return s.toString();
    }       
    
    /**
     * Returns a value from 0 to 99 from a new Random; synchronized only makes callers wait their
     * turn, and values can repeat between calls.
     */
    private static synchronized int getUniqueId() {
        Random rand = new Random();
        int randomNum = rand.nextInt(100);
        return randomNum;
    }
                
    //======================================================================
    // Read and Write Messages functions
    //======================================================================
    
    public static String getMsgString(MimeMessage m) throws MessagingException, IOException {
    // Renders the full message, headers and body, as raw text in the platform default charset and
    // also logs it through Print.
    try (ByteArrayOutputStream s = new ByteArrayOutputStream()) {
        m.writeTo(s);
        String output = s.toString(Charset.defaultCharset().name());
        Print.msg("MS: " + output);
        return output;
        }
}
    
    /**
     * Walks only the direct parts of mPart: a text/plain part gets its own text set back as
     * content, a text/html part has its content replaced by a fixed plain-text notice, and any
     * other part is left alone.
     */
    public void parseMultipart(Multipart mPart)
        throws MessagingException, IOException
    {
        for (int i = 0; i < mPart.getCount(); i++) {
            BodyPart bp = mPart.getBodyPart(i);
            if (bp instanceof MimeBodyPart) {
                MimeBodyPart mbp = (MimeBodyPart)bp;
                if (mbp.isMimeType("text/plain") ) {
                    String body = (String)mbp.getContent();
                    mbp.setContent(body, "text/plain");
                } else if ( mbp.isMimeType("text/html") ) {
                    String body = "HTML e-mails aren't processed.";
                    mbp.setContent(body, "text/plain");
                }
            }
        }
    }
    
    /**
     * Finds a readable body by recursion: a text part returns its content, multipart/alternative
     * prefers HTML over plain text, any other multipart returns the first part that yields text,
     * and anything else gives null.
     */
    public static String getEmailText(Part p) 
            throws MessagingException, IOException
    {
      boolean textIsHtml = false;

      if ( p.isMimeType("text/*") ) {
         String s = (String)p.getContent();
         textIsHtml = p.isMimeType("text/html");
         return s;
      } 

      if ( p.isMimeType("multipart/alternative") ) {
         Multipart mp = (Multipart)p.getContent();
         String text = null;
         for (int i = 0; i < mp.getCount(); i++) {
            Part bp = mp.getBodyPart(i);
            // Inside multipart/alternative, the first text/plain part is only remembered and HTML
            // returns at once, so parts [plain, html] give the HTML text while [plain] alone gives
            // the plain text.
            if ( bp.isMimeType("text/plain") ) {
               if (text == null)
                  text = getEmailText(bp); continue;
            } else if ( bp.isMimeType("text/html") ) {
               String s = getEmailText(bp);
               if (s != null)
                  return s;
            } else {
               return getEmailText(bp);
            }
         }
         return text; 
      } 
      
      // Covers mixed, related and other multipart types; parts are tried in order, so with [text,
      // attachment] the text part's content is returned.
      if ( p.isMimeType("multipart/*") ) {
         Multipart mp = (Multipart)p.getContent();
         for (int i = 0; i < mp.getCount(); i++) {
            String s = getEmailText(mp.getBodyPart(i));
            if (s != null)
               return s; 
         } 
      }
      return null;
   }
    
    /**
     * Removes a leading "From -" line and every "Content-Type:" header line. Without MULTILINE the
     * ^ anchor matches only at the very start, so only a first line can be removed. For example,
     * "From - x\nSubject: a\nContent-Type: text/plain\nbody" becomes "Subject: a\nbody".
     */
    public static String stripLines(String msg) {
        String pattern = "^From -.*\n";
        String msg1 = msg.replaceAll(pattern, "");
        // The pattern takes the newline before the header plus the rest of its line, since . stops
        // at a line end, so the next line joins the previous one without a blank gap.
        pattern = "\nContent-Type:.*";
        String msg2 = msg1.replaceAll(pattern,"");
        return msg2;
    }

    /**
     * The InternetAddress constructor parses the text and validate applies stricter checks; a
     * rejection by either raises AddressException, which gives false.
     */
    public static boolean checkEmailAddr(String email) {
        boolean isValid = false;
            try {
                InternetAddress ia = new InternetAddress(email);
                ia.validate();
                isValid = true;
            } catch (AddressException ex) {
                Print.msg("Address isn't valid");
            } 
        return isValid;
    }
    
    // Writes block of text to the CIN file
    public static void writeFile(String block) {
        
       // Overwrites cin with block, the Base64 text received from the server, so decodeAndUnzip
       // can read it next; an I/O error only prints a message.
       init();
        try {
        File file = new File(cin);
 
    	if (!file.exists()) {
    		file.createNewFile();
    	}
        // FileWriter without the append flag truncates the file, so a previous block is replaced
        // rather than extended; text is written in the default charset.
        FileWriter fw = new FileWriter(file.getAbsoluteFile());
        try (BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(block);
            bw.flush();
            bw.close();
            fw.close();
            }           
        } catch (IOException e) {
            System.out.println("Error when trying to open the tmpfile."); }
    }
                    
    
    // Writes block of text to the temp file
    public static void writeToTempFile(String block) {
        // Overwrites the temp text file, the one moveToInbox opens as an mbox folder, with block.
        init();
        try {
            File file = tmpfile;
            if (!file.exists()) {
                file.createNewFile();
            }
        Print.msg("Saving message to file " + tmpfile);
        FileWriter fw = new FileWriter(file.getAbsoluteFile());
        try (BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(block);
            bw.flush();
            bw.close();
            fw.close();
        }// try-with-resources
        
        } catch(IOException e) {
            System.out.println("Error when trying to open the tmpfile."); }  
    }
    
//=========================================================================
// Email related functions
//==========================================================================   
    public static void writeToOutbox(Email email) {
        // Builds a single-part plain-text MimeMessage from the Email fields and appends it to the
        // Outbox. Each stage logs its own exception, and the next stage still runs.
        init();
        msg = new MimeMessage(session);
        try {
            store = session.getStore(new URLName(outURL));
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            store.connect();
            outbox = store.getDefaultFolder().getFolder(outFileName);
            outbox.open(Folder.READ_WRITE);
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
                msg.setSubject(email.getSubject());
                // setText gives a single text/plain body; this method ignores attachments, which
                // only writeToMailbox handles.
                msg.setText(email.getBody());
                msg.setFrom(new InternetAddress(email.getFrom())); 
                for (Address T : email.getTo()) {
                    msg.addRecipient(Message.RecipientType.TO, T);
                }
                for (Address C : email.getCC()) {
                    msg.addRecipient(Message.RecipientType.CC, C);
                }
                msg.setSentDate(email.getDate());
            } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Slot 0 of the shared msgs array carries the message because appendMessages takes an
        // array.
        msgs[0] = msg;
        try {
            outbox.appendMessages(msgs);
            // expunge and close(true) remove only messages flagged deleted; the new message is not
            // flagged, so it stays in the box.
            outbox.expunge();
            outbox.close(true);
            store.close();
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

        
    /**
     * Appends an existing message unchanged to any box named through getBoxName; haveMsg uses it
     * to move a found message into the Inbox.
     */
    public static void writeToBox(String box, MimeMessage email) {
        init();
        String filename = getBoxName(box);

        try {         
            store = session.getStore(new URLName(mailURL));
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            store.connect();
            mailbox = store.getDefaultFolder().getFolder(filename);
            mailbox.open(Folder.READ_WRITE);
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }

        msgs[0] = email;
        
        try {
            mailbox.appendMessages(msgs);
            mailbox.expunge();
            mailbox.close(true);
            store.close();
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
        
    /**
     * Works like writeToOutbox but for any named box, and it turns the Email's attachments into a
     * multipart message.
     */
    public static void writeToMailbox(Email email, String box) {
        init();
        String filename = getBoxName(box);
        msg = new MimeMessage(session);
        try {         
            store = session.getStore(new URLName(mailURL));
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            store.connect();
            mailbox = store.getDefaultFolder().getFolder(filename);
            mailbox.open(Folder.READ_WRITE);
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        Print.msg("Building");
        try {
                msg.setSubject(email.getSubject()); 
                msg.setSentDate(email.getDate());

                ArrayList<File> files = email.getAttachments();
                Print.msg("Length: " + files.size());
                // No attachments gives a single text/plain body. Otherwise part one holds the body
                // text and each File follows as its own part named after the file, so two
                // attachments give three parts.
                if (files.isEmpty()) {
                    msg.setText(email.getBody());
                } else {
                    // Info about first part
                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setText(email.getBody());

                    // create multipart    
                    Multipart multipart = new MimeMultipart();
                    multipart.addBodyPart(messageBodyPart);
                    Print.msg("files length: " + files.size());
                    for (File f : files) {
                        Print.msg("Adding attachement: " + f.getName());
                        messageBodyPart = new MimeBodyPart();
                        // FileDataSource reads the file when the message is written out, so the
                        // file must still exist when the append below runs.
                        DataSource source = new FileDataSource(f);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(f.getName());
                        multipart.addBodyPart(messageBodyPart);
                    }

                    msg.setContent(multipart);
                }
                msg.setFrom(new InternetAddress(email.getFrom())); 
                for (Address T : email.getTo()) {
                    msg.addRecipient(Message.RecipientType.TO, T);
                }
                for (Address C : email.getCC()) {
                    msg.addRecipient(Message.RecipientType.CC, C);
                }
            } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }

        msgs[0] = msg;
        
        try {
            mailbox.appendMessages(msgs);
            mailbox.expunge();
            mailbox.close(true);
            store.close();
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    //************************************************************************
    // Read from Inbox
    //************************************************************************
        public static MimeMessage readFromInbox(String msgNum) {
        // Returns Inbox message msgNum, counting from 1, or null when the number is outside 1 to
        // total. With 3 messages, "4" or "0" prints "No message" and yields null. A non-numeric
        // msgNum throws NumberFormatException from this first parse.
        init();
                int num = Integer.parseInt(msgNum);
                try {
                    store = session.getStore(new URLName(inURL));
                    try {
                        store.connect();
                        inbox = store.getDefaultFolder().getFolder(inFileName);  
                        inbox.open(Folder.READ_WRITE);
                        int total = inbox.getMessageCount(); 
                        if ((total >= num) && (num > 0)) {
                            try {
                                msg = (MimeMessage) inbox.getMessage(Integer.parseInt(msgNum));
                                System.out.println(msg.getSubject());
                            } catch (NumberFormatException | MessagingException ex) {
                                System.out.print("Message Not found in inbox.");
                            }
                        } else {
                            System.out.println("No message");
                            msg = null;
                        }
                        inbox.close(true);
                        store.close();     
                    } catch (MessagingException ex) {
                        Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
                    }
               } catch (NoSuchProviderException ex) {
                    Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
                }
            return msg;
        }
    //=========================================================================
    // Delete Message
    //=========================================================================
        
    public static void deleteOutboxMsg(int i) throws MessagingException {
        // Flags Outbox message i deleted and expunges, so the mbox file is rewritten without it
        // and later messages move down one number.
        init();
        try {
            store = session.getStore(new URLName(outURL));
            store.connect();
            outbox = store.getDefaultFolder().getFolder(outFileName);  
            outbox.open(Folder.READ_WRITE);
            msg = (MimeMessage) outbox.getMessage(i);
            msg.setFlag(Flag.DELETED, true);
            outbox.expunge();
            outbox.close(true);
            store.close();
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * Does the same as deleteOutboxMsg for any box, but messaging failures are printed and logged
     * instead of thrown; main calls it with 1 and "Outbox".
     */
    public static void deleteMsg(int i, String box) {
        init();
        String filename = getBoxName(box);
        Print.msg("Attempting to delete mailbox: " + filename);
        try {
            store = session.getStore(new URLName(mailURL));
            store.connect();
            mailbox = store.getDefaultFolder().getFolder(filename);  
            mailbox.open(Folder.READ_WRITE);
            Message msg = mailbox.getMessage(i);
            msg.setFlag(Flag.DELETED, true);
            mailbox.expunge();
            mailbox.close(true);
            store.close();
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MessagingException ex) {
            Print.msg("Can't delete from mailbox: " + filename);
            Print.msg("MailURL: " + mailURL);
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }    
    }
    
    /**
     * Numbers in list refer to the box before any deletion. All are flagged first and expunged
     * once, because expunging after each one would renumber the rest; with list [2, 4] in a box of
     * 5, messages 1, 3 and 5 remain.
     */
    public static void deleteMultiMsgs(ArrayList<Integer> list, String box) throws MessagingException {
        init();
        String filename = getBoxName(box);
        try {
            store = session.getStore(new URLName(mailURL));
            store.connect();
            mailbox = store.getDefaultFolder().getFolder(filename);  
            mailbox.open(Folder.READ_WRITE);
            for (int i : list) {
                msg = (MimeMessage) mailbox.getMessage(i);
                msg.setFlag(Flag.DELETED, true);
            }
            mailbox.expunge();
            mailbox.close(true);
            store.close();   
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * Empties a box by flagging every message from 1 to the count and expunging once; for an empty
     * box the loop does not run.
     */
    public static void deleteAllMsg(String box) throws MessagingException {
        init();
        String filename = getBoxName(box);
        try {
            store = session.getStore(new URLName(mailURL));
            store.connect();
            mailbox = store.getDefaultFolder().getFolder(filename);  
            mailbox.open(Folder.READ_WRITE);
            int c = mailbox.getMessageCount(); 
            for (int i = 1; i <= c; i++) {
                msg = (MimeMessage) mailbox.getMessage(i);
                msg.setFlag(Flag.DELETED, true);
            }
            mailbox.expunge();
            mailbox.close(true);
            store.close();   
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    //===================================================================
    // Move  Message
    //===================================================================
    public static void moveBoxes(ArrayList<Integer> list, String from, String to) {
        // Moves the listed messages, numbered as in the source box, to the destination box. Each
        // is fetched and flagged deleted, the collected array is appended to the destination in
        // list order, and only then is the source closed with expunge.
        init();
        final String fromFileName = getBoxName(from);
        final String toFileName = getBoxName(to);
        Print.msg("Moving: " + fromFileName + " to " + toFileName);
        try {
            store = session.getStore(new URLName(mailURL));
            try {
                store.connect();
                inbox = store.getDefaultFolder().getFolder(fromFileName);  
                inbox.open(Folder.READ_WRITE);
                Message m[] = new Message[list.size()];
                int i = 0;
                for (int s : list) {
                    msg = (MimeMessage) inbox.getMessage(s);
                    m[i++] = msg;
                    msg.setFlag(Flag.DELETED, true);
                }
                        
                outbox = store.getDefaultFolder().getFolder(toFileName);  
                outbox.open(Folder.READ_WRITE);
                outbox.appendMessages(m);
                outbox.close(true);
                // close(true) expunges the flagged messages from the source file once their
                // copies are written.
                inbox.close(true);
                
                store.close();
            } catch (MessagingException ex) {
                Print.msg("Error handling mailbox: " + ex);
                Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }   
    }
    
    //============================================================================
    // Header functions
    //============================================================================
    
    public static void appendToHeader(String hinfo) {
        // Appends hinfo to the headers file as given, so it must end with its own line break for
        // the readers below to see it as a separate record.
        init();
        FileWriter fw;
        try {
            fw = new FileWriter(headersBoxFile.getAbsoluteFile(), true);
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(hinfo);
                bw.flush();
            }
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    
    public static void clearHeader() {
       // Opening the file without append truncates it, so every header record is removed.
       init(); 
       FileWriter fw;
        try {
            fw = new FileWriter(headersBoxFile.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write("");
                bw.flush();
            }
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static String getHeaderInfo(int index) {
        // Returns the first header line whose first '~' field equals index, so 3 matches "3~..."
        // but not "13~...". No match or an I/O error gives the empty string.
        init();
        final String i = "" + index;
        String line;
        String[] splits;
        try (BufferedReader br = new BufferedReader(new FileReader(headersBoxFile.getAbsoluteFile()))) {
            while ((line = br.readLine()) != null) {
                splits = line.split("~");
                    if (splits[0].equals(i)) {
                        return line;
                    }
                }
        return "";
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }    
    
    public static int getHeaderDownloadSize(String QTC) {
        // Sums field 4, the size, of the records named in QTC, a comma list in which spaces around
        // commas are ignored; "2, 5" with sizes 1200 and 800 totals 2000.
        int total = 0;
        final List<String> items = Arrays.asList(QTC.split("\\s*,\\s*"));
        for (String index : items) {
            // An unknown index makes getHeaderInfo return "", whose split has one element, so
            // reading field 4 throws ArrayIndexOutOfBoundsException; an empty QTC fails earlier in
            // parseInt.
            String line = getHeaderInfo(Integer.parseInt(index));
            String[] splits = line.split("~");
            int size = Integer.parseInt(splits[4]);
            total = total + size;
            Print.msg("Total Size of download: " + total);
        }
        return total;
    }
    
    public static int countHeaders() {
        // Counts the lines in the headers file, blank ones included; a missing file gives 0.
        init();
        FileReader fr;
        BufferedReader br;
        String line;
        int count = 0;
        try {
            fr = new FileReader(headersBoxFile.getAbsoluteFile());
            br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                count++;
                }
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        return count;
    }
    
    public static boolean updateHeader(int index, String mark) {
        // Rewrites the whole headers file and changes the mark, field 6, of the record whose first
        // field equals index; returns false only when a "G" mark is refused for size.
        init();
        final String i = "" + index;
        String block = "";
        System.out.println("Get header Index " + index);
        
        FileReader fr;
        BufferedReader br;
        FileWriter fw;
        String line;
        String[] splits;
        boolean flag = true;
        
        try {
            fr = new FileReader(headersBoxFile.getAbsoluteFile());
            br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
               splits = line.split("~");
               if (splits[0].equals(i)) {
                   line = "";
                   // Rebuilding from fields 0 to 5 drops the old mark, so "3~a~b~c~1200~id~-" with
                   // mark "N" becomes "3~a~b~c~1200~id~N". A matching record with fewer than six
                   // fields throws ArrayIndexOutOfBoundsException.
                   for (int j = 0; j<6; j++) {
                       line = line + splits[j] + "~";
                   }
                   // Mark "G" is checked against ClientConfig maxsize: size 1200 with a maxsize of
                   // 5000 gets "G", while size 9000 gets "-" and the method returns false.
                   if (mark.equals("G")) {
                       int size = Integer.parseInt(splits[4]);
                       int threshold = Integer.parseInt(ClientConfig.get("maxsize"));
                       if (size <= threshold) {
                           line = line + mark;
                       } else {
                           line = line + "-";
                           Print.msg("Attempting to download message larger than threshold. Index: " + index + " Size: " + splits[4]);
                           flag = false;
                       }
                   } else {
                       line = line + mark;
                   }                    
               }
               // Lines are joined with \r\n whatever the file used before, and non-matching lines
               // pass through unchanged.
               block += line + "\r\n";
           }
           fr.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try {
            // The rewrite runs once the read step is over, whatever its outcome, and writes
            // whatever block holds.
            fw = new FileWriter(headersBoxFile.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(block);
                bw.flush();
            }
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
           
        return flag;
    }
    
    
    public static void resetHeader(String QTC) {
        // Sets the mark of every record listed in QTC to "-", using the same six-field rebuild as
        // updateHeader, and writes all lines back.
        init();
        String block = "";
        String mark = "-";
        final List<String> items = Arrays.asList(QTC.split("\\s*,\\s*"));
        FileReader fr;
        BufferedReader br;
        FileWriter fw;
        String line;
        String[] splits;

        try {
            fr = new FileReader(headersBoxFile.getAbsoluteFile());
            br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                splits = line.split("~");
                for (String i: items) {                    
                    if (splits[0].equals(i)) {
                        line = "";
                        Print.msg("Clearing Header - Found match for " + i);
                        for (int j = 0; j<6; j++) {
                            line = line + splits[j] + "~";
                        }
                        line = line + mark;
                    }
                }
               block += line + "\r\n";
           }
           fr.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        System.out.println(block);
        try {
            fw = new FileWriter(headersBoxFile.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(block);
                bw.flush();
            }
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void deleteHeader(String list) {
        // Removes the records whose first field is in the comma list and writes the rest back. The
        // remaining records keep their numbers until reindexHeader renumbers them.
        init();
        final File headerFile = headersBoxFile.getAbsoluteFile();      
        final StringBuilder block = new StringBuilder();
        FileReader fr;
        BufferedReader br;
        FileWriter fw;
        String line;
        String[] splits;
        boolean found;
        
        final List<String> indexList = Arrays.asList(list.split("\\s*,\\s*"));

        try {
            fr = new FileReader(headerFile);
            br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                splits = line.split("~");
                found = false;
                for (String item : indexList) {
                    if (splits[0].equals(item)) {
                        found = true;
                    }
                }
                if (!found) {
                   block.append(line);   
                   block.append("\r\n");
                }
            }
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try {
            fw = new FileWriter(headerFile);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(block.toString());
            bw.flush();
            bw.close();
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static String getMarkedHeaderNums(String type) {
        // Collects the first field of every record whose field 6 equals type into a comma list,
        // the form resetHeader, deleteHeader and getHeaderDownloadSize accept. Records 1 and 3
        // marked "G" give "1,3", and no match gives "". A record with fewer than seven fields
        // throws ArrayIndexOutOfBoundsException.
        init();
        String block = "";
        Print.msg("Get numbers for type " + type);
        FileReader fr;
        BufferedReader br;
        String line;
        String[] splits;
        try {
            fr = new FileReader(headersBoxFile.getAbsoluteFile());
            br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                splits = line.split("~");
                if (splits[6].equals(type)) {   
                    block = block + splits[0] + ",";
                } 
            }
           fr.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (block.length() > 0) {
            // Drops the trailing comma added after the last number.
            block = block.substring(0, block.length() - 1);  
            Print.msg(block);
        } 
        return block;
    }
    
    public static String getHeaderMsgID(String index) {
        // Returns field 5, the message ID, of the record whose first field equals index, or ""
        // when none matches or the file can't be read.
        init();
        Print.msg("Get msgID for: " + index);
        FileReader fr;
        BufferedReader br;
        String line;
        String[] splits;
        try {
            fr = new FileReader(headersBoxFile.getAbsoluteFile());
            br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                splits = line.split("~");
                if (splits[0].equals(index)) {
                    Print.msg("MSG ID: " + splits[5]);
                    return splits[5];
                }
            }
            fr.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        Print.msg("Unable to find message or parse out message ID.");
        return "";
    }
    
    public static void reindexHeader() {
        // Renumbers records in file order by replacing each line's leading digits with a counter
        // from 1, so "4~..." and "7~..." become "1~..." and "2~...". A line without leading digits
        // stays the same but still uses up a number.
        init();
        final File headerFile = headersBoxFile.getAbsoluteFile();      
        String block = "";
        FileReader fr;
        BufferedReader br;
        String line;
        int counter = 1;
        FileWriter fw;

        try {
            fr = new FileReader(headerFile);
            br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
               block = block + line.replaceFirst("^[0-9]+", String.valueOf(counter++)) + "\r\n";
            }
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try {
            fw = new FileWriter(headerFile);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(block);
            bw.flush();
            bw.close();
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
           
    }    
    //==============================================================================
    // Message Functions
    //==============================================================================
    public static boolean haveMsg(String box, String msgID) {
        // Searches a box for a message whose Message-ID equals msgID and returns true when found;
        // a match found outside the Inbox is moved there.
        init();
        final String filename = getBoxName(box);
        try {
            store = session.getStore(new URLName(mailURL));
            store.connect();
            mailbox = store.getDefaultFolder().getFolder(filename);  
            mailbox.open(Folder.READ_WRITE);
            int c = mailbox.getMessageCount(); 
            for (int i = 1; i <= c; i++) {
                msg = (MimeMessage) mailbox.getMessage(i);       
                    Print.msg("Need: " + msgID + " found: " + msg.getMessageID() + " box: " + box);
                    if (msgID.equals(msg.getMessageID())) {
                        Print.msg("Message ID's matched.");
                        // Compares the configured file name with the literal "Inbox", so the move
                        // is skipped only when inFileName is exactly that string.
                        if (!filename.equals("Inbox")) {
                            Print.msg("Message is in Inbox");
                            // move to Inbox
                            msg.setFlag(Flag.DELETED, true);
                            mailbox.expunge();
                            mailbox.close(true);
                            store.close();
                            msg.setFlag(Flag.DELETED, false); 
                            writeToBox("Inbox", msg);                       
                        } else {
                            mailbox.close(true);
                            store.close();
                        }
                        return true;
                    }
                }
            mailbox.close(true);
            store.close();
            return false;
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after a logged exception, so a failure returns the same false as a message
        // that is not found.
        return false;
    }
    
}// end-class
