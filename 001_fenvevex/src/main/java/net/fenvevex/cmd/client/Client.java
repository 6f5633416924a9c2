/*
 * Application entry point: on the Swing event thread it creates the user data folders, loads the
 * session config, and configures log4j from a properties file in the user data directory. It
 * selects the Nimbus look and feel when installed, then builds a Brain and calls init before
 * addActions.
 */
package net.fenvevex.cmd.client;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.fenvevex.cmd.utils.Print;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Client {
    /**
     * Shared logger that Brain and Monitor also write to.
     */
    public static final Logger logger = Logger.getLogger("net.fenvevex.commander");
    
    public Client() {
    
    }
    
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                
                ClientConfig.makeDirs();
                ClientConfig.loadSessionData();
                // log4j reads its setup from the user data directory, so makeDirs and
                // loadSessionData run first.
                PropertyConfigurator.configure(ClientConfig.getUserDataDirectory() + "log4j.properties");


                UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager.getInstalledLookAndFeels();
                for (UIManager.LookAndFeelInfo info : installedLookAndFeels) 
                {
                    Print.msg(info.getName());
                    // The first Nimbus entry ends the loop; if setting it fails, a warning is
                    // logged and the default look stays.
                    if ("Nimbus".equals(info.getName())) 
                    {
                        try {
                            UIManager.setLookAndFeel(info.getClassName());
                        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                            logger.warn(ex);
                        }
                        break;
                    }
                }
                
                // init must precede addActions because the listeners call the Command created in
                // init.
                Brain brain = new Brain();
                brain.init();
                brain.addActions();
            }
        });
    }
    
}
