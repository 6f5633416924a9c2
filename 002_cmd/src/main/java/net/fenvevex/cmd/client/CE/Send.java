/*
 * Sends queued outbound mail through the inherited send() routine on a background thread named
 * SEND, then reports the result in the main window. doInBackground keeps the Code in the inherited
 * status field and returns its label. done() maps the label to a message and refreshes the outbox
 * table. It restores the command buttons whether the task completed or was cancelled.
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
 * Command the Serial Server to send the outbound mail to the mailserver
 *
 */
public class Send extends Common {
    
    /**
     * Constructor Initializes CommandWorker.
     *
     * @param comserver Object for communication with the server.
     * @param gui Object for communication with the GUI.
     */

    public Send(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }
    
    /**
     * This method sends the outbound messages to the server.
     *
     * @return String result of this method for display using the done method
     * @throws Exception Any exceptions int this method get captured here.
     *
     */
    @Override
    protected String doInBackground() throws Exception {
         Thread.currentThread().setName("SEND");
        status = send();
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
                // Compared as plain strings against the Code labels. NOOUTBOUND means nothing was
                // queued, and unlisted labels leave the box unchanged.
                switch (myResults) {
                    case "FAILED":  
                        gui.msgBox.setText("Unable to send messages. Command Failed.");
                        break;
                    case "RETRIES":
                        gui.msgBox.setText("Unable to send messages. Too many retries.");
                        break;
                    case "NOOUTBOUND":
                        gui.msgBox.setText("No mail to send.");
                        break;
                    case "OK":
                        gui.msgBox.setText("Mail Sent.");
                        break;
                    case "CANCEL":
                        gui.msgBox.setText("Command Cancelled.");
                        // A CANCEL result from send() also calls dd(), like the user-cancelled
                        // branch below, so both ways of cancelling finish the same way.
                        dd();
                        break;
                    default:
                        break;
                }
                // Rebuilds the tables after every completed result, so sent or unsent messages
                // show in the right place.
                gui.updateTable();
            } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(CommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // Cancellation skips get() and the refresh; dd() runs as in the CANCEL case.
            gui.msgBox.setText("Send cancelled by user.");
            dd();
        }
        // Runs on both branches, so the buttons come back after any outcome.
        iconSetOps(true);
    }
    
    /**
     * Abort stays enabled and the indicator red. Get-message, NTM, send and send-receive all
     * follow state.
     */
    private void iconSetOps(boolean state) {
            gui.abortButton.setEnabled(true);
            gui.getMessageButton.setEnabled(state);
            gui.ntmButton.setEnabled(state);
            gui.sendMailButton.setEnabled(state);
            gui.SendReceiveButton.setEnabled(state);
            gui.serverBox.setBackground(Color.RED);
    }
}
