/*
 * Prepares the main window for the NG version. It shows the window, hides the connect, disconnect,
 * ntm and update buttons, and shows the rest. It then disables all eight operation buttons, so
 * none can be used until a later step, such as a successful modem init, enables them.
 */
package net.fenvevex.cmd.client.NG;

import net.fenvevex.cmd.client.Version;
import net.fenvevex.cmd.client.views.MainGUI;

public class NGGUI_Setup {

    MainGUI gui;

    Version ver;

    /**
     * The version is always NG, whatever window is passed.
     */
    public NGGUI_Setup(MainGUI gui) {
        ver = Version.NG;
        this.gui = gui;
    }

    public void execute() {
        gui.setVisible(true);

        // Set the icons for this version of the gui.
        gui.connectButton.setVisible(false);
        gui.disconnectButton.setVisible(false);
        gui.abortButton.setVisible(true);
        gui.sendMailButton.setVisible(true);
        gui.getMessageButton.setVisible(true);
        gui.SendReceiveButton.setVisible(true);
        gui.ntmButton.setVisible(false);
        gui.deleteButton.setVisible(true);
        gui.updateButton.setVisible(false);
        gui.listMailButton.setVisible(true);

        gui.abortButton.setEnabled(false);
        gui.sendMailButton.setEnabled(false);
        gui.SendReceiveButton.setEnabled(false);
        gui.getMessageButton.setEnabled(false);
        gui.ntmButton.setEnabled(false);
        gui.deleteButton.setEnabled(false);
        gui.updateButton.setEnabled(false);
        gui.listMailButton.setEnabled(false);
    }
}
