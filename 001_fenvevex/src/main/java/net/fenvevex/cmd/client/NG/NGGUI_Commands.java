/*
 * Dispatches command strings from the main window to background workers that drive the modem. Most
 * commands set a status message, disable the operation buttons, start a SwingWorker subclass, and
 * keep it in currentCommand so that ABORT can cancel it. ABORT starts its own abort worker, then
 * cancels the remembered worker and re-enables the buttons. INIT does not touch the buttons or
 * currentCommand, and it waits until its worker has finished. Unrecognized strings do nothing.
 */
package net.fenvevex.cmd.client.NG;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import net.fenvevex.cmd.client.Command;
import net.fenvevex.cmd.client.Version;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.comserver.Modem;
import net.fenvevex.cmd.utils.Print;

public class NGGUI_Commands implements Command {

    MainGUI gui;
    Modem comServer;

    Version ver;
    /**
     * Holds the last worker started by READ, DELETE, SEND, BOTH, LIST or UPDATE. It is overwritten
     * on each start and never cleared, so ABORT may cancel a worker that has already finished,
     * which has no effect.
     */
    SwingWorker currentCommand;

    public NGGUI_Commands(Version ver, MainGUI gui, Modem comServer) {
        this.ver = ver;
        this.comServer = comServer;
        this.gui = gui;
    }

    @Override
    public Version getVersion() {
        return ver;
    }

    @Override
    public void execute(String command) {

        switch (command) {

            case "ABORT":
                gui.setStatus("Aborting");
                NGAbort abort = new NGAbort(comServer, gui);
                abort.execute();
                // This is null only until the first worker has been started.
                if (currentCommand != null) {
                    Print.msg("Cancel Thread");
                    // Passing true interrupts the worker thread if it is still running, so a
                    // worker blocked in a queue poll wakes with InterruptedException.
                    currentCommand.cancel(true);                  
                }
                iconSetOps(true);
                break;
            case "READ":
                gui.setStatus("Downloading mail from sever.");
                iconSetOps(false);
                NGRead read = new NGRead(comServer, gui);
                read.execute();
                currentCommand = read;
                break;
            case "DELETE":
                gui.setStatus("Deleting mail from sever.");
                iconSetOps(false);
                NGDelete delete = new NGDelete(comServer, gui);
                delete.execute();
                currentCommand = delete;
                break;
            case "SEND":
                gui.setStatus("Sending Mail.");
                iconSetOps(false);
                NGSend send = new NGSend(comServer, gui);
                send.execute();
                currentCommand = send;
                break;
            case "INIT":
                NGInit init = new NGInit(comServer, gui);
                init.execute();
                // The calling thread checks isDone once a second, so INIT returns up to a second
                // after the init worker completes.
                while (!init.isDone()) {
                    try {
                        // Block the calling thread until NGInit has finished.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        // An interrupt is only logged, and the loop keeps waiting.
                        Logger.getLogger(NGGUI_Commands.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // This returns rather than breaks. Button states are left for the init worker's
                // done() to set.
                return;
            case "BOTH":
                gui.setStatus("Connecting to server. Sending and Receiving Mail.");
                iconSetOps(false);
                NGBoth both = new NGBoth(comServer, gui);
                both.execute();
                currentCommand = both;
                break;
            case "LIST":
                gui.setStatus("Retrieving a list of messages from the Internet.");
                iconSetOps(false);
                NGList list = new NGList(comServer, gui);
                list.execute();
                currentCommand = list;
                break;
            case "UPDATE":
                gui.setStatus("Registering with the gateway. Creating session key.");
                iconSetOps(false);
                NGRegister reg = new NGRegister(comServer, gui);
                reg.execute();
                currentCommand = reg;
                break;
        }
    }

    /**
     * The abort button is always enabled, and every other operation button follows state. The
     * server indicator turns red in both cases.
     */
    private void iconSetOps(boolean state) {
        gui.abortButton.setEnabled(true);
        gui.getMessageButton.setEnabled(state);
        gui.sendMailButton.setEnabled(state);
        gui.SendReceiveButton.setEnabled(state);
        gui.ntmButton.setEnabled(state);
        gui.updateButton.setEnabled(state);
        gui.deleteButton.setEnabled(state);
        gui.listMailButton.setEnabled(state);
        gui.serverBox.setBackground(Color.red);
    }
}
