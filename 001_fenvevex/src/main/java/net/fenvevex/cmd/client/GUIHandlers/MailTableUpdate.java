/*
 * Reloads the main window's header table for the mailbox the view currently remembers, without
 * waiting for a tree click. updateTable finds that mailbox's node in the tree, selects it, counts
 * its messages through Mbox, clears the table model and refills it. The "Headers" mailbox is
 * filled from "~"-delimited header summary lines, and any other leaf folder from full messages
 * parsed for attachments. Rows use the same eight-column order as MailTree: mark, subject, to,
 * from, date, size, message ID and header mark.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.utils.Mbox;

import org.apache.commons.mail.util.MimeMessageParser;

public class MailTableUpdate {
    private final JTable hTable;
    private final MainGUI mview;
    /**
     * Attachment marker for the row being built: "*" when a message has attachments, empty
     * otherwise, and set to empty for header rows.
     */
    private String aMark = "*";
    
    public MailTableUpdate(MainGUI view) {
        this.mview = view;
        this.hTable = mview.headerTable;
    }
    
    public void updateTable() {
        // Read on every refresh, so a kept instance follows the folder now shown.
        String mailbox = mview.getMailbox();

        // Find the selected tree node
        TreePath path = MailTree.find(
            (DefaultMutableTreeNode) mview.mailTree.getModel().getRoot(), mailbox);
        // Selecting the node makes it the tree's last selected component, which the next lines
        // read back.
        mview.mailTree.setSelectionPath(new TreePath(path.getPath()));
        
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) mview.mailTree.getLastSelectedPathComponent();
        DefaultTableModel m = (DefaultTableModel) mview.headerTable.getModel();

        // An unselected tree leaves the table as it was.
        if (node == null)
            return;

        Object nodeInfo = node.getUserObject();
        String mb = nodeInfo.toString(); // save this string here
        int numMsgs;

        try {
            // "Headers" is counted by a separate Mbox call because its rows come from header
            // summaries rather than from stored messages.
            if (mailbox.equals("Headers")) {
                numMsgs = Mbox.countHeaders();
            } else {
                numMsgs = Mbox.countMailBox(mailbox);
            }

        } catch (javax.mail.NoSuchProviderException ex) {
            Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
            // On a count failure the method returns before clearing, so the table keeps its
            // previous rows.
            return;

        } catch (javax.mail.MessagingException ex) {
            Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        // Clear the table of all data.
        m.getDataVector().removeAllElements();
        // Rows removed through the data vector raise no model events, so this notification is what
        // makes the table repaint empty.
        m.fireTableDataChanged();

        // A non-leaf node ends with an empty table.
        if (node.isLeaf()) { // is the node a leaf?
            if (mb.equals("Headers")) {
                // Add all the headers to the header table
                for (int i = 1; i <= numMsgs; i++) {
                    String line = Mbox.getHeaderInfo(i);
                    if (line.isEmpty()) {
                        continue;
                    }

                    // After splitting, index 0 is ignored and fields 1 to 6 are from, subject,
                    // date, size, message ID and mark, so each line needs at least seven fields.
                    String[] splits = line.split("~");
                    String fromCol = splits[1];
                    String subCol = splits[2];
                    String dateCol = splits[3];
                    String sizeCol = splits[4];
                    String msgID = splits[5];
                    String markCol = splits[6];
                    
                    this.aMark = "";
                    
                    // Header rows carry no recipient data, so the To column gets a fixed text.
                    String toCol = "me";
                    m.addRow(new Object[]{aMark, subCol, toCol, fromCol, dateCol, sizeCol, msgID, markCol}); // add the msg to the headers table

                }
            } else {
                // All other folders will deposit mail into this table

                try {
                    javax.mail.Message[] allMail = Mbox.getAllMsgs(mb);

                    // Process all the messages and extract the data to table
                    for (javax.mail.Message mymsg : allMail) {
                        MimeMessage mime = (MimeMessage) mymsg;

                        String subCol = mymsg.getSubject(); // get subject
                        javax.mail.Address[] fromADDR = mymsg.getFrom();
                        String fromCol = fromADDR == null ? "" : fromADDR[0].toString(); // and get email address of sender
                        javax.mail.Address[] toADDR = mymsg.getAllRecipients(); // now get To address(es)
                        String toCol = getReceipients(toADDR);

                        DateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm");
                        // Formats as two-digit month, day and year followed by 24-hour hours and
                        // minutes; a message with no Date header gets an empty cell.
                        String dateCol = mymsg.getSentDate() == null ? "" : df.format(mymsg.getSentDate());

                        String sizeCol = Mbox.getSize(mymsg);
                        MimeMessageParser mp = new MimeMessageParser(mime);
                        String msgID = mime.getMessageID();
                        // parse() must run before hasAttachments below, which reads the parsed
                        // parts.
                        try {
                            mp.parse();
                        } catch (Exception ex) {
                            // An unparsable body still gets its row, with no attachment mark.
                            Logger.getLogger(MailTableUpdate.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        // Check if the message has attachments
                        if (mp.hasAttachments()) {
                            aMark = "*";
                        } else {
                            aMark = "";
                        }
                        // Add the data to the visible mail table
                        m.addRow(new Object[]{aMark, subCol, toCol, fromCol, dateCol, sizeCol, msgID, ""});
                    }

                } catch (javax.mail.MessagingException ex) {
                    // A failure stops the fill, and rows already added for earlier messages stay
                    // in the table.
                    Logger.getLogger(MailTableUpdate.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(MailTableUpdate.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private String getReceipients(javax.mail.Address[] addresses) {
        // a draft may have no recipients yet
        if (addresses == null || addresses.length == 0) {
            return "";
        }
        StringBuilder addrs = new StringBuilder();
        for (javax.mail.Address address : addresses) {
            addrs.append(address.toString());
            addrs.append(", ");
        }
        String str = addrs.toString();
        // Drops the trailing separator: addresses a and b build "a, b, ", which is returned as "a,
        // b".
        str = str.substring(0, str.length() - 2);
        return str;
    }
}
