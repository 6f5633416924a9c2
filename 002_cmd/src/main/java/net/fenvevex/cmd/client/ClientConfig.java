/*
 * Keeps the client's settings and folder layout under a commander folder in the user's home
 * directory. Settings live in config.ini as Java properties: get reads the file afresh on each
 * call and, for a missing key, takes the value from getDefault and writes it back through put,
 * while setDefaults rewrites the whole file. The session key and tooltip flag live instead in Java
 * Preferences for the Client package, and loadSessionData and setToolTip copy them into Globals.
 * Path getters only build strings; makeDirs creates the folders.
 */
package net.fenvevex.cmd.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.mail.MessagingException;

import net.fenvevex.cmd.engine.common.Globals;
import net.fenvevex.cmd.utils.Print;

public class ClientConfig {

    public Properties prop;
    private final static String configFile = "config.ini";
    final static String appDirectory = "commander";
    /**
     * Built once when the class loads, so it keeps the user.home seen then, while
     * getUserDataDirectory reads the property afresh on each call.
     */
    final static File home = new File(getUserDataDirectory());
    /**
     * File drops the trailing separator, so mail.toString() is just mail; the getters and makeDirs
     * add the separator back.
     */
    final static File mail = new File("mail" + File.separator);
    final static File tmp = new File("tmp" + File.separator);
    final static File dict = new File("dict" + File.separator);
    final static File down = new File("downloads" + File.separator);

