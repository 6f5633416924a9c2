/*
 * Tests Mbox's numbered mailboxes and its header list. Each header line is a tilde-separated
 * record, and its trailing mark can be set, cleared, deleted and renumbered.
 */
package net.fenvevex.cmd.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import net.fenvevex.cmd.client.ClientConfig;

/** Mbox's rules for moving and deleting mail and for marking gateway headers. */
public class MboxTest {

    @Test
    public void moveAndDeleteKeepCounts() throws Exception {
        ClientConfig.makeDirs();
        Mbox.deleteAllMsg("Outbox");
        for (String s : new String[] {"a", "b", "c"}) {
            Email e = new Email();
            e.setTo("bob@example.org");
            e.setFrom("n0call@gateway.example");
            e.setSubject(s);
            e.setBody(s);
            Mbox.writeToOutbox(e);
        }
        int sent = Mbox.countMailBox("Sent");
        // Message numbers are 1-based. Moving 2 takes "b" to the end of Sent and renumbers Outbox,
        // so "c" becomes 2.
        Mbox.moveBoxes(new ArrayList<>(Arrays.asList(2)), "Outbox", "Sent");
        assertEquals(2, Mbox.countOutbox());
        assertEquals(sent + 1, Mbox.countMailBox("Sent"));
        assertEquals("b", Mbox.getMsg(sent + 1, "Sent").getSubject());
        assertEquals("c", Mbox.getMsg(2, "Outbox").getSubject());
        // Deleting 1 removes "a", which leaves "c" as Outbox message 1.
        Mbox.deleteMultiMsgs(new ArrayList<>(Arrays.asList(1)), "Outbox");
        assertEquals(1, Mbox.countOutbox());
        assertEquals("c", Mbox.getMsg(1, "Outbox").getSubject());
    }

    @Test
    public void headerMarksDeleteAndReindex() {
        ClientConfig.makeDirs();
        Mbox.clearHeader();
        for (int i = 1; i <= 3; i++) {
            // Each line carries its number first, the message ID sixth and the mark, "-" here,
            // last.
            Mbox.appendToHeader(i + "~a@b~s" + i + "~d~10~<id" + i + ">~-\r\n");
        }
        Mbox.updateHeader(1, "G");
        Mbox.updateHeader(3, "G");
        Mbox.updateHeader(2, "X");
        assertEquals("1,3", Mbox.getMarkedHeaderNums("G"));
        assertEquals("<id3>", Mbox.getHeaderMsgID("3"));
        Mbox.resetHeader("1");
        assertEquals("3", Mbox.getMarkedHeaderNums("G"));
        Mbox.deleteHeader(Mbox.getMarkedHeaderNums("X"));
        Mbox.reindexHeader();
        assertEquals(2, Mbox.countHeaders());
        assertEquals("2", Mbox.getMarkedHeaderNums("G"));
    }
}
