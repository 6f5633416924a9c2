/*
 * Stores email in local mbox files through the JavaMail mstor provider, and turns messages into
 * gzip-compressed, Base64-encoded text blocks and back. Every public entry point calls init first.
 * init reloads paths and names from ClientConfig, rebuilds the Session and creates any box file
 * that is absent, so no separate setup call is needed. Incoming data goes writeFile, then
 * decodeAndUnzip, then moveToInbox: the block is saved as .b64, decoded to .gz, gunzipped to .txt,
 * and that file is opened as a folder whose messages are appended to the Inbox. Outgoing mail goes
 * through prepMessage and zipAndEncode. Box operations map a logical name through getBoxName and
 * share the static store, folder and msg fields, while a separate Headers text file holds one
 * "~"-separated record per line keyed by its first field.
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
import javax.mail.Flags;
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
 * All state is static and shared by every method, so each call overwrites the same store, folder
 * and msg fields left by the previous one.
 */
public class Mbox {

    /**
     * Filled in by init; the same Properties object is reused, so repeated init calls simply set
     * the same keys again.
     */
    static Properties properties = new Properties();
    static Session session;
    static Store store;
    /**
     * Reassigned by whichever method opens a folder; moveBoxes and moveToInbox reuse inbox and
     * outbox for any source and destination box.
     */
    static Folder inbox, outbox, mailbox;
    static MimeMessage msg;
    /**
     * One-slot array reused by writeToOutbox and writeToMailbox to hand their single new message
     * to appendMessages.
     */
    static Message[] msgs = new Message[1];

    private Mbox() {
        // Thrown even when the constructor is reached through reflection, so the class is used
        // only through its static members.
        throw new AssertionError();
    }

    /**
     * Defaults only: init replaces each of these with the ClientConfig value before any path is
     * built.
     */
    private static String homePath = "/home/user";
    private static String mailPrefix = "/commander/mail";
    private static String tmpPrefix = "/commander/tmp";
    private static String inFileName = "Inbox";   // Mbox inbox
    private static String outFileName = "Outbox";  // Mbox outbox
    private static String trashFileName = "Trash";  // Mbox trashbox
    private static String saveFileName = "Saved";  // Mbox savebox
    private static String draftFileName = "Draft";  // Mbox draftbox
    private static String headersFileName = "Headers";  // Headers extended information

    // for sending to client and reading from client
    private static String fromServerFile = "FromServer";
    private static String toServerFile = "ToServer";

    /**
     * Both call signs go into the >FM header built by prepMessage, client first and then server.
     */
    private static String serverCall = "NNN0GPD";
    private static String clientCall = "NNN0EMG";
  
    private static String tmpBase;
    private static String cin;
    private static String cout;
    private static String tmp;

    private static File tmpfile;
    private static File inBoxFile;
    private static File outBoxFile;
    private static File deleteBoxFile;
    private static File saveBoxFile;
    private static File draftBoxFile;
    private static File headersBoxFile;
  
    /**
     * mstor: URLs naming the directories that hold the mbox files; all are set by init.
     */
    private static String tmpURL;
    private static String inURL;
    private static String outURL;
    private static String mailURL;
    private static GZIPOutputStream gzout;

    /**
     * Prints the paths init resolves and the Inbox and Outbox counts, then deletes the first
     * Outbox message.
     */
    public static void main(String args[]) throws MessagingException, IOException {
        init();
        System.out.println("cin = " + cin);
        System.out.println("cout = " + cout);
        System.out.println("tmpfile = " + tmpfile);
        System.out.println("inBox = "  + inBoxFile + " Count: " + countMailBox("Inbox"));
        System.out.println("outBox = " + outBoxFile + " Count: " + countMailBox("Outbox"));
        System.out.println("deleteBox = " + deleteBoxFile);
        System.out.println("draftBox = " + draftBoxFile);
        System.out.println("saveBox = " + saveBoxFile);
        System.out.println("headersBox = " + headersBoxFile);
	deleteMsg(1, "Outbox");
    }

