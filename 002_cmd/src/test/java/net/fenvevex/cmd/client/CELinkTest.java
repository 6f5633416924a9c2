/*
 * Runs the CE client's main window through a whole session against a FarEndLink in ce mode,
 * pressing buttons in the order a user would. The tests run by name, a1 to a7, and they share the
 * window, the local mailboxes and the far end's held mails. Each count therefore builds on the
 * previous test: two mails read, then one more from the mail sent to itself, then the traffic
 * list. FarEndLink.press clicks a button and returns the status text the assertions compare.
 */
package net.fenvevex.cmd.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.fenvevex.cmd.client.views.MailWindowsTest.showing;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.fenvevex.cmd.client.views.CreateMailGUI;
import net.fenvevex.cmd.utils.Mbox;

/**
 * The CE client window (002's Brain through 001's Client) against the far-end stand-in, one
 * command after another as a user would press them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CELinkTest {

    static FarEndLink link;
    static Brain brain;

    /**
     * Holds two mails for N0CALL before the window starts and builds the window on the event
     * thread. It then waits up to 30 seconds (300 polls of 100 ms) for the Get Message button to
     * be enabled before any test presses it.
     */
    @BeforeClass
    public static void start() throws Exception {
        link = new FarEndLink("ce-link", "ce");
        link.hold("N0CALL", "1.eml", "first");
        link.hold("N0CALL", "2.eml", "second");
        SwingUtilities.invokeAndWait(() -> {
            brain = new Brain();
            brain.init();
            brain.addActions();
        });
        for (int i = 0; i < 300 && !brain.gui.getMessageButton.isEnabled(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() {
        brain.gui.dispose();
        link.stop();
    }

    static String press(AbstractButton b) throws Exception {
        return FarEndLink.press(brain.gui, b, brain.gui.getMessageButton, 180);
    }

    /** Opens the main window's Compose and fills it in. */
    static CreateMailGUI compose(String to, String subject, String body) throws Exception {
        // Compose is clicked and filled on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait(brain.gui.composeButton::doClick);
        CreateMailGUI c = (CreateMailGUI) showing(CreateMailGUI.class);
        SwingUtilities.invokeAndWait(() -> {
            c.txtTo.setText(to);
            c.txtSubject.setText(subject);
            c.txtBody.setText(body);
        });
        return c;
    }

    @Test
    public void a1InitReadiesModem() {
        assertEquals("Modem Initialized", brain.gui.msgBox.getText());
    }

    @Test
    public void a2ReadBringsBothHeldMailsToInbox() throws Exception {
        assertEquals("Received mail. Check Inbox.", press(brain.gui.getMessageButton));
        assertEquals(2, Mbox.countInbox());
        assertEquals(0, link.held("N0CALL"));
        assertEquals("No mail waiting for you on the server.", press(brain.gui.getMessageButton));
    }

    @Test
    public void a3SendDeliversComposedMailsAndEmptiesOutbox() throws Exception {
        // longer than one 3072-character chunk, so it goes out in two echoed pieces
        CreateMailGUI mine = compose("n0call at gateway", "to myself", "over the link ".repeat(300));
        // This uses invokeLater, not invokeAndWait, because the address warning is modal and would
        // block this thread until it is dismissed. The test instead finds the dialog, reads its
        // message and closes it.
        SwingUtilities.invokeLater(mine.postButton::doClick);
        JOptionPane warning = (JOptionPane) ((JDialog) showing(JDialog.class, JOptionPane.class)).getContentPane().getComponent(0);
        String said = warning.getMessage().toString();
        SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(warning)::dispose);
        assertEquals("Address \"n0call at gateway\" is not formatted properly.", said);
        SwingUtilities.invokeAndWait(() -> {
            mine.txtTo.setText("n0call@gateway.example");
            mine.postButton.doClick();
        });
        SwingUtilities.invokeAndWait(compose("someone@example.org", "out", "over the link").postButton::doClick);
        assertEquals(2, Mbox.countOutbox());
        // The first Outbox mail carries the sender address that the compose window filled in.
        assertEquals(mine.txtFrom.getText(), Mbox.getMsg(1, "Outbox").getFrom()[0].toString());
        assertEquals("Mail Sent.", press(brain.gui.sendMailButton));
        assertEquals(0, Mbox.countOutbox());
        // The mail to N0CALL is held for that station again, and the other mail goes to the far
        // end's outgoing mails.
        assertEquals(1, link.held("N0CALL"));
        assertEquals(1, link.held("outgoing"));
    }

    @Test
    public void a4BothReadsAndSends() throws Exception {
        SwingUtilities.invokeAndWait(compose("someone@example.org", "again", "over the link").postButton::doClick);
        press(brain.gui.SendReceiveButton);
        // The mail sent to itself in a3 arrives as the third Inbox mail, while the new mail joins
        // outgoing.
        assertEquals(3, Mbox.countInbox());
        assertEquals(0, Mbox.countOutbox());
        assertEquals(2, link.held("outgoing"));
    }

    @Test
    public void a5NtmFilesTrafficListInInbox() throws Exception {
        link.hold("N0CALL", "3.eml", "listed");
        assertEquals("Received NTM. Check Inbox.", press(brain.gui.ntmButton));
        assertTrue(brain.gui.ntmButton.isEnabled());
        assertEquals(4, Mbox.countInbox());
        assertEquals("Notice to Mariners", Mbox.getMsg(4, "Inbox").getSubject());
        assertTrue(Mbox.getMsg(4, "Inbox").getContent().toString().contains("listed"));
    }

    @Test
    public void a6AbortCancelsCommand() throws Exception {
        SwingUtilities.invokeAndWait(brain.gui.getMessageButton::doClick);
        // The pause lets the read command get under way before Abort is pressed. The test then
        // waits up to 30 seconds for the disconnect and checks that the far end logged ESC dd.
        Thread.sleep(500);
        press(brain.gui.abortButton);
        for (int i = 0; i < 300 && !brain.gui.msgBox.getText().equals("Disconnected."); i++) {
            Thread.sleep(100);
        }
        assertEquals("Disconnected.", brain.gui.msgBox.getText());
        assertTrue(Files.readString(new File(link.dir, "farend.log").toPath()).contains("\u001bdd\n"));
    }

    @Test
    public void a7NoResponseGivesRetries() throws Exception {
        // An unknown gateway call gets no answer from the far end. The call is restored in finally
        // so that a failure cannot leave it set.
        ClientConfig.put("serverCall", "XX9999");
        try {
            assertEquals("Unable to retrieve messages. Too many retries.", press(brain.gui.getMessageButton));
        } finally {
            ClientConfig.put("serverCall", "GW1");
        }
    }
}
