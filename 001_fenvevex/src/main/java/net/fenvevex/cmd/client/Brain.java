/*
 * Starts the client engine: it opens the serial controller link through a Modem, builds the
 * version's GUI setup and Command object, and sends INIT once the port is open. It then starts a
 * Monitor thread that turns controller status into GUI indicators, and wires each button and menu
 * item to a command word. The Modem instance is shared by the controller thread, the Command
 * object and the Monitor. init must run before addActions, because every listener calls doCommand,
 * which uses the Command that init creates.
 */
package net.fenvevex.cmd.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.fenvevex.cmd.client.NG.NGGUI_Setup;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.utils.Print;

/**
 * This is the main engine for client applications.<br>
 * <br>
 * <u>The client will do the following.</u><br>
 *  1. Open the comm port with the controller<br>
 *  2. Initialize the GUI setup and the commands for the version in use<br>
 *  3. Send the INIT command when the port is open<br>
 *  4. Start the Monitoring Thread looking at the control data from the controller<br>
 *  5. Link the GUI buttons and menu items to the commands<br>
 */
public class Brain extends Client
{
    /**
     * Fixed to NG, so the switch in init takes the NG branch and every Command is built for NG.
     */
    Version ver = Version.NG;
    /**
     * Serial link created in init and shared with the controller thread, the Command object and
     * the Monitor.
     */
    Modem comServer;
    /**
     * Runs the Modem itself as a Runnable, and is started only when the port opened.
     */
    Thread cont;
    MainGUI gui;
    CommandFactory cmdFactory;
    Command com;
    /**
     * Set from the openPort result and later decides whether INIT is sent.
     */
    boolean open;
    
    int service_port = 5555;
    String com_port = "/dev/ttyUSB0";
    /**
     * Serial speed passed both to the Modem constructor and to openPort.
     */
    int baud_rate = 38400;    
    
    public Brain()
    {
        gui = new MainGUI();
        cmdFactory = new CommandFactory();
    }
    
    
    
    public void init()
    {
        // The port name comes from the COMPort config key, not from the com_port field.
        String myComPort = ClientConfig.get("COMPort");
        comServer = new Modem(myComPort, baud_rate);
        cont = new Thread(comServer);
        cont.setName("Controller");
        String results = comServer.openPort(myComPort, baud_rate);
        // Only the exact string FAILED counts as failure, and any other reply from openPort is
        // treated as an open port.
        if (results.equals("FAILED"))
        {
            Print.msg("Failed to Open Com port");
            gui.setStatus("Failed to open serial port.");
            open = false;
        }
        else
        {
           gui.setStatus("Attempting to Initialize Modem."); 
           Print.msg("GUI Initialized.");
           open = true;
           cont.start();
        }
        
        switch (ver)
        {
            case NG: 
                    NGGUI_Setup setupNG = new NGGUI_Setup(gui);
                    setupNG.execute();
                    // For NG the command type string is always "NG", so the factory returns an
                    // NGGUI_Commands bound to this GUI and modem.
                    com = cmdFactory.getCommand("NG", ver, gui, comServer);
                    break;
            default: break;
        }
        
        NGGUI_Setup setupDEF = new NGGUI_Setup(gui);
        setupDEF.execute();
        com = cmdFactory.getCommand("NG", ver, gui, comServer);
        
        // INIT is sent only after a successful open, so a failed port leaves the controller
        // uninitialised.
        if (open)
        {
            Print.msg(Version.NG.getNumber());
            doCommand("INIT");
        }
        
        
        // start the status monitor
        Monitor monitor = new Monitor(comServer, gui);
        // The Monitor is a SwingWorker run on its own thread; it blocks on the modem's control
        // queue and is started whether or not the port opened.
        Thread moni = new Thread(monitor);
        moni.setName("Controller");
        moni.start();
    }
  
    /**
     * Each listener maps one control to a fixed command word, and the new-registration menu item
     * reuses UPDATE. Call this only after init, since the listeners depend on com.
     */
    public void addActions()
    { 
        
        gui.connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("CONNECT");

            }
        });
        
        gui.disconnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("DISCONNECT");

            }
        });
        
        gui.getMessageButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("READ");

            }
        });
        
        gui.deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("DELETE");

            }
        });
        
        gui.updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("UPDATE");

            }
        });
        
        gui.listMailButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("LIST");

            }
        });
        
        gui.sendMailButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("SEND");

            }
        });
        
        gui.abortButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("ABORT");

            }
        });
        
        gui.SendReceiveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("BOTH");

            }
        });
        
        gui.newRegMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                doCommand("UPDATE");

            }
        });
        
        gui.exitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                logger.info("Quit (button)");

            }
        });
        
        gui.exitMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) 
            {
                logger.info("Quit (menu)");

            }
        });
    }
    
        /**
         * Forwards a command word to the Command built in init; com is null until init has run.
         */
        private void doCommand(String command)
    {
        com.execute(command);
    }
}