    /**
     * Moves source to dest, replacing any existing dest. File.renameTo can fail, for example
     * across file systems, so the fallback copies the bytes and then deletes the source. The
     * result is true only if the rename or that final delete succeeded.
     */
    private static boolean renameTo(File source, File dest) {
	System.out.println("Rename [" + source + "] to [" + dest + "]");
	boolean success = false;
	// The target is removed first because renameTo's behaviour with an existing target differs
	// between platforms.
	if (dest.exists()) {
	    dest.delete();	    
	}
	success = source.renameTo(dest); 
	if (!success) {
		Print.msg("Using different method");
		try {
		    InputStream in = new FileInputStream(source);
		    OutputStream out = new FileOutputStream(dest);
		    byte[] buffer = new byte[1024];
		    int length;
		    // copy the file content in bytes
		    while ((length = in.read(buffer)) >= 0) {
			out.write(buffer, 0, length);
		    }
		    in.close();
		    out.close();
		    success = source.delete();
		} catch (IOException ioe) {
		    System.out.println("Failed to rename [" + source + "] to [" + dest + "]" + ioe);
		}
	}
	return success;
    }

    /**
     * Runs at the start of nearly every public method, so the paths, the Session and the box files
     * are always rebuilt from the current configuration.
     */
    private static void init() {
        // Selects the mstor provider, which keeps folders as local mbox files; the keys that
        // follow set its metadata, cache and buffer options.
        properties.setProperty("mail.store.protocol", "mstor");
        properties.setProperty("mstor.mbox.metadataStrategy", "none");
        properties.setProperty("mstor.mbox.cacheBuffers", "disabled");
        properties.setProperty("mstor.cache.disabled", "true");
        properties.setProperty("mstor.mbox.bufferStrategy", "mapped");
        properties.setProperty("mstor.metadata", "disabled");
        // A new Session is built on each call rather than the shared default one, so the
        // properties above always apply.
        session = Session.getInstance(properties);

	// Configuration is reread on every call, so a changed ClientConfig value shows up on the next
	// public call.
	homePath = ClientConfig.get("HomePath");
	mailPrefix = ClientConfig.get("MailPrefix");
	tmpPrefix = ClientConfig.get("TmpPrefix");
	inFileName = ClientConfig.get("inFileName");
	outFileName = ClientConfig.get("outFileName");
	trashFileName = ClientConfig.get("trashFileName");
	saveFileName = ClientConfig.get("saveFileName");
	draftFileName = ClientConfig.get("draftFileName");
	headersFileName = ClientConfig.get("headersFileName");
	fromServerFile = ClientConfig.get("fromServerFile");
	toServerFile = ClientConfig.get("toServerFile");
	serverCall = ClientConfig.get("serverCall");
	clientCall = ClientConfig.get("clientCall");
  
	// Paths are joined by plain concatenation, so separators must be part of the configured
	// values. For example, /home/user, /commander/tmp/ and FromServer give
	// /home/user/commander/tmp/FromServer.b64. The three names differ only by extension and hold
	// the stages of an incoming block: Base64 text, gzip data and decoded text.
	tmpBase = homePath + tmpPrefix;
	cin = homePath + tmpPrefix + fromServerFile + ".b64";
	cout = homePath + tmpPrefix + fromServerFile + ".gz";
	tmp = homePath + tmpPrefix + fromServerFile + ".txt";
	
	// Created empty when absent so later readers find a file; a failure is only printed and
	// logged, and init carries on.
	tmpfile = new File(tmp);
	if (!tmpfile.exists()) {
	    try {
		tmpfile.createNewFile();
	    } catch (IOException ex) {
		System.out.println(tmpfile + " can't be created.");
		Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
	    }
	}

	// Each box is one file directly under the mail directory, created empty when it does not exist
	// yet.
	inBoxFile = new File(homePath + mailPrefix + inFileName);
	if (!inBoxFile.exists()) {
	    try {
		inBoxFile.createNewFile();
	    } catch (IOException ex) {
		System.out.println(inBoxFile + " can't be created.");
		Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
	    }

	}

	outBoxFile = new File(homePath + mailPrefix + outFileName);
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
	// tmpURL names the temp directory, so moveToInbox can open the decoded .txt file there as a
	// folder; inURL, outURL and mailURL all name the same mail directory.
	tmpURL = "mstor:" + homePath + tmpPrefix;
	inURL = "mstor:" + homePath + mailPrefix;
	outURL = inURL;
	mailURL = "mstor:" + homePath + mailPrefix;
    }

