/*
 * Keeps the client's settings as string pairs in a properties file, config.ini, under the user's
 * home directory, and builds folder paths from them. get rereads that file on each call and falls
 * back to the built-in defaults from setHashMap for any key the file lacks. put needs the file to
 * exist already, so loadSessionData or setDefaults should run first. The tool-tip flag is kept
 * apart in Java Preferences and copied into Globals.
 */
package net.fenvevex.cmd.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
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
    final static String accountFile = "gateways.xml";

    /**
     * Fixed once, when the class loads. The other File fields are bare relative names that are
     * joined to home in makeDirs and to HomePath in setHashMap.
     */
    final static File home = new File(getUserDataDirectory());
    final static File mail = new File("mail");
    final static File tmp = new File("tmp");
    final static File dict = new File("dict");
    final static File down = new File("downloads");
    final static File keys = new File("keys");
    final static File accounts = new File("accounts");
    final static File log = new File("logs");
    /**
     * Rebuilt from scratch by each setHashMap call and read by setDefaults and getDefault.
     */
    static HashMap<String, String> props;

    public ClientConfig() {

    }

    public static void main(String[] args) throws MessagingException, IOException {

        System.out.println("Home: " + home);
        setDefaults();
    }

    /**
     * Ends with a separator so callers can append a file name directly: a home of /home/a gives
     * /home/a/commander/.
     */
    public static String getUserDataDirectory() {
        return (System.getProperty("user.home") + File.separator + appDirectory + File.separator);
    }

    /**
     * Works by plain concatenation, so the result is only well formed while MailPrefix keeps its
     * trailing separator, as the default "mail/" does.
     */
    public static String getMailDir() {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"));
        f.append(get("MailPrefix"));
        return f.toString();
    }

    public static String getTmpDir() {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"));
        f.append(get("TmpPrefix"));
        return f.toString();
    }

    public static String getAccountFile() {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"));
        f.append(get("GWaccounts"));
        return f.toString();
    }

    public static String getKeyPath() {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"));
        f.append(get("KeysPrefix"));
        return f.toString();
    }
    
    public static String getLogPath() {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"));
        f.append(get("LogPrefix"));
        return f.toString();
    }

    public static String getGW() {
        return get("serverCall");

    }

    public static String getDictDir() {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"));
        f.append(get("DictPrefix"));
        return f.toString();
    }

    /**
     * Reports whether the dictionary directory holds dictionaries.cnf.
     */
    public static boolean hasDictionary() {
        File f = new File(getDictDir() + "dictionaries.cnf");
        return f.exists();
    }

    public static File getDownloadDir() {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"));
        f.append(get("DownloadsPrefix"));
        return new File(f.toString());
    }

    public static String getUserName() {
        StringBuilder un = new StringBuilder();
        un.append(get("clientCall"));
        un.append("@");
        un.append(get("domain"));
        return un.toString();
    }

    public static String getClientCall() {
        String call = get("clientCall");
        // get returns a default when the key is absent, so this branch runs only when the file
        // stores clientCall with an empty value.
        if (call.isEmpty()) {
            call = "No Call";
        }
        return call;
    }

    /**
     * Writes the defaults only when no config file exists yet. An existing file is left untouched.
     */
    public static void loadSessionData() {
        Properties p = new Properties();
        File file = new File(ClientConfig.getUserDataDirectory() + configFile);
        if (!file.exists()) {
            try {
                file.createNewFile();
                setDefaults();
            } catch (IOException ex) {
                Logger.getLogger(ClientConfig.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }

        try (FileInputStream fs = new FileInputStream(file)) {
            p.load(fs);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ClientConfig.class
                    .getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ClientConfig.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        // The node is tied to the Client class's package, and "True" is used when no value was
        // ever saved.
        Preferences prefs = Preferences.userNodeForPackage(Client.class);
        String toolTip = prefs.get("toolTip", "True");

        Globals.setToolTip(toolTip);
    }

    /**
     * Reads the whole file, changes one key and writes all entries back. It throws IOException if
     * the file is absent.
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

    /**
     * Reads the file anew on each call, so edits made through put show up at once. If the read
     * fails, the error is logged and an empty set is used, so the default is returned.
     */
    public static String get(String s) {
        Properties p = new Properties();

        try (FileInputStream in = new FileInputStream(getUserDataDirectory() + configFile)) {
            p.load(in);
        } catch (IOException ex) {
            Print.msg("Config file not found executing a GET. Creating a default file.");
            Logger.getLogger
                    (ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Missing keys fall back to the built-in default value
        if (p.getProperty(s) == null) {
            // getDefault yields "none" for a key with no default, so this method never returns
            // null.
            String v = getDefault(s);
            p.put(s, v);
        }

        return p.getProperty(s);
    }

    /**
     * Replaces the whole config file with the defaults, discarding any stored values.
     */
    public static void setDefaults() {
        setHashMap();

        Properties p = new Properties();
        for (Map.Entry<String, String> val : props.entrySet()) {

            p.setProperty(val.getKey(), val.getValue());
        }

        try (FileOutputStream out = new FileOutputStream(ClientConfig.getUserDataDirectory() + configFile)) {
            p.store(out, null);
        } catch (IOException ex) {
            Logger.getLogger(ClientConfig.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static void setHashMap() {
        props = new HashMap<>();

        props.put("serverCall", "WGM");
        props.put("clientCall", "NONE");
        props.put("version", "2.0");
        props.put("gateways", "WHX,WGM,KLT,PYB45");
        props.put("domain", "harbor.example");
        props.put("maxsize", "40000");
        props.put("password", "ChangeMe");
        props.put("username", "user@domain.example");
        props.put("fromServerFile", "FromServer");
        props.put("toServerFile", "ToServer");

        // Stored as the absolute home path at the time of writing, so later path getters follow
        // this value and not the home field.
        props.put("HomePath", getUserDataDirectory());
        props.put("MailPrefix", mail + File.separator);
        props.put("TmpPrefix", tmp + File.separator);
        props.put("DownloadsPrefix", down + File.separator);
        props.put("KeysPrefix", keys + File.separator);
        props.put("DictPrefix", dict + File.separator);
        // A relative file path, not a folder: "accounts" + separator + "gateways.xml".
        props.put("GWaccounts", accounts + File.separator + accountFile);
        props.put("LogPrefix", log + File.separator);

        props.put("inFileName", "Inbox");
        props.put("outFileName", "Outbox");
        props.put("trashFileName", "Trash");
        props.put("saveFileName", "Saved");
        props.put("draftFileName", "Draft");
        props.put("headersFileName", "Headers");
        props.put("sentFileName", "Sent");
      
    }

    /**
     * Builds a file URL for local.policy in the home directory. Backslashes become forward
     * slashes, so C:\Users\a\commander\ gives file:/C:/Users/a/commander/local.policy, and a
     * path that starts with a slash gets no second one.
     */
    public static void setSecurity() {
        String myhome = getUserDataDirectory();
        StringBuilder policy = new StringBuilder();
        policy.append(myhome.startsWith("/") ? "file:" : "file:/");
        policy.append(myhome);
        policy.append("local.policy");
        String policyFile = policy.toString();
        String p = policyFile.replace("\\", "/");
        Print.msg("policy file: " + p);
        // Only sets the system property; the policy is applied by whatever reads that property
        // later.
        System.setProperty("java.security.policy", p);
    }

    /**
     * Uses mkdir, which makes a single level, so home must be created before its subfolders. Only
     * mail, tmp, downloads and keys are made here. The paths come from the home field, not from
     * the HomePath setting.
     */
    public static void makeDirs() {

        if (home.exists() == false) {
            home.mkdir();
        }
        File mailPath = new File(home + File.separator + mail);
        if (mailPath.exists() == false) {
            mailPath.mkdir();
        }
        File tmpPath = new File(home + File.separator + tmp);
        if (tmpPath.exists() == false) {
            tmpPath.mkdir();
        }
        File downPath = new File(home + File.separator + down);
        if (downPath.exists() == false) {
            downPath.mkdir();
        }
        File keyPath = new File(home + File.separator + keys);
        if (keyPath.exists() == false) {
            keyPath.mkdir();
        }

    }

    /**
     * Rebuilds the default map and scans it for a matching key. It returns "none" when the key has
     * no default.
     */
    private static String getDefault(String val) {

        setHashMap();
        for (Map.Entry<String, String> def : props.entrySet()) {
            if (def.getKey().equals(val)) {
                return def.getValue();
            }
        }
        return "none";
    }

    /**
     * A classpath resource path, to be loaded through the class loader rather than from disk.
     */
    public static String getIcon() {
        return "/net/fenvevex/cmd/client/views/1424048698_email.png";
    }

    /**
     * Updates the stored preference and the live Globals value together, so the current session
     * and the next loadSessionData agree.
     */
    public static void setToolTip(boolean val) {
        Preferences prefs = Preferences.userNodeForPackage(Client.class);

        if (val == true) {
            prefs.put("toolTip", "True");
            Globals.setToolTip("True");
        } else {
            prefs.put("toolTip", "False");
            Globals.setToolTip("False");
        }
    }
}
