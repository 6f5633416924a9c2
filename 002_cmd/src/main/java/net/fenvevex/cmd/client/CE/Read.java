/*
 * Downloads mail through the inherited read() routine on a background thread named READ, then
 * reports the result in the main window. doInBackground keeps the Code in the inherited status
 * field and returns its label. done() turns that label into a message and refreshes the mail
 * table. It then restores the command buttons on every path, cancellation included.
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
 * Command the Serial Server to download the mail from the mailserver
 *
 */
public class Read extends Common {
    
    /**
     * Constructor Initializes CommandWorker.
     *
     * @param comserver Object for communication with the server.
     * @param gui Object for communication with the GUI.
     */

    public Read(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }
    
    /**
     * This method downloads the messages from the server.
     *
     * @return String result of this method for display using the done method
     * @throws Exception Any exceptions int this method get captured here.
     *
     */
    @Override
    protected String doInBackground() throws Exception {
         Thread.currentThread().setName("READ");
        status = read();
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
                // Compared as plain strings, so each case must match a Code label exactly. QRU
                // gets its own no-mail text, and any unlisted label leaves the box unchanged.
                switch (myResults) {
                    case "FAILED":  
                        gui.msgBox.setText("Unable to retrieve messages. Command Failed.");
                        break;
                    case "RETRIES":
                        gui.msgBox.setText("Unable to retrieve messages. Too many retries.");
                        break;
                    case "QRU":
                        gui.msgBox.setText("No mail waiting for you on the server.");
                        break;
                    case "OK":
                        gui.msgBox.setText("Received mail. Check Inbox.");
                        break;
                    case "CANCEL":
                        gui.msgBox.setText("Command Cancelled.");
                        // Finishes like the user-cancelled branch below, as Send does.
                        dd();
                        break;
                    default:
                        break;
                }
                // The refresh runs for every completed result, failures and unlisted labels
                // included.
                gui.updateTable();
            } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(CommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // Cancellation skips get() and the table refresh, and calls dd() instead.
            gui.msgBox.setText("Read cancelled by user.");
            dd();
        }
        // Runs after both branches, so the buttons are restored even after a cancel.
        iconSetOps(true);
    }
    
    /**
     * Besides abort and the red indicator, this also sets the NTM button from state, along with
     * get-message, send and send-receive.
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
