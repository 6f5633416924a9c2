/*
 * Maps command names to background workers. Each mail command disables the action buttons, starts
 * its worker and keeps it in currentCommand so that a later ABORT can cancel it. ABORT cancels
 * that worker with interruption, runs an Abort worker and enables the buttons again; a command
 * name that matches no case does nothing.
 */
package net.fenvevex.cmd.client.CE;

import javax.swing.SwingWorker;

import net.fenvevex.cmd.client.Version;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.utils.Print;

/**
 * GUI Command Buttons
 */
public class GUI_Commands
{
    MainGUI gui;
    Modem comServer;
    Version ver;
    
    //Store the current worker, so we can cancel it
    SwingWorker currentCommand;
    
    
    public GUI_Commands(Version ver, MainGUI gui, Modem comServer)
    {
        this.ver = ver;
        this.comServer = comServer;
        this.gui = gui;
    }

    public Version getVersion() {
        return ver;
    }

    public void execute(String command) {
        
        switch (command)
        {
            case "ABORT":
            {
                Print.msg("ABORT Comamnd");
                gui.msgBox.setText("Aborting");
                if (currentCommand != null)
                {
                    // cancel(true) lets the running worker's thread be interrupted as well as
                    // marked cancelled; currentCommand is not cleared afterwards, so a later ABORT
                    // calls cancel on the same worker again.
                    currentCommand.cancel(true);
                }
                
                //Send a Shutdown to the tnc
                Abort abort = new Abort(comServer, gui);
                abort.execute();
                
                // iconSetOps(true) also paints the server box yellow, even after an abort.
                iconSetOps(true);
                break;
            }
            
            case "READ":
            {
                gui.msgBox.setText("Downloading mail from sever.");
                iconSetOps(false);
                Read read = new Read(comServer, gui);
                read.execute();
                currentCommand = read;
                break;
            }
            
            case "SEND":
            {
                gui.msgBox.setText("Sending Mail.");
                iconSetOps(false);
                Send send = new Send(comServer, gui);
                send.execute();
                currentCommand = send;
                break;
            }
            
            case "INIT":
            {
                
                // INIT is not stored in currentCommand, so ABORT cannot cancel it.
                Init init = new Init(comServer, gui);
                init.execute();
                iconSetOps(false);
                // This has to come after iconSetOps, which always enables the abort button.
                gui.abortButton.setEnabled(false);
                break;
            }
            
            case "BOTH":
            {
                gui.msgBox.setText("Connecting to server. Sending and Receiving Mail.");
                iconSetOps(false);
                Both both = new Both(comServer, gui);
                both.execute();
                currentCommand = both;
                break;
            }
            
            case "NTM":
            {
                gui.msgBox.setText("Connecting to server. Retrieving Notice to Mariners.");
                iconSetOps(false);
                NTM ntm = new NTM(comServer, gui);
                ntm.execute();
                currentCommand = ntm;
                break;
            }
        }
    }
    
    //Handle the icon ops
    private void iconSetOps(boolean state)
    {
        // Abort is enabled whatever state is passed; state only drives the four mail buttons.
        gui.abortButton.setEnabled(true);
        gui.getMessageButton.setEnabled(state);
        gui.sendMailButton.setEnabled(state);
        gui.SendReceiveButton.setEnabled(state);
        gui.ntmButton.setEnabled(state);
        
        //Change the servers status box to yellow notifying the operator that we are working.
        gui.serverBox.setBackground(java.awt.Color.yellow);

        
    }
    
}