    public ClientConfig() {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws MessagingException, IOException {
        // Run alone, prints the home folder and writes a default config.ini, replacing any
        // existing one; the commander folder must already exist, or the write fails and is only
        // logged.
        System.out.println("Home: " + home);
        setDefaults();
    }

    /**
     * Example: with user.home /home/u on Unix this returns /home/u/commander/, which always ends
     * in a separator so file names can be appended directly.
     */
    public static String getUserDataDirectory() {
        // Automatically append the OS directory separator.
        StringBuilder userHome = new StringBuilder();
        userHome.append(System.getProperty("user.home")).append(File.separator);
        userHome.append(appDirectory).append(File.separator);
        return userHome.toString();
    }

    public static String getMailDir() {
        // Example: /home/u/commander/ plus mail plus / gives /home/u/commander/mail/.
        return getUserDataDirectory() + mail.toString() + File.separator;
    }

    public static String getTmpDir() {
        return getUserDataDirectory() + tmp.toString() + File.separator;
    }
    
    public static String getDictDir() { 
        return getUserDataDirectory() + dict.toString() + File.separator;
    }

    public static boolean hasDictionary() {
        File f = new File(getDictDir() + "dictionaries.cnf");
        return f.exists();
    }

    /**
     * Unlike the other getters, returns a File, and its path has no trailing separator.
     */
    public static File getDownloadDir() {
        return new File(getUserDataDirectory() + down.toString());
    }

    /**
     * The sender shown in the compose window: the return address that CreateMailHandler posts.
     */
    public static String getUserName() {
        return get("returnaddr");
    }

    /**
     * If config.ini is missing, it is created and filled with defaults first; read errors are only
     * logged. sharedKey falls back to NONE and toolTip to True.
     */
    public static void loadSessionData() {
        // Load last known session info.
        Properties p = new Properties();
        File file = new File(getUserDataDirectory() + configFile);

        if (!file.exists()) {
            try {
                // createNewFile throws if the commander folder does not exist; the exception is
                // logged and no defaults are written.
                file.createNewFile();
                setDefaults();
            } catch (IOException ex) {
                Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        try (FileInputStream fs = new FileInputStream(file)) {
            p.load(fs);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Try and get the key from the preferences
        Preferences prefs = Preferences.userNodeForPackage(Client.class);
        String skey = prefs.get("sharedKey", "NONE");
        Globals.setSessionKey(skey);
        String toolTip = prefs.get("toolTip", "True");
        Globals.setToolTip(toolTip);
    }

    /**
     * Reads the whole file, changes one key and writes every key back, so other settings survive;
     * a missing config.ini throws IOException to the caller. Properties.store keeps neither
     * comments nor key order.
     */
    public static void put(String pref, String value) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(getUserDataDirectory() + configFile)) {
            p.load(in);
        }
        p.setProperty(pref, value);
        try (FileOutputStream out = new FileOutputStream(getUserDataDirectory() + configFile)) {
            p.store(out, null);
        }
    }

    public static String get(String s) {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(getUserDataDirectory() + configFile)) {
            p.load(in);
        } catch (IOException ex) {
            Print.msg("Config file not found executing a GET. Creating a default file.");
            Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
        // A missing key, or a file that could not be read, leaves the property null. The default
        // goes into p first, so it is returned even when writing it back fails. Example:
        // get("MTU") on a file without MTU returns 100 and adds MTU=100 to the file.
        if (p.getProperty(s) == null) {
            // Parameter is missing. Add it.
            String v = getDefault(s);
            p.setProperty(s, v);
            try {
                put(s, v);
            } catch (IOException ex) {
                Print.msg("Unable to write missing parameter to property file");
                Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return p.getProperty(s);
    }

    /**
     * Writes a fresh property set, so every value already in config.ini, including edited ones, is
     * replaced by these defaults.
     */
    public static void setDefaults() {
        Properties p = new Properties();
        p.setProperty("serverCall", "WHX");
        p.setProperty("clientCall", "NONE");
        p.setProperty("fromService", "1024");
        p.setProperty("toService", "24");
        p.setProperty("cmdMode", "52");
        p.setProperty("bulkMode", "52");
        p.setProperty("acceptableModes", "5");
        p.setProperty("txDelay", "1100");
        p.setProperty("MTU", "100");
        p.setProperty("blockSize", "10");
        p.setProperty("NACKTimer", "10000");
        p.setProperty("RespTimer", "30000");
        p.setProperty("pophost", "pop.gmail.com");
        p.setProperty("popuser", "NoUser");
        p.setProperty("password", "ChangeMe");
        p.setProperty("returnaddr", "user@mail.example");
        p.setProperty("fromServerFile", "FromServer");
        p.setProperty("toServerFile", "ToServer");
        p.setProperty("HomePath", getUserDataDirectory());
        p.setProperty("MailPrefix", mail + File.separator);
        p.setProperty("TmpPrefix", tmp + File.separator);
        p.setProperty("inFileName", "Inbox");
        p.setProperty("outFileName", "Outbox");
        p.setProperty("trashFileName", "Trash");
        p.setProperty("saveFileName", "Saved");
        p.setProperty("draftFileName", "Draft");
        p.setProperty("headersFileName", "Headers");
        try (FileOutputStream out = new FileOutputStream(getUserDataDirectory() + configFile)) {
            p.store(out, null);
        } catch (IOException ex) {
            Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void setSecurity() {
        //force load of java.security.policy file for cmd. A path that starts with a slash gets
        //no second one.
        String myhome = getUserDataDirectory();
        StringBuilder policy = new StringBuilder();
        policy.append(myhome.startsWith("/") ? "file:" : "file:/");
        policy.append(myhome);
        policy.append("local.policy");
        String policyFile = policy.toString();
        String p = policyFile.replace("\\", "/");
        Print.msg("policy file: " + p);
        System.setProperty("java.security.policy", p);
    }

    /**
     * Creates home first, because mkdir, unlike mkdirs, needs the parent to exist; the dict folder
     * is not created here, and existing folders are left alone.
     */
    public static void makeDirs() {
        if (!home.exists()) {
            home.mkdir();
        }
        File mailPath = new File(home + File.separator + mail);
        if (!mailPath.exists()) {
            mailPath.mkdir();
        }
        File tmpPath = new File(home + File.separator + tmp);
        if (!tmpPath.exists()) {
            tmpPath.mkdir();
        }
        File downPath = new File(home + File.separator + down);
        if (!downPath.exists()) {
            downPath.mkdir();
        }
    }

    /**
     * Keys this switch does not know, such as COMPort, get the string none, which get then writes
     * into config.ini.
     */
    private static String getDefault(String val) {
        switch (val) {
            case "serverCall":
                return "WHX";
            case "clientCall":
                return "NONE";
            case "fromService":
                return "1024";
            case "toService":
                return "24";
            case "cmdMode":
                return "52";
            case "bulkMode":
                return "52";
            case "acceptableModes":
                return "5";
            case "txDelay":
                return "1100";
            case "MTU":
                return "100";
            case "blockSize":
                return "10";
            case "NACKTimer":
                return "10000";
            case "RespTimer":
                return "30000";
            case "pophost":
                return "pop.gmail.com";
            case "popuser":
                return "sample_user";
            case "returnaddr":
                return "sample_user@mail.example";
            case "password":
                return "changeme";
            case "fromServerFile":
                return "FromServer";
            case "toServerFile":
                return "ToServer";
            case "HomePath":
                return getUserDataDirectory();
            case "MailPrefix":
                return mail + File.separator;
            case "TmpPrefix":
                return tmp + File.separator;
            case "inFileName":
                return "Inbox";
            case "outFileName":
                return "Outbox";
            case "trashFileName":
                return "Trash";
            case "saveFileName":
                return "Saved";
            case "draftFileName":
                return "Draft";
            case "headersFileName":
                return "Headers";
            default:
                return "none";
        }
    }

    /**
     * Returns a classpath resource path, absolute because of the leading slash, not a file system
     * path.
     */
    public static String getIcon() {
        return "/net/fenvevex/cmd/client/views/1424048698_email.png";
    }
    
    /**
     * Stores True or False in the same Preferences node that loadSessionData reads, and updates
     * Globals at once so it matches the stored value without a reload.
     */
    public static void setToolTip(boolean val) {
        Preferences prefs = Preferences.userNodeForPackage(Client.class);
        if (val) {
            prefs.put("toolTip", "True");
            Globals.setToolTip("True");
        } else {
            prefs.put("toolTip", "False");
            Globals.setToolTip("False");
        }
    }
}
