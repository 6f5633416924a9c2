/*
 * Base SwingWorker for NG tasks, holding the modem, GUI and connection settings that subclasses
 * share. loadCalls reads the server and client calls and user name from ClientConfig and decrypts
 * the stored password into a colon-joined payload. process shows each published message on the
 * status line, and the default done() and doInBackground only report a fixed result.
 */
package net.fenvevex.cmd.client.NG;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Print;
import net.fenvevex.net.crypto.des.DES;

public class NGCommandWorker extends SwingWorker<String, String> {

    String payload;
    MainGUI gui;

    String commandName;
    Modem comServer;

    boolean runflag;
    String rxBuffer;
    String results;
    Code status;

    String server;
    String client;
    String username;
    String pw;

    public long timeout = 5000;
    public char ESC = 27;
    public char LF = 10;
    public String prompt = "cmd:";

    public NGCommandWorker(Modem comserver, MainGUI gui) {
        this.comServer = comserver;
        this.gui = gui;
    }

    public void loadCalls() {
        server = ClientConfig.get("serverCall");
        client = ClientConfig.get("clientCall");
        username = ClientConfig.getUserName();
        String pwCT = ClientConfig.get("password");
        pw = DES.decryptCT("YOUR_DES_KEY", pwCT);
        // Example: server "A", client "B" and decrypted password "p" give payload "A:B:p".
        payload = server + ":" + client + ":" + pw;
    }

    /**
     * SwingWorker runs this on the event thread with publish calls batched together, so several
     * messages can arrive at once and the status ends on the last.
     */
    @Override
    protected void process(final List<String> chunks) {
        for (String st : chunks) {
            Print.msg(st);
            gui.setStatus(st);
        }
    }

    @Override
    public void done() {
        // EDT
        if (!isCancelled()) {
            System.out.println("Back on EDT - Done - default");
            try {
                // get() returns without waiting here because done() runs only after doInBackground
                // has finished; an exception thrown there arrives as ExecutionException.
                String myResults = get();
                gui.setStatusText(myResults);
                System.out.println(myResults);

            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(NGCommandWorker.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else {
            gui.setStatusText("Cancelled");
        }
    }

    @Override
    protected String doInBackground() throws Exception {            // Separate thread
        // Subclasses override this; the base version returns a fixed string.
        return "Hi there";
    }
}
