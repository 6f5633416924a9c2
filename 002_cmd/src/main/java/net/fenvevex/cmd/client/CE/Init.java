/*
 * Runs the modem initialisation in the background. It resets the modem, reads its output until the
 * standby banner appears, then sends a fixed list of configuration commands, waiting for a prompt
 * after each. doInBackground returns a Code label, OK or FAILED. done() reads that label back with
 * get() and updates the message box and the send and receive buttons.
 */
package net.fenvevex.cmd.client.CE;

import java.awt.Color;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;

/**
 * Command the Serial Server with an initialize modem command.
 *
 */
public class Init extends Common {
    
    /**
     * Constructor Initializes CommandWorker.
     *
     * @param comserver Object for communication with the server.
     * @param gui Object for communication with the GUI.
     */

    public Init(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }
    
    /**
     * This method resets the modem, waits for the standby banner and then
     * sends the modem configuration commands.
     *
     * @return String result of this method for display using the done method
     * @throws Exception Any exceptions int this method get captured here.
     *
     */
    @Override
    protected String doInBackground() throws Exception {
         Thread.currentThread().setName("INIT");
        // Utils.tx appends the carriage return that ends each command, so this queues three empty
        // lines ahead of the reset command.
        comServer.txQueue.add(Utils.tx("\r\r\r"));
        Print.msg("Sending Reset");
        comServer.txQueue.add(Utils.tx("reset"));
        String block = "";
        boolean loop = true;
        // Chunks from rxQueue are appended to block until the banner shows. A block containing a
        // carriage return, or the bare "cmd: " prompt, is logged and cleared, so the banner test
        // looks at the start of a fresh line. Example: chunks "*** ST" then "BY >> " build "***
        // STBY >> " and end the loop.
        while (loop) {
            rxBuffer = comServer.rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
            // poll returns null once timeout milliseconds pass with no data, and the whole
            // initialisation then reports FAILED.
            if (rxBuffer == null) { 
                results = Code.FAILED.getLabel();
                return results;
            } 
            block = block + rxBuffer;
            //Stop once the modem reports standby.
            if (block.startsWith("*** STBY >> ")) {
                loop = false; 
                break;
            }
            if (block.contains("\r") || block.equals("cmd: ")) {
                Print.msg("RX: " + block );
                block = "";
            }
        }

        // Only this first prompt wait is checked for failure; the later waits just pace the
        // commands, one per prompt.
        rxBuffer = getPrompt(10000);
        if (rxBuffer.equals(Code.FAILED.getLabel())) {
            results = rxBuffer;
            return results;
        }
        // Configuration commands go out one at a time in this fixed order, and the next is queued
        // only after getPrompt returns.
        comServer.txQueue.add(Utils.tx("cmsg 0"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("maxerr 40"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("pska 850"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("fska 450"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("l 0"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("term 1"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("remote 0"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("serb auto"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("tones 2"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("space 1400"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("mark 1600"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("tones 4"));
        getPrompt(10000);
        comServer.txQueue.add(Utils.tx("chobell 0"));
        getPrompt(10000);


        return Code.OK.getLabel();
    }
            
    /**
     * This method is automatically triggered when the doInBackground finishes.
     * We capture the return value of the doInBackground and process as to pass
     * back the appropriate GUI values.
     */
    @Override
    public void done() {
        // A cancelled task does not call get(); the box just shows Cancelled.
        if (!isCancelled()) {
            System.out.println("System Initialized.");
            try {
                String myResults = get();
                //Display some generic status info.
                if (myResults.equals(Code.OK.getLabel())) {
                    gui.msgBox.setText("Modem Initialized");
                    gui.abortButton.setEnabled(true);
                    gui.sendMailButton.setEnabled(true);
                    gui.SendReceiveButton.setEnabled(true);
                    gui.getMessageButton.setEnabled(true);
                    gui.ntmButton.setEnabled(true);
                    gui.serverBox.setBackground(Color.RED);
                } else {
                    gui.msgBox.setText("Unable to Initialize Modem. Is the modem connected and powered on? ");
                }
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(CommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            gui.msgBox.setText("Cancelled");
        }
    }
}