    /**
     * Reads every message of the decoded temp file, treated as a folder, and appends them all to
     * the Inbox. The temp folder and store are closed before the Inbox store is opened, and the
     * array carries the Message objects across.
     */
    public static void moveToInbox() throws MessagingException {
        init();
        store = session.getStore(new URLName(tmpURL));
        store.connect();
        inbox = store.getDefaultFolder().getFolder(fromServerFile + ".txt");
        inbox.open(Folder.READ_WRITE);
        int count = inbox.getMessageCount();
        Message[] m = new Message[count];
        System.out.println("Count: " + count);
        for (int i = 1; i <= count; i++) {  // Start with one based
            int slot = i - 1; // Zero based
            m[slot] = inbox.getMessage(i);
        }
        // No message is flagged deleted, so closing with expunge leaves the temp file's messages
        // in place.
        inbox.close(true);
        store.close();

        store = session.getStore(new URLName(inURL));
        store.connect();
        inbox = store.getDefaultFolder().getFolder(inFileName);
        inbox.open(Folder.READ_WRITE);
        inbox.appendMessages(m);
        inbox.close(true);
        store.close();

    }

    /**
     * Opens the Outbox only to read its message count; close(true) expunges, which removes nothing
     * here because nothing was flagged.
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
     * Same as countOutbox but for the Inbox; countMailBox does the same for any logical box name.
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
     * box takes the logical names accepted by getBoxName, such as Saved or Trash; any other name
     * gives an empty file name.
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
     * Fetches message i, counted from 1 as JavaMail numbers them, and also stores it in the shared
     * msg field. An i of 0 or below is rejected at once with a MessagingException, while an i
     * above the count makes getMessage throw.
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
        msg = (MimeMessage) mailbox.getMessage(i);
        mailbox.close(true);
        store.close();
        return msg;
    }

    /**
     * Returns every message of the named box, ordered by message number; an empty box gives an
     * empty array.
     */
    public static javax.mail.Message[] getAllMsgs(String box) throws MessagingException {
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
        javax.mail.Message[] messages = mailbox.getMessages();
        mailbox.close(true);
        store.close();
        return messages;
    }

    /**
     * Maps a logical box name to its configured file name. "Drafts" (plural) maps to
     * draftFileName, and "Temp" returns the full temp file path rather than a bare name. Any other
     * string, "Draft" included, returns an empty string.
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
            case "Temp":
		filename = tmp;
		break;
            default:
		return "";
        }
	return filename;
    }

    /**
     * Second step of receiving: decodes cin into cout, then gunzips cout. Unzip swaps .gz for
     * .txt, so the output lands on the temp file that moveToInbox reads. An exception from either
     * step is reported as false.
     */
    public static boolean decodeAndUnzip() {
        init();
        try {
            String cmid = "";
            MyBase64.decodeFileToFile(cin, cout);
            cmid = Mbox.Unzip(cout);
            return true;
        } catch (Exception e) {
            System.out.println("Decoding error!");
            return false;
        }
    }

    /**
     * Writes the decompressed data beside the input, naming it by replacing every ".gz" in the
     * path with ".txt", so /t/FromServer.gz becomes /t/FromServer.txt. An existing file there is
     * overwritten. Returns the output path.
     */
    public static String Unzip(final String inFilePath) throws Exception {
        String outFilePath = inFilePath.replace(".gz", ".txt");
        // Both streams are closed however the copy ends, corrupt data included.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(inFilePath));
                OutputStream out = new FileOutputStream(outFilePath)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = gzipInputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        // The input is deleted only after both streams are closed, so the output is complete
        // first.
        new File(inFilePath).delete();
        return outFilePath;
    }

