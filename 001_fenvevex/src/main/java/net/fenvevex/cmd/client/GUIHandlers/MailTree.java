/*
 * Swing selection listener that fills the shared header table when a mail folder node is picked in
 * the main window's tree. valueChanged skips three grouping nodes, records the folder as the
 * view's current mailbox, and clears the table model. It then loads rows from "~"-delimited header
 * summaries for "Headers", or from full messages fetched through Mbox for other folders, and
 * finally changes which table columns are visible. The first selection snapshots every column into
 * columnStack, and later selections rebuild the visible set from that snapshot by position. The
 * static find method locates a tree node by name and is also used by MailTableUpdate.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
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

import org.apache.commons.mail.util.MimeMessageParser;

public final class MailTree implements TreeSelectionListener {

    private final MainGUI mview;
    private TableColumn col;
    /**
     * Columns in the order the column model held them at the first selection; the rebuilds below
     * pick them out by positions 0 to 7.
     */
    public ArrayList<TableColumn> columnStack = new ArrayList<>();
    public ArrayList<TableColumn> removedOther = new ArrayList<>();
    private final DefaultTableModel model;
    /**
     * Attachment marker for the row being built; addToHeaderTable also reads it, so header rows
     * carry whatever value the last folder load left here ("*" before any load).
     */
    private String aMark = "*";

    public MailTree(MainGUI view) {
        this.mview = view;
        this.model = (DefaultTableModel) mview.headerTable.getModel();
    }

    @Override
    public void valueChanged(TreeSelectionEvent tse) {

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) mview.mailTree.getLastSelectedPathComponent();
        if (node == null) {
            return;
        }
        // Clear preview text before updating
        mview.previewText.setText("");

        Object nodeInfo = node.getUserObject();
        String mailbox = nodeInfo.toString(); // save this string here; need this repeatedly
        // These names are grouping nodes, and returning here leaves the current mailbox and the
        // table contents from the previous selection unchanged.
        if (mailbox.equals("Client")) {
            return; // quit if it's a parent node
        }
        
        if (mailbox.equals("Gateway")) {
            return;
        }
        
        if (mailbox.equals("Special")) {
            return;
        }

        // If counting fails the count stays 0; only the "Headers" branch uses it, so a folder load
        // goes ahead regardless.
        int numMsgs = 0;
        if (mailbox.equals("Headers")) {
            numMsgs = Mbox.countHeaders();
        } else {
            try {
                numMsgs = Mbox.countMailBox(mailbox);
            } catch (javax.mail.MessagingException ex) {
                Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Recording the mailbox on the view lets MailTableUpdate later refresh this same folder.
        mview.setMailbox(mailbox);
        clearTable();
        
        // A non-leaf selection leaves the table cleared but still reaches the column rebuild
        // below.
        if (node.isLeaf()) { // is the node a leaf?
            if (mailbox.equals("Headers")) {
                // Add all the headers to the header table
                for (int i = 1; i <= numMsgs; i++) {
                    String line = Mbox.getHeaderInfo(i);
                    if (line.isEmpty()) {
                        continue;
                    }

                    // Index 0 is ignored, and fields 1 to 6 are from, subject, date, size, message
                    // ID and mark, so each non-empty line needs at least seven fields.
                    String[] splits = line.split("~");
                    String fromCol = splits[1];
                    String subCol = splits[2];
                    String dateCol = splits[3];
                    String sizeCol = splits[4];
                    String msgID = splits[5];
                    String markCol = splits[6];
                    String toCol = "me";
                    
                    addToHeaderTable(i, subCol, toCol, fromCol, dateCol, sizeCol, msgID, markCol); // add the msg to the headers table

                }
            } else { // All other folders will deposit mail into this table

                try {
                    Message[] allMail = Mbox.getAllMsgs(mailbox);
                    int i = 0;
                    double mSize=0;
                    // Missing recipients, sender or sent date are replaced by placeholder text, so
                    // one incomplete message does not stop the whole load.
                    for (Message m : allMail) {
                        
                        String subCol = m.getSubject(); // get subject
                        Address[] toADDR = m.getAllRecipients(); // now get To address(es)
                        String toCol;
                        if (toADDR != null && toADDR.length > 0) {
                            toCol = getReceipients(toADDR);
                        } else {
                            toCol = "None";
                        }
                        
                        Address[] fromADDR = m.getFrom();
                        String fromCol;
                        if (fromADDR != null) {
                            fromCol = fromADDR[0].toString(); // and get email address of sender
                        }else{
                        	fromCol = "None";
                        }
                        
                        Date sentDate = m.getSentDate();
                        String dateCol;
                        if (sentDate != null) {
                            // Two-digit month, day and year with 24-hour time.
                            DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
                            dateCol = df.format(m.getSentDate()); // get the sent date and time
                        }else{
                        	dateCol = "01/01/2001";
                        }
                        
                        String sizeCol = Mbox.getSize(m);

                        MimeMessage mime = (MimeMessage) m;
                        MimeMessageParser mp = new MimeMessageParser(mime);
                        // parse() has to run before hasAttachments, which reads the parsed parts.
                        // An unparsable body still gets its row, with no attachment mark.
                        try {
                            mp.parse();
                        } catch (Exception ex) {
                            Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        
                        // Check if the message has attachments
                        if (mp.hasAttachments()) {
                            aMark = "*";
                        } else {
                            aMark = "";
                        }
                        
                        String msgID = mime.getMessageID();
                        
                        // Add the data to the visible mail table
                        addToTable(i++, aMark, subCol, toCol, fromCol, dateCol, sizeCol, msgID);
                        mSize = mSize + m.getSize();
                        
                    }

                } catch (javax.mail.MessagingException ex) {
                    // Any other failure ends the loop, and rows added for earlier messages stay in
                    // the table.
                    Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        /**
         * ********************************************
         * Rebuild the visible columns for the selected folder
         * *********************************************
         */
        if (columnStack.isEmpty()) {
            // Runs once, on the first selection, and only snapshots the columns without hiding
            // any, so the first folder shown keeps every column.
            TableColumnModel tcm = mview.headerTable.getColumnModel();

            int c = tcm.getColumnCount();

            // Store all the columns in an ArrayList
            for (int i = 0; i < c; i++) {
                col = tcm.getColumn(i);
                columnStack.add(col);
            }

        } else if (mailbox.equals("Headers")) {
            // Show subject, from, date, size and mark columns only
            TableColumnModel tcm = mview.headerTable.getColumnModel();
            // Remove all columns from the table
            int c = tcm.getColumnCount();

            // Removal walks from the last index down so that each removal does not shift the
            // positions still to be visited.
            for (int i = c - 1; i >= 0; i--) {
                col = tcm.getColumn(i);
                mview.headerTable.removeColumn(col);
            }

            // Headers view: snapshot positions 1, 3, 4, 5 and 7, which in the row layout used here
            // hold subject, from, date, size and the header mark.
            tcm.addColumn(columnStack.get(1));
            tcm.addColumn(columnStack.get(3));
            tcm.addColumn(columnStack.get(4));
            tcm.addColumn(columnStack.get(5));
            tcm.addColumn(columnStack.get(7));

        } else {
            TableColumnModel tcm = mview.headerTable.getColumnModel();
            // Remove all columns from the table
            int c = tcm.getColumnCount();

            for (int i = c - 1; i >= 0; i--) {
                col = tcm.getColumn(i);
                mview.headerTable.removeColumn(col);
            }

            // Restore the mail columns
            tcm.addColumn(columnStack.get(0));
            // With position 0 above, mail folders show positions 0 to 5 (mark, subject, to, from,
            // date, size); the message ID and header mark stay in each model row but are not
            // displayed.
            tcm.addColumn(columnStack.get(1));
            tcm.addColumn(columnStack.get(2));
            tcm.addColumn(columnStack.get(3));
            tcm.addColumn(columnStack.get(4));
            tcm.addColumn(columnStack.get(5));
        }

    }

    /**
     * Appends one mail-folder row at the end of the model and leaves the header-mark column empty.
     */
    public void addToTable(int row, String aMark, String subject, String to, String from, String date, String size, String msgID) {
        // Add the data to the visible mail table
        model.addRow(new Object[] {aMark, subject, to, from, date, size, msgID, ""});
    }

    /**
     * Appends one header row; its mark column comes from the aMark field rather than from a
     * parameter.
     */
    public void addToHeaderTable(int row, String subject, String to, String from, String date, String size, String msgID, String markCol) {
        DefaultTableModel m = (DefaultTableModel) mview.headerTable.getModel();
        m.addRow(new Object[]{aMark, subject, to, from, date, size, msgID, markCol}); // add the msg to the headers table

    }

    private void clearTable() {
        // Clear the table of all data so a new tree node can be displayed
        model.getDataVector().removeAllElements();
        // Rows removed through the data vector raise no events, so this notification is what makes
        // the view drop them.
        model.fireTableDataChanged();
    }

    /**
     * Joins addresses with ", " and drops the trailing separator, so a and b give "a, b".
     */
    private String getReceipients(Address[] addresses) {
        // Concatenates all the email addresses and returns a properly formatted
        // looking string
        StringBuilder addrs = new StringBuilder();
        for (javax.mail.Address address : addresses) {
            addrs.append(address.toString());
            addrs.append(", ");
        }
        String str = addrs.toString();
        str = str.substring(0, str.length() - 2);
        return str;
    }

    /**
     * Walks the tree depth-first in post-order, children before their parent, and returns the path
     * of the first node whose text matches the name ignoring case. It returns null when no node
     * matches; with duplicate names, the first node visited in that order wins.
     */
    public static TreePath find(DefaultMutableTreeNode root, String mailbox) {
        @SuppressWarnings("unchecked")
        Enumeration<DefaultMutableTreeNode> e = (Enumeration) root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = e.nextElement();
            if (node.toString().equalsIgnoreCase(mailbox)) {
                return new TreePath(node.getPath());
            }
        }
        return null;
    }

}
