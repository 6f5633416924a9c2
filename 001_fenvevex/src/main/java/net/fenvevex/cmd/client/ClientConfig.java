/*
 * Static access to the client's settings, kept in config.ini inside a commander folder under the
 * user's home. Every get reloads the file from disk, and keys missing from it fall back to a
 * built-in default table that is rebuilt on each lookup. Folder paths are formed by joining the
 * HomePath value with a relative prefix key. put rewrites the whole file, setDefaults replaces it
 * with the defaults, and the tooltip flag is kept separately in java.util.prefs Preferences.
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
     * Resolved once, when the class loads, from the user.home system property.
     */
    static final File home = new File(getUserDataDirectory());
    
    /**
     * Relative folder names used both by makeDirs under home and inside the default prefix
     * entries.
     */
    static final File mail = new File("mail");
    static final File tmp = new File("tmp");
    static final File dict = new File("dict");
    static final File down = new File("downloads");
    static final File keys = new File("keys");
    static final File accounts = new File("accounts");
    static final File log = new File("logs");
    
    /**
     * Default key/value table; setHashMap replaces it on every call.
     */
    static HashMap<String, String> props;
    
    
    public ClientConfig()
    {

    }
    
    /**
     * Prints the data folder, then overwrites config.ini with the full default table.
     */
    public static void main(String[] args) throws MessagingException, IOException
    {
        System.out.println("Home: "+home);
        ClientConfig.setDefaults();
    }
    
    public static String getUserDataDirectory()
    {
        // With user.home "/home/a" and "/" as separator this gives "/home/a/commander/"; the
        // trailing separator lets callers append file names directly.
        return System.getProperty("user.home") + File.separator + appDirectory + File.separator;
    }
    /** 
     where we can save mail sent and received from Gateway/User
     @return String - Path to the Mailbox (Mail File)
    */
    public static String getMailDir()
    {
        // With defaults, HomePath plus MailPrefix gives ".../commander/mail/".
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"))
            .append(get("MailPrefix"));
        return f.toString();
    }
    
    public static String getTmpDir()
    {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"))
            .append(get("TmpPrefix"));
        return f.toString();
    }   
    
    public static String getAccountFile()
    {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"))
            .append(get("GWaccounts"));
        return f.toString();
    }
    
    public static String getKeyPath()
    {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"))
            .append(get("KeysPrefix"));
        return f.toString();
    }
    
    public static  String getLogPath()
    {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"))
            .append(get("LogPrefix"));
        return f.toString();
    }
    
    public static String getGW()
    {
        return get("serverCall");
    }
    
    public static String getDictDir()
    {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"))
            .append(get("DictPrefix"));
        return f.toString();
    }
    
    public static boolean hasDictionary()
    {
        // A dictionary counts as present only if dictionaries.cnf exists in the dict folder.
        File f = new File(getDictDir()+"dictionaries.cnf");
        return (f.exists());
    }
    
    public static File getDownloadDir()
    {
        StringBuilder f = new StringBuilder();
        f.append(get("HomePath"))
            .append(get("DownloadsPrefix"));
        return new File(f.toString());
    }
    
   
    public static String getUserName()
    {
        StringBuilder un = new StringBuilder();
        un.append(get("clientCall")) 
            .append("@")
            .append(get("domain"));
        return un.toString();
    }
    public static String getClientCall()
    {
        String call = get("clientCall");
        // get never returns null, because unknown keys become "none", so the file must hold an
        // empty value for this fallback to apply.
        if (call.isEmpty()) 
            call = "No Call";
        return call;
    }
     
    public static void loadSessionData() 
    {
            Properties p = new Properties();
            //check if config file exists, if not create a default one
            File file = new File(getUserDataDirectory()+configFile);
            // A missing file is created empty and then filled with the defaults before it is
            // loaded.
            if(!file.exists())
            {
                try {
                    file.createNewFile();
                     //set some defaults if not there
                    setDefaults();
                } catch (IOException ex) {
                    Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            try (FileInputStream fs = new FileInputStream(file)) {
               p.load(fs);
            }catch (FileNotFoundException ex) {
                    Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                    Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            Preferences prefs = Preferences.userNodeForPackage(Client.class);
            // The tooltip flag defaults to "True" when never stored, and is pushed to Globals at
            // startup.
            String toolTip = prefs.get("toolTip", "True");
            Globals.setToolTip(toolTip);
            
    }
 
    /**
     * Loads the whole file, changes one key and writes every key back; it throws IOException if
     * the file cannot be read.
     */
    public static void put(String pref, String value) throws IOException
    {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(getUserDataDirectory()+configFile)) {
            p.load(in);
        }
        p.setProperty(pref,value);
        try (FileOutputStream out = new FileOutputStream(getUserDataDirectory()+configFile)) {
            p.store(out, null);
        }
    }
    
    public static String get(String s)
    {
        Properties p = new Properties();
        // If the file cannot be read, the error is logged and p stays empty, so every key then
        // resolves to its default.
        try (FileInputStream in = new FileInputStream(getUserDataDirectory()+configFile)) {
            p.load(in);
        } catch (IOException ex) {
            Print.msg("Config file not found executing a GET. Creating a default file.");
            Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        if(p.getProperty(s) == null){
            // fall back to the default value, kept in memory only
            String v = getDefault(s);
            // The default is added only to this local copy, and the file on disk is left
            // unchanged.
            p.put(s,v);
        }
        return p.getProperty(s);
    }
    
    
    /**
     * Replaces config.ini with the default table, discarding any values the user stored.
     */
    public static void setDefaults()
    {
        setHashMap();
        Properties p = new Properties();

        for (Map.Entry<String, String> val : props.entrySet()) {
            p.setProperty(val.getKey(), val.getValue());
        }
        try (FileOutputStream out = new FileOutputStream(getUserDataDirectory()+configFile)) {
            p.store(out, null);
        } catch (IOException ex) {
            Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * HomePath is computed at call time; the other path entries are relative with a trailing
     * separator so they can be appended to HomePath, e.g. GWaccounts gives
     * "accounts/gateways.xml".
     */
    public static void setHashMap()
    {
        props = new HashMap<>();
        props.put("serverCall","WHX");
        props.put("clientCall","NONE"); 
        props.put("version","2.0"); 
        props.put("gateways","WHX,WGM,KLT,XX9999"); 
        props.put("domain","gateway.example"); 
        props.put("maxsize","40000");
        props.put("password","ChangeMe"); 
        props.put("username","user@domain.net");
        props.put("fromServerFile","FromServer"); 
        props.put("toServerFile","ToServer");
        props.put("HomePath",getUserDataDirectory());
        props.put("MailPrefix",mail+File.separator); 
        props.put("TmpPrefix",tmp+File.separator);
        props.put("DownloadsPrefix",down+File.separator);
        props.put("KeysPrefix",keys+File.separator);
        props.put("DictPrefix",dict+File.separator);
        props.put("GWaccounts",accounts + File.separator + accountFile);
        props.put("LogPrefix",log + File.separator);
        props.put("inFileName","Inbox");
        props.put("outFileName","Outbox"); 
        props.put("trashFileName","Trash");
        props.put("saveFileName","Saved");
        props.put("draftFileName","Draft");
        props.put("headersFileName","Headers");
        props.put("sentFileName","Sent");
    }
    
    /**
     * Builds a file URL for local.policy in the data folder; backslashes are turned into slashes,
     * so "C:\Users\a\commander\" becomes "file:/C:/Users/a/commander/local.policy", and a path
     * that starts with a slash gets no second one: "file:/home/a/commander/local.policy".
     */
    public static void setSecurity()
    {
        String myhome = ClientConfig.getUserDataDirectory();
        StringBuilder policy = new StringBuilder();
        policy.append(myhome.startsWith("/") ? "file:" : "file:/")
           .append(myhome)
            .append("local.policy");
        String policyFile = policy.toString();
        String p = policyFile.replace("\\", "/");
        Print.msg("policy file: "+p);    
        System.setProperty("java.security.policy", p);
    }
    
    
    /**
     * mkdir makes one level at a time, so home is created before its subfolders; mail, tmp,
     * downloads, keys and accounts are made here.
     */
    public static void makeDirs()
    {
        //create initial paths
        if(!home.exists())
                home.mkdir();
        File mailPath = new File(home+File.separator+mail);
        if(!mailPath.exists())
                mailPath.mkdir();
        File tmpPath = new File(home+File.separator+tmp);
        if (!tmpPath.exists())
            tmpPath.mkdir();
        File downPath = new File(home+File.separator+down);
        if(!downPath.exists())
                downPath.mkdir();
        File keyPath = new File(home+File.separator+keys);
        if(!keyPath.exists())
                keyPath.mkdir();
        File accountsPath = new File(home+File.separator+accounts);
        if(!accountsPath.exists())
                accountsPath.mkdir();

    }
    
    /**
     * Rebuilds the default table and scans it for an exact key match; unknown keys give "none".
     */
    private static String getDefault(String val)
    {
        setHashMap();
        for (Map.Entry<String, String> def : props.entrySet()) {
            if(def.getKey().equals(val))
            {
                return def.getValue();
            }           
        }
        return "none";
    }
    
    public static String getIcon()
    {
        //resource path of the application icon
        return "/net/fenvevex/cmd/client/views/1424048698_email.png";
    }
    
    /**
     * Writes the flag to Preferences, read back by loadSessionData on the next start, and applies
     * it to Globals at once.
     */
    public static void setToolTip(boolean val)
    {
        //store tooltip enabled/disabled and apply it
        Preferences prefs = Preferences.userNodeForPackage(Client.class);
        if (val)
        {
            prefs.put("toolTip", "True");
            Globals.setToolTip("True");
        }
        else
        {
            prefs.put("toolTip", "False");
            Globals.setToolTip("False");
        }
        
    }
}
