/*
 * Drives MainGUI and its compose, read, edit, attachment and popup-menu paths against the real
 * local mailboxes, and checks results through Mbox counts and table contents. One MainGUI is
 * opened for the whole class and shared through the static gui field. Tests do not clean up, so
 * each records counts before acting and compares differences. Helpers fill compose windows, poll
 * for showing windows by type, select folders in the tree and pick popup items after a synthetic
 * right-click.
 */
package net.fenvevex.cmd.client.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.GUIHandlers.MailTree;
import net.fenvevex.cmd.utils.Mbox;

/** The main window and its mail dialogs on the local mailboxes, driven as a user would. */
public class MailWindowsTest {

    public static MainGUI gui;

    @BeforeClass
    public static void open() throws Exception {
        ClientConfig.makeDirs();
        ClientConfig.loadSessionData();
        SwingUtilities.invokeAndWait(() -> {
            gui = new MainGUI();
            gui.setVisible(true);
        });
    }

    static CreateMailGUI compose(String to, String subject, String body) throws Exception {
        CreateMailGUI[] c = new CreateMailGUI[1];
        SwingUtilities.invokeAndWait(() -> {
            c[0] = new CreateMailGUI(gui, null, "New");
            c[0].txtTo.setText(to);
            c[0].txtSubject.setText(subject);
            c[0].txtBody.setText(body);
        });
        return c[0];
    }