    public static String prepSMTP() {
        byte[] buffer = new byte[65535];
        StringBuilder sb = new StringBuilder();
        String m = "";
        try {
            // create FileInputStream object
            FileInputStream in = new FileInputStream(cout);

            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, bytesRead));
            }
            m = sb.toString();
            // close streams
            in.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        return m;

    }

    /**
     * Streams infile through MyBase64.InputStream into outfile in 64 KB chunks. Returns true only
     * when the whole input was read without an IOException. Both streams are closed in finally
     * whatever the outcome, and close errors are ignored.
     */
    public static boolean decodeFileToFile(String infile, String outfile) {
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new MyBase64.InputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(infile)), 0);
            out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outfile));
            byte[] buffer = new byte[65536];
            int read = -1;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            success = true;
        } catch (java.io.IOException exc) {
            // decoding failed, success stays false
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException exc) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException exc) {
            }
        }
        return success;
    }
    /**
     * Outgoing counterpart of decodeAndUnzip: writes m to ToServer.txt, gzips it into ToServer.gz,
     * Base64-encodes that into ToServer.b64 and returns the encoded file's text. Each call
     * overwrites all three files. m becomes bytes through the platform default charset.
     */
    public static String zipAndEncode(String m) throws IOException {
        init();
        byte[] buffer = m.getBytes();
        File outgoingQtxt = new File(tmpBase + toServerFile + ".txt");
        File outgoingQgz  = new File(tmpBase + toServerFile + ".gz");
        File outgoingQ    = new File(tmpBase + toServerFile + ".b64");
        try (FileOutputStream txtout = new FileOutputStream(outgoingQtxt)) {
	    IOUtils.write(buffer, txtout);
	}
	// buffer, sized to m's byte length, is reused as the copy buffer, so the gzip copy runs in
	// chunks of that size.
	FileInputStream in = new FileInputStream(outgoingQtxt);
	FileOutputStream fs = new FileOutputStream(outgoingQgz);
	GZIPOutputStream gzout = new GZIPOutputStream(fs);
	int bytesRead;
	while ((bytesRead = in.read(buffer)) != -1) {
	    gzout.write(buffer, 0, bytesRead);
	}
	in.close();
	// Closing the GZIPOutputStream writes the gzip trailer and closes fs, so the .gz file is
	// complete before it is encoded.
	gzout.close();
	MyBase64.encodeFileToFile(outgoingQgz.toString(), outgoingQ.toString());
	String block = FileUtils.readFileToString(outgoingQ);
	return block;
    }

    /**
     * Builds one outgoing block. A plain envelope of From, To and Subject lines, a blank line, the
     * body and two lines each holding a single dot is compressed and encoded by zipAndEncode. That
     * text then gets a >FM header in front and -end- after it. The body is
     * getContent().toString(), which is the message text when the content is a String.
     */
    public static String prepMessage(Message m) throws MessagingException, IOException {
        String mailBlock;
        init();
        String header, codedMail, from, rcpt, body, subject;
        subject = m.getSubject();
        // InternetAddress.toString joins the addresses with commas; getAllRecipients covers TO, CC
        // and BCC together.
        from = InternetAddress.toString(m.getFrom());
        rcpt = InternetAddress.toString(m.getAllRecipients());
        body = m.getContent().toString();
        String mail = "\n~SEND\n";
        mail += "From: " + from + "\n";
        mail += "To: " + rcpt + "\n";
        mail += "Subject: " + subject + "\n\n";
        mail += body;
        mail += ".\n.\n";
        codedMail = zipAndEncode(mail);
        String filename = "tmp";
        // The last header field is the encoded text's length in characters, so a 120-character
        // block ends the header with :s: :120.
        header = ">FM:" + clientCall + ":" + serverCall + ":" + filename + ":s: :"
                + String.valueOf(codedMail.length()) + "\n";
        mailBlock = (header + codedMail) + "\n-end-\n";

        return mailBlock;
    }

    /**
     * Builds an ID from four dot-separated parts, then the local address: a hash code, a random
     * number from getUniqueId, the current time in milliseconds and a fixed tag. When the session
     * yields no local address, the suffix falls back to user@localhost.
     */
    public static String getUniqueMessageIDValue() {
        session = Session.getInstance(properties);
        InternetAddress addr = InternetAddress.getLocalAddress(session);
        String suffix;

        if (addr != null) {
            suffix = addr.getAddress();
        } else {
            suffix = "user@localhost";
        }

        StringBuilder s = new StringBuilder();
        s.append(s.hashCode()).append('.').
                append(getUniqueId()).append('.').
                append(System.currentTimeMillis()).append('.').
                append("CruiseEmail-001.").
                append(suffix);

        return s.toString();
    }

    /**
     * Returns a value from 0 to 99, drawn from a new Random on each call.
     */
    private static synchronized int getUniqueId() {
        Random rand = new Random();
        int randomNum = rand.nextInt(100);
        return randomNum;
    }

    /**
     * Serializes the whole message, headers and body, in its RFC 822 form into memory, then
     * decodes the bytes with the platform default charset.
     */
    public static String getMsgString(MimeMessage m) throws MessagingException, IOException {
        try( ByteArrayOutputStream s = new ByteArrayOutputStream()) {
	    m.writeTo(s);
	    String output = s.toString(Charset.defaultCharset().name());
        Print.msg("MS: " + output);
	    return output;
	}
    }

    /**
     * Rewrites the text parts of a multipart in place. text/plain parts are set again from their
     * own string content, and each text/html part is replaced by a fixed plain-text notice. Other
     * types, parts that are not MimeBodyPart and nested multiparts are left as they are.
     */
    public void parseMultipart(Multipart mPart) throws MessagingException, IOException {
        for (int i = 0; i < mPart.getCount(); i++) {

            BodyPart bp = mPart.getBodyPart(i);
            if (bp instanceof MimeBodyPart) {
                MimeBodyPart mbp = (MimeBodyPart) bp;

                if (mbp.isMimeType("text/plain")) {
                    String body = (String) mbp.getContent();
                    mbp.setContent(body, "text/plain");

                } else if (mbp.isMimeType("text/html")) {
                    String body = "HTML e-mails aren't processed.";
                    mbp.setContent(body, "text/plain");
                }
            }

        }
    }

    /**
     * Finds the readable text of a part by recursion, returning null when no text part is reached.
     */
    public static String getEmailText(Part p) throws MessagingException, IOException {
        boolean textIsHtml = false;

        // A leaf part of any text subtype is returned as its String content.
        if (p.isMimeType("text/*")) {
            String s = (String) p.getContent();
            textIsHtml = p.isMimeType("text/html");
            return s;
        }

        // Inside multipart/alternative, an html part returns at once and a plain part is kept only
        // if it is the first text seen. Any other part returns its own result straight away. So
        // plain then html gives the html, and plain alone gives the plain.
        if (p.isMimeType("multipart/alternative")) {
            // prefer html text over plain text
            Multipart mp = (Multipart) p.getContent();
            String text = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("text/plain")) {
                    if (text == null) {
                        text = getEmailText(bp);
                    }
                } else if (bp.isMimeType("text/html")) {
                    String s = getEmailText(bp);
                    if (s != null) {
                        return s;
                    }
                } else {
                    return getEmailText(bp);
                }
            }
            return text;
        } else if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String s = getEmailText(mp.getBodyPart(i));
                if (s != null) {
                    return s;
                }
            }
        }

        return null;
    }

    public static String stripLines(String msg) {
        String pattern, msg1, msg2;

	// Strip first line
	pattern = "^From -.*\n";
	msg1 = msg.replaceAll(pattern, "");

	// Strip content-type
	pattern = "\nContent-Type:.*";
	msg2 = msg1.replaceAll(pattern, "");
        return msg2;
    }

    /**
     * Both the constructor and validate throw AddressException on a malformed address, and either
     * case ends in false.
     */
    public static boolean checkEmailAddr(String email) {
        boolean isValid = false;
        try {
            // Create InternetAddress object and validated the supplied
            // address which is this case is an email address.
            InternetAddress ia = new InternetAddress(email);
            ia.validate();
            isValid = true;
        } catch (AddressException ex) {
            Print.msg("Address isn't valid");
        }
        return isValid;
    }

    /**
     * First step of receiving: stores the raw encoded block in cin, replacing any earlier
     * contents, for decodeAndUnzip to read.
     */
    public static void writeFile(String block) {
        init();
        try {
            File file = new File(cin);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(block);
                bw.flush();
                // The extra close calls inside try-with-resources have no effect, because closing
                // an already closed writer does nothing.
                bw.close();
                fw.close();
           }
        } catch (IOException e) {
            System.out.println("Error when trying to open the tmpfile.");    
        }
    }

    /**
     * Overwrites the temp .txt file, the one moveToInbox opens as a folder, with block, and echoes
     * the block through Print first.
     */
    public static void writeToTempFile(String block) {
        init();
        try {
            File file = tmpfile;
            if (!file.exists()) {
                file.createNewFile();
            }
	    Print.msg("Saving message to file " + tmpfile);
	    Print.msg(block);
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(block);
                bw.flush();
                bw.close();
                fw.close();
           }
        } catch (IOException e) {
            System.out.println("Error when trying to open the tmpfile.");    
        }
    }

    /**
     * Builds a plain-text MimeMessage from the Email and appends it to the Outbox. Errors at each
     * stage are logged and the method carries on, so it never throws. To and CC addresses are
     * added one at a time, so an empty list adds none.
     */
    public static void writeToOutbox(Email email) {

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
            msg.setText(email.getBody());
            msg.setFrom(new InternetAddress(email.getFrom()));
            for (Address T: email.getTo()) {
                msg.addRecipient(Message.RecipientType.TO, T);
            }
            for (Address C : email.getCC()) {
                msg.addRecipient(Message.RecipientType.CC, C);
            }
            msg.setSentDate(email.getDate());
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The new message is passed through the shared one-slot array.
        msgs[0] = msg;

        try {
            outbox.appendMessages(msgs);
            // expunge and close(true) remove only messages already flagged deleted; the new
            // message is not flagged.
            outbox.expunge();
            outbox.close(true);
            store.close();
        } catch (MessagingException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Like writeToOutbox but for any box named as in getBoxName, and with attachments. With no
     * files the body is set as plain text. Otherwise a multipart is built with the body as its
     * first part and one part per file after it.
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
	    if (files.isEmpty()) {
		msg.setText(email.getBody());
	    } else {
		// Create the message part 
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		 
		// Fill the message
		messageBodyPart.setText(email.getBody());
		 
		// Create a multipar message
		Multipart multipart = new MimeMultipart();
		 
		// Set text message part
		multipart.addBodyPart(messageBodyPart);
		 
		// Part 2 is attachment
		Print.msg("files length: " + files.size());
		// Each file becomes its own part, read through a FileDataSource and labelled with the
		// file's own name, so attachments keep the list's order.
		for (File f: files) {
		    Print.msg("Adding attachement: " + f.getName());
		    messageBodyPart = new MimeBodyPart();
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
    /**
     * msgNum is parsed before the try, so a non-numeric value throws NumberFormatException to the
     * caller. Numbers outside 1 to the Inbox count set msg to null: with 3 messages, "4" and "0"
     * give null while "3" gives the last one. The result is the shared msg field.
     */
    public static MimeMessage readFromInbox(String msgNum) {
        init();
        int num = Integer.parseInt(msgNum);
        try {
            store = session.getStore(new URLName(inURL));
            try {
                store.connect();
                inbox = store.getDefaultFolder().getFolder(inFileName);
                inbox.open(Folder.READ_WRITE);
                int total = inbox.getMessageCount();
                if ((total < num) || num <= 0) {
                    System.out.println("No message");
                    msg = null;

                } else {
                    try {
                        msg = (MimeMessage) inbox.getMessage(Integer.parseInt(msgNum));
                        System.out.println(msg.getSubject());

                    } catch (NumberFormatException | MessagingException ex) {
                        System.out.print("Message Not found in inbox.");
                        msg = null;
                    }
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

    /**
     * Reads the whole temp file one character at a time, then rewrites it with a "From - " line in
     * front. mbox format starts each message with such a separator line.
     */
    private static void fixMessage() throws IOException {
        init();
        String block = "";
        try {
            FileReader fr = new FileReader(tmpfile.getAbsoluteFile());
            try (BufferedReader br = new BufferedReader(fr)) {
                int r;
                while ((r = br.read()) != -1) {
                    char ch = (char) r;
                    block += ch;
                }
	   }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }

        block = "From - \n" + block;
        FileWriter fw = new FileWriter(tmpfile.getAbsoluteFile());
        try (BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(block);
            bw.flush();
            bw.close();
            fw.close();
        }
    }

    /**
     * Flags Outbox message i as deleted and expunges at once, so every later message number drops
     * by one.
     */
    public static void deleteOutboxMsg(int i) throws MessagingException {
	init();
	try {
	    store = session.getStore(new URLName(outURL));
	    store.connect();
	    outbox = store.getDefaultFolder().getFolder(outFileName);
	    outbox.open(Folder.READ_WRITE);
	    msg = (MimeMessage) outbox.getMessage(i);
	    msg.setFlag(Flags.Flag.DELETED, true);
	    outbox.expunge();
	    outbox.close(true);
	    store.close();
	} catch (NoSuchProviderException ex) {
	    Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
	}
    }
    /**
     * Same as deleteOutboxMsg for any named box. Here a MessagingException, such as a failure to
     * connect or open, is caught and logged with the file name and URL instead of being thrown.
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
            javax.mail.Message msg = mailbox.getMessage(i);
	    msg.setFlag(Flags.Flag.DELETED, true);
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
     * Every listed number is flagged before the single expunge, so all numbers refer to positions
     * before any removal. A list of 2 and 5 in a box of 6 removes the second and fifth and leaves
     * 4, and a repeated number is just flagged twice.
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
                msg.setFlag(Flags.Flag.DELETED, true);
            }
            mailbox.expunge();
            mailbox.close(true);
            store.close();
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Flags messages 1 through the current count and expunges once, leaving the box empty.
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
                msg.setFlag(Flags.Flag.DELETED, true);
            }
            mailbox.expunge();
            mailbox.close(true);
            store.close();
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Moves the listed messages, given by 1-based numbers in from, into to. Each is collected and
     * flagged deleted, the array is appended to the destination, opened on the same store, and
     * only then does closing the source with expunge remove them there.
     */
    public static void moveBoxes(ArrayList<Integer> list, String from, String to) {
        init();
	String fromFileName = getBoxName(from);
	String toFileName = getBoxName(to);

	Print.msg("Moving: " + fromFileName + " to " + toFileName);
        try {
            store = session.getStore(new URLName(mailURL));
            store.connect();
            inbox = store.getDefaultFolder().getFolder(fromFileName);
            inbox.open(Folder.READ_WRITE);
	    // The array follows list order, so messages reach the destination in the order given.
	    javax.mail.Message[] m = new javax.mail.Message[list.size()];
	    int i = 0;
            for (int s : list) {
                msg = (MimeMessage) inbox.getMessage(s);
                m[i++] = msg;
                msg.setFlag(Flags.Flag.DELETED, true);
            }

            outbox = store.getDefaultFolder().getFolder(toFileName);
            outbox.open(Folder.READ_WRITE);
            outbox.appendMessages(m);
            outbox.close(true);
            inbox.close(true);
            store.close();
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MessagingException ex) {
	    Print.msg("Error handling mailbox: " + ex);
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Appends hinfo to the Headers file exactly as given, with no newline added. Callers must end
     * each record with one for the line-based readers below to see separate entries.
     */
    public static void appendToHeader(String hinfo) {
        init();
        try {
            // Add at the end of the file
            try (FileWriter fw = new FileWriter(headersBoxFile.getAbsoluteFile(), true)) {
                try (BufferedWriter bw = new BufferedWriter(fw)) {
                    bw.write(hinfo);
                    bw.flush();
                }
                fw.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opening a FileWriter without append truncates the Headers file, so it ends up empty.
     */
    public static void clearHeader() {
        init();
        try {
            try (FileWriter fw = new FileWriter(headersBoxFile.getAbsoluteFile())) {
		try (BufferedWriter bw = new BufferedWriter(fw)) {
		    bw.write("");
		    bw.flush();
		}
            fw.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    
    }

    /**
     * Header records are lines split on "~", with the message index as the first field. Returns
     * the first line whose first field equals index exactly, so 3 matches "3~..." but not
     * "13~...". Returns an empty string when no line matches or the file cannot be read.
     */
    public static String getHeaderInfo(int index) {
        init();
	String i = "" + index;
        try {
	    System.out.println("Get header Index " + index);
            FileReader fr = new FileReader(headersBoxFile.getAbsoluteFile());
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
		    String[] splits = line.split("~");
		    if (splits[0].equals(i)) {
			System.out.println(line);
			return line;
		    }
	       }
	   }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    
    }

    /**
     * Counts every line of the Headers file, including empty lines such as those deleteHeader
     * leaves.
     */
    public static int countHeaders() {
        init();
        int count = 0;
        try {
            FileReader fr = new FileReader(headersBoxFile.getAbsoluteFile());
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
		    count++;
	       }
	   }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
	System.out.println("Countheaders: " + count);
        return count;
    
    }

    /**
     * Rebuilds the file in memory, keeping the first five fields of the matching record and
     * putting mark after them. Index 3 and mark R turn "3~a~b~c~d~N" into "3~a~b~c~d~R". A
     * matching line needs at least five fields, or splits[j] throws an
     * ArrayIndexOutOfBoundsException that is not caught.
     */
    public static void updateHeader(int index, String mark) {
        init();
	String i = "" + index;
	String block = "";
        try {
	    System.out.println("Get header Index " + index);
            FileReader fr = new FileReader(headersBoxFile.getAbsoluteFile());
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
		    String[] splits = line.split("~");
		    if (splits[0].equals(i)) {
			line = "";
			for (int j = 0; j < 5; j++) {
			    line += splits[j] + "~";
			}
			line += mark;
		    }
		    block += line + "\n";
	       }
	       fr.close();
	   }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
	System.out.println(block);

        // The whole file is rewritten from the rebuilt block, with every line ending in a newline.
        try {
            try (FileWriter fw = new FileWriter(headersBoxFile.getAbsoluteFile())) {
		try (BufferedWriter bw = new BufferedWriter(fw)) {
		    bw.write(block);
		    bw.flush();
		}
            fw.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Rebuilds the file with each matching record replaced by an empty line, so the other records
     * keep their order and their line positions.
     */
    public static void deleteHeader(int index) {
        init();
	String i = "" + index;
	String block = "";
        try {
	    System.out.println("Get header Index " + index);
            FileReader fr = new FileReader(headersBoxFile.getAbsoluteFile());
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
		    String[] splits = line.split("~");
		    if (splits[0].equals(i)) {
			line = "";
		    }
		    block += line + "\n";
	       }
	       fr.close();
	   }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
	System.out.println(block);

        try {
            try (FileWriter fw = new FileWriter(headersBoxFile.getAbsoluteFile())) {
		try (BufferedWriter bw = new BufferedWriter(fw)) {
		    bw.write(block);
		    bw.flush();
		}
            fw.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the first field of every record whose sixth field equals type, joined by commas.
     * Records 1~..~N, 2~..~R and 4~..~N with type N give "1,4". A line with fewer than six
     * fields, such as the empty one deleteHeader leaves, is skipped.
     */
    public static String getHeaderNums(String type) {
        init();
	String block = "";
        try {
	    Print.msg("Get numbers for type " + type);
            FileReader fr = new FileReader(headersBoxFile.getAbsoluteFile());
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
		    String[] splits = line.split("~");
		    if (splits.length > 5 && splits[5].equals(type)) {
			block += splits[0]+ ",";	
		    }
	       }
	       fr.close();
	   }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Mbox.class.getName()).log(Level.SEVERE, null, ex);
        }
	// Guarded because taking a substring up to length - 1 of an empty string would throw.
	if (block.length() > 0 ) {
	    block = block.substring(0, block.length() - 1); // remove trailing ','
	    Print.msg(block);
	}
        return block;
    }

}
