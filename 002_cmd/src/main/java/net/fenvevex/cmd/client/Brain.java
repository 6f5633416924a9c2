/*
 * Runs the client's main window: init opens the serial port through a Modem, starts it on a thread
 * named Controller if the port opened, prepares the GUI and sends INIT, and addActions wires each
 * button to a command string. All commands pass through doCommand, which reads the version label
 * from the window and reuses one GUI_Commands object built with the shared gui and comServer.
 */
package net.fenvevex.cmd.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.fenvevex.cmd.client.CE.GUI_Commands;
import net.fenvevex.cmd.client.CE.GUI_Setup;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.utils.Print;

public class Brain extends Client {

    /**
     * Starting value only; doCommand replaces it with the versionBox label on every call, while
     * init's switch reads it before any command has run.
     */
    Version ver = Version.CE;
    Modem comServer;
    Thread cont;
    /**
     * Set by init: true only when openPort did not report FAILED, and it gates the INIT command.
     */
    boolean open;
    int service_port = 5555;
    String com_port = "/dev/ttyUSB0";
    int baud_rate = 38400;

    MainGUI gui = new MainGUI();
    GUI_Commands com;

    public void init() {
        // Open the configured serial port and start the modem thread.
        String myComPort = ClientConfig.get("COMPort");
        // The port name comes from the config key COMPort, not from com_port; if the key is
        // missing, ClientConfig.get writes the default none into the file.
        comServer = new Modem(myComPort, baud_rate);
        cont = new Thread(comServer);
        cont.setName("Controller");
        String results = comServer.openPort(myComPort, baud_rate);
        // openPort signals failure with the string FAILED, and any other result counts as open;
        // only then is the Controller thread started.
        if (results.equals("FAILED")) {
            Print.msg("Failed to Open Com port");
            gui.msgBox.setText("Failed to open serial port.");
            this.open = false;
        } else {
            gui.msgBox.setText("Attempting to Initialize Modem.");
            Print.msg("GUI Initialized.");
            this.open = true;
            cont.start();
        }

        // Set GUI options to match the active mode.
        switch (ver) {
            // Both branches run the same GUI_Setup on gui, so the window is prepared whether or
            // not the port opened.
            case CE: {
                GUI_Setup setupCE = new GUI_Setup(gui);
                setupCE.execute();
                break;
            }
            default: {
                GUI_Setup setupDEF = new GUI_Setup(gui);
                setupDEF.execute();
                break;
            }
        }

        // Initialize the modem
        if (this.open) {
            doCommand("INIT");
        }
    }

    /**
     * Each listener only forwards a fixed command string to doCommand; call this once, since a
     * second call adds another listener to each button and every press would then run twice.
     */
    public void addActions() {
        // Add commands to each button
        gui.connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("CONNECT");
            }
        });
        gui.disconnectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("DISCONNECT");
            }
        });
        gui.getMessageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("READ");
            }
        });
        gui.deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("DELETE");
            }
        });
        gui.updateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("UPDATE");
            }
        });
        gui.listMailButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("LIST");
            }
        });
        gui.sendMailButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("SEND");
            }
        });
        gui.abortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("ABORT");
            }
        });
        gui.SendReceiveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("BOTH");
            }
        });
        gui.ntmButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doCommand("NTM");
            }
        });
    }

    /**
     * Example: with CE in the box and com already built for CE, the existing object runs the
     * command; the first call builds a GUI_Commands for whatever version was read.
     */
    private void doCommand(String command) {
        ver = Version.getVersionFromLabel(gui.versionBox.getText());
        // Check the version and instantiate the correct variant, then execute.
        if (com != null) {
            // Not the first exec.
            Version myVer = com.getVersion();
            if (myVer == ver) {
                // No change needed.
                com.execute(command);
            } else {
                // Version changed, need new object.
                switch (ver) {
                    case CE:
                    default:
                        // The CE command set serves every other version too, as on the first exec.
                        com = new GUI_Commands(ver, gui, comServer);
                        break;
                }
                com.execute(command);
            }
        } else {
            // First exec needs new object.
            com = new GUI_Commands(ver, gui, comServer);
            com.execute(command);
        }
    }
}
