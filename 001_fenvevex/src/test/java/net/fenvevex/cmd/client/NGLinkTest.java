/*
 * Runs a fixed sequence, ordered by method name, in which later tests depend on state left by
 * earlier ones. a2 registers and stores the session key, a4 lists the two held mails, a5 downloads
 * the one marked G, a6 adds a third mail on the gateway and a7 deletes one. One FarEndLink and one
 * Brain serve the whole class; they start before the first test and are disposed after the last.
 * Results are read from the status line through press, which treats the list button being enabled
 * again as the sign that the command has finished.
 */
package net.fenvevex.cmd.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.fenvevex.cmd.database.AccountManager;
import net.fenvevex.cmd.engine.common.Code;
import net.fenvevex.cmd.utils.Email;
import net.fenvevex.cmd.utils.Mbox;

/**
 * The NG client window against the far-end stand-in, one command after another as a user would
 * press them; each test leaves the link disconnected and the buttons enabled.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NGLinkTest {

    static FarEndLink link;
    static Brain brain;

    @BeforeClass
    public static void start() throws Exception {
        link = new FarEndLink("ng-link", "ng");
        // Two mails wait on the gateway before the client starts; the second has no Subject
        // header.
        link.hold("N0CALL", "1.eml", "first");
        link.hold("N0CALL", "2.eml", null);
        SwingUtilities.invokeAndWait(() -> {
            brain = new Brain();
            brain.init();
            brain.addActions();
        });
    }

    @AfterClass
    public static void stop() {
        brain.gui.dispose();
        link.stop();
    }

    /** Presses a button and waits until the command has re-enabled the buttons. */
    static String press(AbstractButton b) throws Exception {
        // Allows up to 120 s per command.
        return FarEndLink.press(brain.gui, b, brain.gui.listMailButton, 120);
    }

    @Test
    public void a1InitReadiesModem() throws Exception {
        // Waits up to 10 s for start-up initialisation to re-enable the buttons.
        for (int i = 0; i < 100 && !brain.gui.listMailButton.isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertEquals("Ready.", brain.gui.msgBox.getText());
        assertTrue(brain.gui.listMailButton.isEnabled());
    }

    @Test
    public void a2FirstConnectRegistersThenListWorks() throws Exception {
        // The gateway has no session key for N0CALL yet: FAIL:0, register, disconnect.
        assertEquals(Code.DISCONNECT.getDescription(), press(brain.gui.listMailButton));
        // The client's stored session key for GW1 must equal the gateway's N0CALL.key file, so
        // both ends hold the same key.
        String key = new AccountManager(ClientConfig.getAccountFile()).getStation("GW1").getSessionKey();
        assertEquals(Files.readString(new File(link.gateway, "N0CALL.key").toPath()), key);
    }

    @Test
    public void a3RegisterMakesNewSessionKey() throws Exception {
        String old = Files.readString(new File(link.gateway, "N0CALL.key").toPath());
        // Clicked directly rather than through press, because the status must be sampled while the
        // buttons are still disabled.
        SwingUtilities.invokeAndWait(brain.gui.updateButton::doClick);
        // the window keeps painting: the status shows while the link is being torn down
        boolean shown = false;
        // Up to 1200 samples at 100 ms, 120 s; each sample reads the status and the button state
        // together on the event thread, so both belong to the same moment.
        for (int i = 0; i < 1200 && !brain.gui.listMailButton.isEnabled(); i++) {
            String[] s = new String[1];
            boolean[] ready = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                s[0] = brain.gui.msgBox.getText();
                ready[0] = brain.gui.listMailButton.isEnabled();
            });
            // Counts only if the message appears while the list button is still disabled.
            shown |= "New session key created.".equals(s[0]) && !ready[0];
            Thread.sleep(100);
        }
        assertTrue(shown);
        assertEquals("New session key created.", brain.gui.msgBox.getText());
        String key = new AccountManager(ClientConfig.getAccountFile()).getStation("GW1").getSessionKey();
        assertEquals(Files.readString(new File(link.gateway, "N0CALL.key").toPath()), key);
        assertTrue(!key.equals(old));
    }

    @Test
    public void a4ListFillsHeaders() throws Exception {
        assertEquals("Check Headers in Gateway Folder for list.", press(brain.gui.listMailButton));
        // Two held mails give two header records. Record 1 carries the subject "first" between
        // tildes; record 2 carries the placeholder because its mail has no Subject header.
        assertEquals(2, Mbox.countHeaders());
        assertTrue(Mbox.getHeaderInfo(1).contains("~first~"));
        assertTrue(Mbox.getHeaderInfo(2).contains("~No Subject~"));
    }

    @Test
    public void a5ReadBringsMarkedMailToInbox() throws Exception {
        // Marking header 1 with G selects it for download; afterwards no header may remain marked
        // G.
        Mbox.updateHeader(1, "G");
        assertEquals("Received mail. Check Inbox.", press(brain.gui.getMessageButton));
        assertEquals(1, Mbox.countInbox());
        assertEquals("first", Mbox.getMsg(1, "Inbox").getSubject());
        assertEquals("", Mbox.getMarkedHeaderNums("G"));
    }

    @Test
    public void a6SendMovesOutboxToSentAndGatewayHoldsIt() throws Exception {
        Email e = new Email();
        e.setTo("n0call@gateway.example");
        e.setFrom("n0call@gateway.example");
        e.setSubject("to myself");
        e.setBody("sent over the link");
        Mbox.writeToOutbox(e);
        assertEquals("Mail Sent.", press(brain.gui.sendMailButton));
        assertEquals(0, Mbox.countOutbox());
        assertEquals(1, Mbox.countMailBox("Sent"));
        // The gateway held 2 mails for N0CALL; the mail sent to the station itself makes 3.
        assertEquals(3, link.held("N0CALL"));
    }

    @Test
    public void a7DeleteRemovesMarkedMailOnGateway() throws Exception {
        // X marks header 2 for deletion, leaving 2 mails on the gateway and 1 local header.
        Mbox.updateHeader(2, "X");
        assertEquals("Messages deleted.", press(brain.gui.deleteButton));
        assertEquals(2, link.held("N0CALL"));
        assertEquals(1, Mbox.countHeaders());
    }

    @Test
    public void a8BothReadsAndSends() throws Exception {
        // Lists first so the header numbers match what the gateway holds now, before marking
        // header 2 for download. The Inbox grows from 1 to 2, and the mail for an outside address
        // lands in the gateway's outgoing folder.
        press(brain.gui.listMailButton);
        Mbox.updateHeader(2, "G");
        Email e = new Email();
        e.setTo("someone@example.org");
        e.setFrom("n0call@gateway.example");
        e.setSubject("out");
        e.setBody("for the internet");
        Mbox.writeToOutbox(e);
        press(brain.gui.SendReceiveButton);
        assertEquals(2, Mbox.countInbox());
        assertEquals(0, Mbox.countOutbox());
        assertEquals(1, link.held("outgoing"));
    }

    @Test
    public void a9AbortCancelsCommand() throws Exception {
        // Starts a list without waiting, then aborts 1.5 s later while the command is still
        // running.
        SwingUtilities.invokeAndWait(brain.gui.listMailButton::doClick);
        Thread.sleep(1500);
        press(brain.gui.abortButton);
        // The abort worker forces the disconnect, then waits up to 20 s for one more prompt.
        Thread.sleep(22000);
        assertEquals("Command cancelled by user.", brain.gui.msgBox.getText());
        assertTrue(Files.readString(new File(link.dir, "farend.log").toPath()).endsWith("link> \u001bdd\n"));
    }

    @Test
    public void b1WrongPasswordGivesBadPassword() throws Exception {
        // Restored in finally so later tests connect with the right password.
        FarEndLink.setPassword("wrong");
        try {
            assertEquals(Code.BADPASSWORD.getDescription(), press(brain.gui.listMailButton));
        } finally {
            FarEndLink.setPassword("secret");
        }
    }

    @Test
    public void b2NoResponseGivesRetriesAndErrorLamp() throws Exception {
        // No station answers to this call, so the client retries until it gives up and the error
        // lamp turns red.
        ClientConfig.put("serverCall", "XX9999");
        try {
            assertEquals(Code.RETRIES.getDescription(), press(brain.gui.listMailButton));
            Thread.sleep(500);
            assertEquals(Color.red, brain.gui.statusError.getBackground());
        } finally {
            ClientConfig.put("serverCall", "GW1");
        }
        // A successful command afterwards must turn the lamps back to gray; the sleeps let the
        // lamp updates arrive after the buttons are enabled.
        press(brain.gui.listMailButton);
        Thread.sleep(500);
        assertEquals(Color.GRAY, brain.gui.statusError.getBackground());
        assertEquals(Color.GRAY, brain.gui.statusBit6.getBackground());
    }

    @Test
    public void b3StationWithoutMailboxGetsNoInbox() throws Exception {
        // Renaming the station's folder makes the gateway report no inbox; finally puts it back.
        new File(link.gateway, "N0CALL").renameTo(new File(link.gateway, "N0CALL.away"));
        try {
            assertEquals(Code.NOINBOX.getDescription(), press(brain.gui.listMailButton));
        } finally {
            new File(link.gateway, "N0CALL.away").renameTo(new File(link.gateway, "N0CALL"));
        }
    }
}
