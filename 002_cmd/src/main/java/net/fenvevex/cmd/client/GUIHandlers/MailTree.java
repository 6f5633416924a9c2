/*
 * Fills the main window's header table whenever a mailbox node is picked in the mail tree, and
 * also offers a static search for a tree node by name. valueChanged skips the three grouping nodes
 * and records the chosen mailbox on the main view. It then empties the table through clearTable
 * and adds one row per message: for the "Headers" node it splits stored header lines, and for any
 * other leaf it reads full messages from Mbox. Finally it hides or restores columns, keeping the
 * hidden ones in the removed list between selections.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

import org.apache.commons.mail.util.MimeMessageParser;

/**
 * The event handler for the mail tree
 */


public class MailTree implements TreeSelectionListener {

    private final MainGUI mview;
    /**
     * Scratch holder for the column being hidden or restored inside valueChanged.
     */
    private TableColumn col;

    /**
     * Columns taken out of the view, in removal order; a non-empty list tells valueChanged that
     * columns are already hidden, so it does not remove them a second time.
     */
    public ArrayList<TableColumn> removed = new ArrayList<>();

    private final DefaultTableModel model;

    /**
     * Attachment flag for the first column; valueChanged sets it per message and addToHeaderTable
     * resets it to empty.
     */
    private String aMark = "*";

    /**
     * Constructor
     *
     * @param pview The main GUI object
     */
    public MailTree(MainGUI pview) {
        mview = pview;
        model = (DefaultTableModel) mview.headerTable.getModel();
    }

    /**
     * Load the table with the contents of the selected mailbox.
     *
     * @param tse an Event object
     */
    @Override
    public void valueChanged(TreeSelectionEvent tse) {

        String subCol;
        String fromCol;
        String toCol;
        String dateCol;
        String sizeCol;
        String markCol;

        // Null when the selection is cleared, and then nothing is touched, not even the preview.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) mview.mailTree.getLastSelectedPathComponent();

        if (node == null) {
            return;
        }

        // Clear the preview
        mview.previewText.setText("");

        Object nodeInfo = node.getUserObject();
        String mailbox = nodeInfo.toString();

        // The grouping nodes are matched by their text; for these the preview is cleared, but the
        // table, the current mailbox and the column layout stay as they were.
        if (mailbox.equals("Remote")) {
            return;
        }

        if (mailbox.equals("Local")) {
            return;
        }

        if (mailbox.equals("Special")) {
            return;
        }

        int numMsgs = 0;

        // The count is used only by the "Headers" loop below; for other mailboxes a failed count
        // is logged and loading still goes on.
        if (mailbox.equals("Headers")) {
            numMsgs = Mbox.countHeaders();
        } else {
            try {
                // Get the number of messages
                numMsgs = Mbox.countMailBox(mailbox);
            } catch (MessagingException ex) {
                Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);

            }
        }

        // Set current mailbox
        mview.setMailbox(mailbox);

        // Clear the table
        clearTable();

