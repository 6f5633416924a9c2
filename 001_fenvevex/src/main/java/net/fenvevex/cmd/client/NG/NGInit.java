/*
 * Background worker that brings the PACTOR modem to a known state. It sends two carriage returns
 * and waits for a prompt, then issues restart and reads received text until the standby banner.
 * After waiting for a prompt again, it sends a fixed series of configuration commands. The result
 * is a Code label: OK on success, the label from a failed prompt wait, or FAILED when nothing
 * arrives within the timeout. done() reports the outcome and enables or disables the buttons
 * through iconSetOps.
 */
package net.fenvevex.cmd.client.NG;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;

public class NGInit extends NGCommon {

    public NGInit(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }

    @Override
    protected String doInBackground() throws Exception {
        Thread.currentThread().setName("INIT");
        Client.logger.info("Initializing.");

        // Wake up the PACTOR.
        comServer.txQueue.add("\r");
        Thread.sleep(100);
        comServer.txQueue.add("\r");

        // Any code other than OK ends the task, and its label becomes the worker's result.
        Code r = getPrompt(10000);
        if (r != Code.OK) {
            return r.getLabel();
        }

        gui.setStatus("Restarting Pactor.");
        comServer.txQueue.add("restart\r");
        String block = "";
        boolean loop =  true;
        // Read lines until the standby prompt shows up after the restart.
        while (loop) {
                // The poll waits up to the inherited timeout in milliseconds. A null means nothing
                // arrived, and the task ends with FAILED, which is also stored in the shared
                // results field.
                rxBuffer = comServer.rxQueue.poll(this.timeout, TimeUnit.MILLISECONDS);
            if(rxBuffer == null){
                results = Code.FAILED.getLabel();
                return results;
            }
            block += rxBuffer;
                // Received fragments accumulate in block. The banner is detected only when it
                // begins a block, which is why this check comes before the block is reset.
                if (block.startsWith("*** STBY >> ")){
                    break;
                }
            // A block is logged and reset only once it contains a carriage return or is exactly
            // the "cmd: " prompt, so partial lines keep building up.
            if (block.contains("\r") || block.equals("cmd: ")){
                Print.msg("RX: " + block);
               block = "";
            }
        }   

        r = getPrompt(10000);
        if (r != Code.OK) {
            return r.getLabel();
        }

        gui.setStatus("Configuring Pactor.");
        // The return values of these commands are ignored, and OK is returned once all of them
        // have been sent in this order.
        TXcmd("lf 1");
        TXcmd("cmsg 0");
        TXcmd("maxerr 40");
        TXcmd("pska 850");
        TXcmd("fska 450");
        TXcmd("l 0");
        TXcmd("term 1");
        TXcmd("remote 0");
        TXcmd("serb auto");
        TXcmd("tones 2");
        TXcmd("space 1400");
        TXcmd("mark 1600");
        TXcmd("tones 4");
        TXcmd("chobell 0");
        TXcmd("status 2");

        return Code.OK.getLabel();
    }

    @Override
    public void done() {
        gui.progressBar.setValue(0);
        // get() is only called when the worker was not cancelled, since a cancelled worker has no
        // result to fetch.
        if (!isCancelled()) {
            System.out.println("System Initialized.");
            try {
                String myResults = get();
                // Any label other than OK, such as FAILED, is reported as an init failure and
                // disables the buttons.
                if (myResults.equals(Code.OK.getLabel())) {
                    gui.setStatus("Ready.");
                    Client.logger.info("Initialized.");
                    iconSetOps(true);
                } else {
                    gui.setStatus("Unable to Initialize Modem. Is the modem connected and powered on? ");
                    Client.logger.info("Unable to initialize.");
                    iconSetOps(false);
                }
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            gui.setStatus("Cancelled");
        }
    }
}
