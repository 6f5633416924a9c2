/*
 * Puts the main window into its CE layout at start-up: shows it, fills the version box from
 * Version.CE, hides the controls that this layout does not use, and shows the five CE buttons in a
 * disabled state.
 */
package net.fenvevex.cmd.client.CE;

import net.fenvevex.cmd.client.Version;
import net.fenvevex.cmd.client.views.MainGUI;

/**
 * GUI setup for the CE version Initial setup on load
 *
 */
public class GUI_Setup {

    MainGUI gui;
    Version ver = Version.CE;

    public GUI_Setup(MainGUI gui) {
        this.gui = gui;
    }

    public void execute() {
        gui.setVisible(true);
        gui.versionBox.setText(ver.getNumber());
        // Hide the buttons not used by this version
        gui.connectButton.setVisible(false);
        gui.disconnectButton.setVisible(false);
        gui.deleteButton.setVisible(false);
        gui.updateButton.setVisible(false);
        gui.listMailButton.setVisible(false);
        // Enable the button panel
        gui.abortButton.setVisible(true);
        gui.sendMailButton.setVisible(true);
        gui.getMessageButton.setVisible(true);
        gui.SendReceiveButton.setVisible(true);
        gui.ntmButton.setVisible(true);
        
        // Disable the buttons initially
        gui.abortButton.setEnabled(false);
        
        // With abort already disabled, all five CE buttons start disabled; iconSetOps in
        // GUI_Commands is where abort is turned back on, and the other four only when it is passed
        // true.
        gui.sendMailButton.setEnabled(false);
        gui.SendReceiveButton.setEnabled(false);
        gui.getMessageButton.setEnabled(false);
        gui.ntmButton.setEnabled(false);
        
    }
}
