/*
 * Fetches NTM through the inherited ntm() routine on a background thread named NTM, then shows the
 * outcome in the main window. doInBackground stores the Code in the inherited status field and
 * returns its label. done() matches that label as a plain string, refreshes the tables and
 * re-enables the send, fetch and NTM buttons, whether or not the task was cancelled.
 */
package net.fenvevex.cmd.client.CE;

import java.awt.Color;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.utils.Print;

/**
 * Command the serial server to retrieve NTM from the mailserver.
 *
 */
public class NTM extends Common {
    
    /**
     * Constructor Initializes CommandWorker.
     *
     * @param comserver Object for communication with the server.
     * @param gui Object for communication with the GUI.
     */

    public NTM(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }
    
    /**
     * This method retrieves NTM from the server.
     *
     * @return String result of this method for display using the done method
     * @throws Exception Any exceptions int this method get captured here.
     *
     */
    @Override
    protected String doInBackground() throws Exception {
         Thread.currentThread().setName("NTM");
        status = ntm();
        return status.getLabel();
    }
            
    /**
     * This method is automatically triggered when the doInBackground finishes.
     * We capture the return value of the doInBackground and process as to pass
     * back the appropriate GUI values.
     */
    @Override
    public void done() {
        
        if (!isCancelled()) {
            try {
                String myResults = get();
                //Display some generic status info.
                Print.msg(myResults);
                // The case strings must equal the Code labels returned by doInBackground. A label
                // not listed sets no text, but the table is still refreshed.
                switch (myResults) {
                    case "FAILED":  
                        gui.msgBox.setText("Unable to retrieve NTM. Command Failed.");
                        break;
                    case "RETRIES":
                        gui.msgBox.setText("Unable to retrieve NTM. Too many retries.");
                        break;
                    case "OK":
                        gui.msgBox.setText("Received NTM. Check Inbox.");
                        break;
                    case "CANCEL":
                        gui.msgBox.setText("Command Cancelled.");
                        break;
                    default:
                        break;
                }
                // Runs for every completed result, so the inbox view is rebuilt even when the
                // command failed.
                gui.updateTable();
            } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(CommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // Cancellation skips get() and the table refresh, and calls dd() instead.
            gui.msgBox.setText("NTM cancelled by user.");
            dd();
        }
        // Runs on both paths, so the buttons come back after success, failure or cancellation.
        iconSetOps(true);
    }
    
    /**
     * Abort is always enabled and the indicator set red. Get-message, send, send-receive and NTM
     * follow state.
     */
    private void iconSetOps(boolean state) {
            gui.abortButton.setEnabled(true);
            gui.getMessageButton.setEnabled(state);
            gui.sendMailButton.setEnabled(state);
            gui.SendReceiveButton.setEnabled(state);
            gui.ntmButton.setEnabled(state);
            gui.serverBox.setBackground(Color.RED);
    }
}
