/*
 * Modal notice shown when a header could not be marked for download because the message is larger
 * than the maxsize setting. It shows itself when built.
 */
package net.fenvevex.cmd.client.views;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Warnings {

    public Warnings(JFrame parent, boolean modal) {
        JOptionPane pane = new JOptionPane("A message is larger than the maximum size and was not marked for download.",
                JOptionPane.WARNING_MESSAGE);
        javax.swing.JDialog d = pane.createDialog(parent, "Warning");
        d.setModal(modal);
        d.setVisible(true);
    }
}
