/*
 * Starts the client controller on the event thread with no serial device available and checks that
 * it still shows the main window on the Inbox, with a serial-port failure in the status line.
 * Session data is loaded before Brain is built, and init runs before addActions.
 */
package net.fenvevex.cmd.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class BrainTest {

    @Test
    public void startOpensMainWindowWithoutSerialDevice() throws Exception {
        ClientConfig.makeDirs();
        ClientConfig.loadSessionData();
        Brain[] brain = new Brain[1];
        SwingUtilities.invokeAndWait(() -> {
            brain[0] = new Brain();
            brain[0].init();
            brain[0].addActions();
        });
        assertTrue(brain[0].gui.isVisible());
        assertEquals("Inbox", brain[0].gui.getMailbox());
        assertEquals("Failed to open serial port.", brain[0].gui.msgBox.getText());
        brain[0].gui.dispose();
    }
}
