/*
 * Tests the address book in two ways. One test edits the table model, saves it to addressbook.txt
 * in the mail directory and reloads it, including a line appended by hand that holds a name only.
 * The other opens the book from a compose window, checks that the email cell refuses invalid text,
 * and checks that Use copies the selected row's address into the compose window's To field. Both
 * tests call ClientConfig.makeDirs first so the mail directory exists before anything reads or
 * writes it.
 */
package net.fenvevex.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.views.CreateMailGUI;
import net.fenvevex.cmd.client.views.MainGUI;

public class AddressBookTest {

    @Test
    public void tableSavesAndReloadsAddresses() throws Exception {
        ClientConfig.makeDirs();
        // from a fresh book, as the name-only line below is not saved back
        new File(ClientConfig.getMailDir(), "addressbook.txt").delete();
        AddrTableModel tm = new AddrTableModel(ClientConfig.getMailDir());
        // The row count after the delete is used as an offset so the assertions still hold if the
        // model starts with rows; with an empty book it is 0.
        int before = tm.getRowCount();
        tm.addRow();
        tm.setValueAt("Alice", before, 0);
        tm.setValueAt("alice@example.org", before, 1);
        tm.addRow();
        tm.setValueAt("Bob", before + 1, 0);
        tm.setValueAt("bob@example.org", before + 1, 1);
        // Removes the first added row, at index before. With before = 0 the model holds two rows,
        // keeps one, and the reloaded table has 1 row with the second entry at index 0.
        tm.deleteRow(new ArrayList<>(Arrays.asList(before)));
        tm.saveTable();
        AddrTableModel again = new AddrTableModel(ClientConfig.getMailDir());
        assertEquals(before + 1, again.getRowCount());
        assertEquals("Bob", again.getValueAt(before, 0));
        assertEquals("bob@example.org", again.getValueAt(before, 1));

        // a hand-edited line with a name only still loads, with an empty email
        Files.writeString(new File(ClientConfig.getMailDir(), "addressbook.txt").toPath(), "\nDave\n",
                StandardOpenOption.APPEND);
        AddrTableModel edited = new AddrTableModel(ClientConfig.getMailDir());
        assertEquals(before + 2, edited.getRowCount());
        assertEquals("Dave", edited.getValueAt(before + 1, 0));
        assertEquals("", edited.getValueAt(before + 1, 1));
    }

    /**
     * Depth-first search of a container tree for a button whose text matches exactly; returns null
     * when none matches. On a hit inside a child container the recursive search runs twice, once
     * to test and once to return.
     */
    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            if (k instanceof Container && button((Container) k, text) != null) {
                return button((Container) k, text);
            }
        }
        return null;
    }

    @Test
    public void composeRefusesInvalidAddressAndUsesChosenOne() throws Exception {
        ClientConfig.makeDirs();
        CreateMailGUI[] compose = new CreateMailGUI[1];
        SwingUtilities.invokeAndWait(() -> compose[0] = new CreateMailGUI(new MainGUI(), null, "New"));
        // Posted with invokeLater so the test thread is not held while the click runs and can poll
        // for the address book window.
        SwingUtilities.invokeLater(compose[0].abButton::doClick);
        ABGUI ab = null;
        // Polls up to 100 times at 100 ms, about 10 s; if no window shows, ab stays null and the
        // first use of book fails.
        for (int i = 0; i < 100 && ab == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof ABGUI && w.isShowing()) {
                    ab = (ABGUI) w;
                }
            }
        }
        // Effectively final copy so the lambda below can use it.
        ABGUI book = ab;
        boolean[] accepted = new boolean[1];
        String[] cleared = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            button(book.getContentPane(), "Add").doClick();
            int row = book.mainTable.getRowCount() - 1;
            book.mainTable.setValueAt("Carol", row, 0);
            book.mainTable.editCellAt(row, 1);
            ((JTextField) book.mainTable.getEditorComponent()).setText("not an address");
            // stopCellEditing returns false when the editor refuses the value and leaves it open,
            // so the next setText lands in the same editor.
            accepted[0] = book.mainTable.getCellEditor().stopCellEditing();
            ((JTextField) book.mainTable.getEditorComponent()).setText("carol@example.org");
            book.mainTable.getCellEditor().stopCellEditing();
            // selections made as the keyboard makes them, with no adjusting events
            book.mainTable.setRowSelectionInterval(0, 0);
            // A selection followed by clearSelection must leave getAddressList returning an empty
            // string.
            book.mainTable.clearSelection();
            cleared[0] = book.getAddressList();
            book.mainTable.setRowSelectionInterval(row, row);
            button(book.getContentPane(), "Use").doClick();
        });
        // Gives events posted by the Use click time to run before the To field is read.
        Thread.sleep(500);
        assertFalse(accepted[0]);
        assertEquals("", cleared[0]);
        assertEquals("carol@example.org", compose[0].txtTo.getText());
    }
}