        // Load table with email
        if (node.isLeaf()) {

            // Header numbers run from 1 to numMsgs inclusive; an empty line from getHeaderInfo is
            // skipped, so that number leaves no row.
            if (mailbox.equals("Headers")) {
                for (int i = 1; i <= numMsgs; i++) {
                    String line = Mbox.getHeaderInfo(i);

                    System.out.println("line:" + line + ":");

                    if (!line.isEmpty()) {
                        // Fields are separated by "~" and field 0 is not shown, so "4~F~S~D~Z~M"
                        // gives from F, subject S, date D, size Z and mark M.
                        String[] splits = line.split("~");

                        // No number
                        fromCol = splits[1];
                        subCol = splits[2];
                        dateCol = splits[3];
                        sizeCol = splits[4];
                        markCol = splits[5];

                        addToHeaderTable(i, subCol, fromCol, dateCol, sizeCol, markCol);
                    }
                }
            } else {
                try {
                    Message[] allMail = Mbox.getAllMsgs(mailbox);

                    Print.msg("Mailbox Size: " + allMail.length);
                    int i = 0;
                    double mSize = 0;
                    for (Message m : allMail) {

                        subCol = m.getSubject();
                        Address[] fromADDR = m.getFrom();
                        Address[] toADDR = m.getAllRecipients();
                        toCol = getReceipients(toADDR);

                        // Only the first From address is shown, while the To column joins every
                        // recipient through getReceipients.
                        fromCol = fromADDR == null ? "" : fromADDR[0].toString();
                    
                        // Dates are shown as month/day/year with 24-hour time.
                        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        
                        
                        // A message without a Date header gets an empty date cell.
                        dateCol = m.getSentDate() == null ? "" : df.format(m.getSentDate());

                        sizeCol = Integer.toString(m.getSize());

                        // The cast expects a MimeMessage; a ClassCastException, like any parse
                        // failure, lands in the generic catch and ends the loop, and rows already
                        // added stay in the table.
                        MimeMessage mime = (MimeMessage) m;
                        MimeMessageParser mp = new MimeMessageParser(mime);
                        mp.parse();

                        if (mp.hasAttachments()) {
                            aMark = "*";
                        } else {
                            aMark = "";
                        }

                        addToTable(i++, aMark, subCol, toCol, fromCol, dateCol, sizeCol);
                        mSize += m.getSize();
                    }
                    Print.msg("Mailbox Size (bytes): " + mSize);

                } catch (MessagingException ex) {
                    Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        }

        // Handle column visiblity
        TableColumnModel m = mview.headerTable.getColumnModel();
        // With nothing hidden and a non-Headers mailbox, two columns leave the view; getColumn(5)
        // is read after column 3 is gone, so it takes the column that stood at view position 6
        // before the first removal.
        if (removed.isEmpty()) {
            if (!mailbox.equals("Headers")) {
                col = m.getColumn(3);
                mview.headerTable.removeColumn(col);
                removed.add(col);

                col = m.getColumn(5);
                mview.headerTable.removeColumn(col);
                removed.add(col);

            }
        } else {
            // On returning to "Headers" both hidden columns are put back where they stood, the
            // last removed first, and removed is empty again for the next other mailbox.
            if (mailbox.equals("Headers")) {
                m.addColumn(removed.remove(1));
                m.moveColumn(m.getColumnCount() - 1, 5);
                m.addColumn(removed.remove(0));
                m.moveColumn(m.getColumnCount() - 1, 3);
            }

        }
    }

    /**
     * Add a line to the table
     *
     * @param row
     * @param aMark
     * @param subject
     * @param to
     * @param from
     * @param date
     * @param size
     *
     */
    public void addToTable(int row, String aMark, String subject, String to, String from, String date, String size) {

        // Column order here is flag, subject, to, from, date, size; the header variant puts from
        // third and the mark last.
        Object[] str = {aMark, subject, to, from, date, size};
        model.addRow(str);
    }

    /**
     * Add a line to the table
     *
     * @param row
     * @param subject
     * @param from
     * @param date
     * @param size
     * @param mark
     *
     */
    public void addToHeaderTable(int row, String subject, String from, String date, String size, String mark) {
        // This writes the shared field, since there is no parameter of that name, so the first
        // column of header rows is always empty.
        aMark = "";

        DefaultTableModel m = (DefaultTableModel) mview.headerTable.getModel();

        Object[] str = {aMark, subject, from, date, size, mark};
        m.addRow(str);
    }

    /**
     * Clear out the info for a refresh
     */
    private void clearTable() {
        // Clear Table

        model.getDataVector().removeAllElements();
        // Clearing the data vector directly sends no event, so this call is what makes the view
        // drop the old rows.
        model.fireTableDataChanged();
    }

    /**
     * Get all the names on the group reciepent or cc line
     *
     * @param add
     * @return
     */
    private String getReceipients(Address[] add) {

        // Each address is followed by ", " and the last two characters are cut off afterwards, so
        // addresses A and B give "A, B"; no addresses give "".
        if (add == null || add.length == 0) {
            return "";
        }
        StringBuilder addrs = new StringBuilder();
        for (Address addr : add) {
            addrs.append(addr.toString());
            addrs.append(", ");
        }
        // Remove last ", "
        String joined = addrs.toString();
        joined = joined.substring(0, joined.length() - 2);

        return joined;
    }

    /**
     * Return a TreePath based off of the name.
     *
     * @param root
     * @param name
     * @return
     */
    public static TreePath find(DefaultMutableTreeNode root, String name) {
        // depthFirstEnumeration visits children before their parent, so if a node and its
        // descendant share a name, the descendant's path is returned; the match ignores case, and
        // null means nothing matched.
        @SuppressWarnings("unchecked")
        Enumeration<DefaultMutableTreeNode> nodes = (Enumeration) root.depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = nodes.nextElement();
            if (node.toString().equalsIgnoreCase(name)) {
                return new TreePath(node.getPath());

            }
        }

        return null;
    }

}
