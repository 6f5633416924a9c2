/*
 * Runs an abort off the event thread: it calls dd(), empties the modem's transmit queue and waits
 * in getPrompt (20000) before returning "OK". On completion it zeroes the progress bar and calls
 * iconSetOps(true).
 */
package net.fenvevex.cmd.client.NG;

import net.fenvevex.cmd.client.Client;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;

public class NGAbort extends NGCommon {
    
    public NGAbort(Modem comserver, MainGUI gui) {
        super(comserver, gui);
    }

    @Override
    protected String doInBackground() throws Exception {
        Thread.currentThread().setName("Abort");

        Client.logger.info("Abort");
        
        dd();
        
        // Clearing after dd() discards any commands still waiting in the queue.
        comServer.txQueue.clear();
        
        getPrompt(20000L);

        return "OK";
    }
    
    @Override
    public void done() {
        
        gui.progressBar.setValue(0);

        iconSetOps(true);
    }
    
}