    /** Waits for a showing window of a type, whose first content component is of another. */
    public static Window showing(Class<?> type, Class<?>... content) throws Exception {
        // Polls 50 times at 100 ms, about 5 s. The content filter looks only at the first content
        // component and casts the window to JDialog, so a content type only works for dialogs.
        for (int i = 0; i < 50; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && (content.length == 0
                        || content[0].isInstance(((JDialog) w).getContentPane().getComponent(0)))) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static void select(String box) throws Exception {
        SwingUtilities.invokeAndWait(() -> gui.mailTree.setSelectionPath(
                MailTree.find((DefaultMutableTreeNode) gui.mailTree.getModel().getRoot(), box)));
    }

    /** Opens a compose window's attachments and adds target/attached.txt through the file chooser. */
    public static CreateAttachGUI attach(CreateMailGUI compose) throws Exception {
        File file = new File("target/attached.txt");
        Files.writeString(file.toPath(), "attached text");
        // Posted with invokeLater so the test thread stays free to find the windows the click
        // opens.
        SwingUtilities.invokeLater(compose.attachButton::doClick);
        CreateAttachGUI attach = (CreateAttachGUI) showing(CreateAttachGUI.class);
        SwingUtilities.invokeLater(attach.attachButton::doClick);
        // The file chooser is found as a dialog whose first content component is a JFileChooser.
        JFileChooser chooser = (JFileChooser) ((JDialog) showing(JDialog.class, JFileChooser.class)).getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            // Selecting and approving on the event thread stands in for a user picking the file.
            chooser.setSelectedFile(file.getAbsoluteFile());
            chooser.approveSelection();
        });
        return attach;
    }

    @Test
    public void composePostsSavesDraftAndRefusesEmptyTo() throws Exception {
        // Counts taken first, because the mailboxes persist across tests and runs.
        int out = Mbox.countOutbox();
        int drafts = Mbox.countMailBox("Drafts");
        CreateMailGUI post = compose("bob@example.org", "posted", "hello");
        CreateAttachGUI attach = attach(post);
        SwingUtilities.invokeAndWait(attach.okButton::doClick);
        SwingUtilities.invokeAndWait(post.postButton::doClick);
        assertEquals(out + 1, Mbox.countOutbox());
        // The posted mail is last in the Outbox, at 1-based index out + 1. With an attachment its
        // content is a Multipart, and part 1, after the body at part 0, must carry the file's
        // name.
        Multipart parts = (Multipart) Mbox.getMsg(out + 1, "Outbox").getContent();
        assertEquals("attached.txt", parts.getBodyPart(1).getFileName());
        // A draft with an empty To is accepted, unlike posting.
        CreateMailGUI draft = compose("", "", "not yet");
        SwingUtilities.invokeAndWait(draft.saveDraftButton::doClick);
        assertEquals(drafts + 1, Mbox.countMailBox("Drafts"));

        CreateMailGUI empty = compose("", "no one", "hello");
        // The click opens an option-pane dialog, so it is posted with invokeLater and the test
        // thread can read and dispose the warning.
        SwingUtilities.invokeLater(empty.postButton::doClick);
        JDialog warning = (JDialog) showing(JDialog.class, JOptionPane.class);
        String said = ((JOptionPane) warning.getContentPane().getComponent(0)).getMessage().toString();
        SwingUtilities.invokeAndWait(warning::dispose);
        assertEquals("Address can't be blank.", said);
        // Gives any late action time to run before checking that nothing reached the Outbox.
        Thread.sleep(500);
        assertEquals(out + 1, Mbox.countOutbox());
    }

    @Test
    public void browseFillsTableAndPreview() throws Exception {
        SwingUtilities.invokeAndWait(compose("bob@example.org", "browse me", "preview body").postButton::doClick);
        select("Outbox");
        int rows = Mbox.countOutbox();
        // After the folder is selected, the table shows one row per Outbox message.
        assertEquals(rows, gui.headerTable.getRowCount());
        assertEquals("Outbox", gui.getMailbox());
        SwingUtilities.invokeAndWait(() -> gui.headerTable.setRowSelectionInterval(0, 0));
        assertTrue(gui.previewText.getText().length() > 0);

        // sorted by subject, the first row still previews its own message
        SwingUtilities.invokeAndWait(compose("bob@example.org", "zz last", "zz body").postButton::doClick);
        // Switching away and back reloads the table with the newly posted mail.
        select("Inbox");
        select("Outbox");
        SwingUtilities.invokeAndWait(() -> {
            // Sorting column 1, the subject, in descending order puts "zz last" at view row 0. The
            // preview must show that message, so the selection has to map the view row to the
            // right message.
            gui.headerTable.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(1, SortOrder.DESCENDING)));
            gui.headerTable.setRowSelectionInterval(0, 0);
        });
        assertEquals("zz last", gui.headerTable.getValueAt(0, 1));
        assertTrue(gui.previewText.getText().contains("zz body"));
        // Sorting is reset so later tests see unsorted rows.
        SwingUtilities.invokeAndWait(() -> gui.headerTable.getRowSorter().setSortKeys(null));
    }

    @Test
    public void mailWithoutDateSenderOrRecipientsIsListed() throws Exception {
        // The message has a subject, a text body and an empty To header, with no From set. It must
        // still be listed after a folder switch and after updateTable.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setSubject("bare");
        m.setHeader("To", "");
        m.setText("no date");
        Mbox.writeToBox("Inbox", m);
        select("Outbox");
        select("Inbox");
        assertEquals(Mbox.countInbox(), gui.headerTable.getRowCount());
        // as a finished command refreshes it
        SwingUtilities.invokeAndWait(gui::updateTable);
        assertEquals(Mbox.countInbox(), gui.headerTable.getRowCount());
    }

    @Test
    public void readReplyAndForwardOpenComposeFilledIn() throws Exception {
        SwingUtilities.invokeAndWait(compose("bob@example.org", "topic", "first words").postButton::doClick);
        int n = Mbox.countOutbox();
        ReadMailGUI[] read = new ReadMailGUI[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Built from the last Outbox message; reply and forward each open a compose window
                // titled Reply or Forward.
                read[0] = new ReadMailGUI(gui, Mbox.getMsg(n, "Outbox"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            read[0].replyButton.doClick();
            read[0].forwardButton.doClick();
        });
        String reply = null;
        String forward = null;
        // Every showing compose window is disposed, including ones left by earlier tests; only the
        // Reply and Forward titles are read.
        for (Window w : Window.getWindows()) {
            if (w instanceof CreateMailGUI && w.isShowing()) {
                CreateMailGUI c = (CreateMailGUI) w;
                if (c.getTitle().equals("Reply")) reply = c.txtSubject.getText() + "|" + c.txtTo.getText();
                if (c.getTitle().equals("Forward")) forward = c.txtSubject.getText() + "|" + c.txtBody.getText();
                c.dispose();
            }
        }
        // The reply's To must be ClientConfig.getUserName(), and its subject gains "Re: ".
        assertEquals("Re: topic|" + ClientConfig.getUserName(), reply);
        assertTrue(forward.startsWith("Fwd: topic|") && forward.contains("first words"));
    }

    @Test
    public void editSavesBackIntoSameBox() throws Exception {
        SwingUtilities.invokeAndWait(compose("bob@example.org", "draft one", "text").saveDraftButton::doClick);
        int n = Mbox.countMailBox("Drafts");
        SwingUtilities.invokeAndWait(() -> {
            // EditGUI takes the message number as text. Saving must replace the message rather
            // than add one, so the count is unchanged; all messages are searched for the new
            // subject because its position may change.
            EditGUI edit = new EditGUI("" + n, "Drafts", gui);
            edit.txtSubject.setText("draft two");
            edit.saveButton.doClick();
        });
        assertEquals(n, Mbox.countMailBox("Drafts"));
        boolean found = false;
        for (int i = 1; i <= n; i++) {
            found |= "draft two".equals(Mbox.getMsg(i, "Drafts").getSubject());
        }
        assertTrue(found);
    }

    /**
     * Like the button search in AddressBookTest, but only showing items match, so items of hidden
     * menus are skipped; returns the first match found depth-first.
     */
    static JMenuItem item(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JMenuItem && k.isShowing() && text.equals(((JMenuItem) k).getText())) {
                return (JMenuItem) k;
            }
            JMenuItem found = k instanceof Container ? item((Container) k, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Selects the first row of a folder, right-clicks it and picks the named popup item. */
    static void popup(String box, String text) throws Exception {
        select(box);
        SwingUtilities.invokeAndWait(() -> {
            gui.headerTable.setRowSelectionInterval(0, 0);
            Rectangle r = gui.headerTable.getCellRect(0, 1, true);
            // Synthetic right-button press with the popup-trigger flag set, 2 pixels inside row
            // 0's subject cell.
            gui.headerTable.dispatchEvent(new MouseEvent(gui.headerTable, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
        });
        SwingUtilities.invokeAndWait(() -> {
            // Every window is searched, because the popup is not a child of the table.
            for (Window w : Window.getWindows()) {
                JMenuItem m = item(w, text);
                if (m != null) {
                    m.doClick();
                    return;
                }
            }
            throw new AssertionError("no popup item " + text);
        });
    }

    @Test
    public void popupMovesTrashesDeletesAndMarksHeaders() throws Exception {
        SwingUtilities.invokeAndWait(compose("bob@example.org", "to move", "x").postButton::doClick);
        int out = Mbox.countOutbox();
        int drafts = Mbox.countMailBox("Drafts");
        int trash = Mbox.countMailBox("Trash");
        // Moving from the Outbox takes one mail out and puts one in Drafts. Delete in Drafts moves
        // that mail to Trash, and Delete Forever removes it from Trash.
        popup("Outbox", "Move to Drafts Folder");
        assertEquals(out - 1, Mbox.countOutbox());
        assertEquals(drafts + 1, Mbox.countMailBox("Drafts"));
        popup("Drafts", "Delete");
        assertEquals(drafts, Mbox.countMailBox("Drafts"));
        assertEquals(trash + 1, Mbox.countMailBox("Trash"));
        popup("Trash", "Delete Forever");
        assertEquals(trash, Mbox.countMailBox("Trash"));

        Mbox.clearHeader();
        // One tilde-separated header record numbered 1, whose last field is the mark, "-" for
        // none. The popup items set it to G, then X, then back to "-".
        Mbox.appendToHeader("1~a@b~s~d~10~<id1>~-\r\n");
        popup("Headers", "Mark for Download");
        assertEquals("1", Mbox.getMarkedHeaderNums("G"));
        popup("Headers", "Mark for Deletion");
        assertEquals("1", Mbox.getMarkedHeaderNums("X"));
        popup("Headers", "Unmark");
        assertEquals("1", Mbox.getMarkedHeaderNums("-"));
        popup("Headers", "Erase All Headers");
        assertEquals(0, Mbox.countHeaders());
    }
}
