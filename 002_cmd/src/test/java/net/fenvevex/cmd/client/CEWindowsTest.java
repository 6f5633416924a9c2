/*
 * Opens the shared main window through MailWindowsTest and checks two things with the CE client's
 * settings: that attaching files can be cancelled, and that folder views list and preview every
 * Outbox mail. post writes mail straight into Outbox, and columns reads the names the table
 * currently shows.
 */
package net.fenvevex.cmd.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.fenvevex.cmd.client.views.MailWindowsTest.select;

import java.util.ArrayList;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fenvevex.cmd.client.views.CreateAttachGUI;
import net.fenvevex.cmd.client.views.CreateMailGUI;
import net.fenvevex.cmd.client.views.MailWindowsTest;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.utils.Email;
import net.fenvevex.cmd.utils.Mbox;

/** The shared windows with the CE client's own handlers and settings, on the local mailboxes. */
public class CEWindowsTest {

    static MainGUI gui;

    @BeforeClass
    public static void open() throws Exception {
        MailWindowsTest.open();
        gui = MailWindowsTest.gui;
    }

    static void post(String subject, String body, java.util.Date date) throws Exception {
        Email e = new Email();
        // A null date also leaves the recipient empty, which gives a mail with neither.
        e.setTo(date == null ? "" : "bob@example.org");
        e.setFrom("n0call@gateway.example");
        e.setSubject(subject);
        e.setBody(body);
        e.setDate(date);
        Mbox.writeToMailbox(e, "Outbox");
    }

    static List<String> columns() {
        List<String> names = new ArrayList<>();
        // JTable counts only the columns in its view, which can be fewer than the model's.
        for (int i = 0; i < gui.headerTable.getColumnCount(); i++) {
            names.add(gui.headerTable.getColumnName(i));
        }
        return names;
    }

    @Test
    public void attachCancelDropsFilesAddedSinceOpening() throws Exception {
        CreateMailGUI[] compose = new CreateMailGUI[1];
        SwingUtilities.invokeAndWait(() -> compose[0] = new CreateMailGUI(gui, null, "New"));
        CreateAttachGUI attach = MailWindowsTest.attach(compose[0]);
        // An empty task on the event thread runs after any pending ones, so the attach table is
        // filled before it is counted.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, attach.aTable.getRowCount());
        SwingUtilities.invokeAndWait(attach.cancelButton::doClick);
        assertEquals(0, attach.aTable.getRowCount());
        SwingUtilities.invokeAndWait(compose[0]::dispose);
    }

    @Test
    public void foldersListAndPreviewEveryMailInAnyColumnLayout() throws Exception {
        post("zz last", "zz body", new java.util.Date());
        post("bare", "no date", null);
        select("Inbox");
        List<String> mailColumns = columns();
        select("Headers");
        // The Headers folder shows every model column, and returning to Outbox must restore the
        // Inbox layout.
        assertEquals(gui.headerTable.getModel().getColumnCount(), gui.headerTable.getColumnCount());
        select("Outbox");
        assertEquals(mailColumns, columns());
        // a mail without a date or recipients is listed too
        assertEquals(Mbox.countOutbox(), gui.headerTable.getRowCount());

        // sorted by subject, the first row still previews its own message
        SwingUtilities.invokeAndWait(() -> {
            // Sorting by subject, descending, puts "zz last" first. The preview must follow the
            // selected view row, not the model row in the same place.
            gui.headerTable.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(1, SortOrder.DESCENDING)));
            gui.headerTable.setRowSelectionInterval(0, 0);
        });
        assertEquals("zz last", gui.headerTable.getValueAt(0, 1));
        assertTrue(gui.previewText.getText().contains("zz body"));
    }
}
