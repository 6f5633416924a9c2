/*
 * Refills the main window's header table from one mailbox, whose name is read from the view once,
 * at construction. Each refresh selects that mailbox's node in the tree, counts its messages and
 * clears the table. It then adds one row per message: for the Headers box from tilde-separated
 * header lines, and otherwise from the parsed messages. A counting failure leaves the table
 * untouched, and a failure while reading messages keeps the rows added so far.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.MimeMessage;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.fenvevex.cmd.client.views.MainGUI;

import org.apache.commons.mail.util.MimeMessageParser;

/**
 * Refreshes the header table with the messages of the mailbox
 * selected in the mail tree.
 */
public class MailTableUpdate {
    private final JTable hTable;
    private final MainGUI mview;
    private final String mailbox;
    /**
     * Attachment marker for the row being built, reassigned before each row is added.
     */
    private String aMark = "*";
    
    public MailTableUpdate(MainGUI pview){
        mview = pview;
        hTable = mview.headerTable;
        mailbox = mview.getMailbox();
    }
    
    public void updateTable(){
        // The tree selection is forced to this updater's mailbox, so the node read below is that
        // mailbox's node.
        TreePath path = MailTree.find((DefaultMutableTreeNode)mview.mailTree.getModel().getRoot(),mailbox);
        mview.mailTree.setSelectionPath(new TreePath(path.getPath()));
        int numMsgs;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)mview.mailTree.getLastSelectedPathComponent();
        DefaultTableModel m = (DefaultTableModel)mview.headerTable.getModel();
        
        if(node == null){
            return;
        }
        
        Object nodeInfo = node.getUserObject();
        String mb = nodeInfo.toString();
        
        try {
            if(mailbox.equals("Headers")){
                numMsgs = net.fenvevex.cmd.utils.Mbox.countHeaders();
            }else{
                numMsgs = net.fenvevex.cmd.utils.Mbox.countMailBox(mailbox);
            }
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
            return;
        } catch (MessagingException ex) {
            Logger.getLogger(MailTree.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
            
        // Clearing happens only after counting succeeds, so a counting error leaves the old rows
        // shown.
        m.getDataVector().removeAllElements();
        m.fireTableDataChanged(); 
        
        // Only leaf nodes get rows; for a branch node the table stays empty.
        if(node.isLeaf()){
            if(mb.equals("Headers")){
                // Header lines are numbered from 1 up to the count, inclusive.
                for(int i = 1; i <= numMsgs; i++ ){
                    System.out.println("Updating Header Table");
                    String line = net.fenvevex.cmd.utils.Mbox.getHeaderInfo(i);
                    if(!line.isEmpty()){
                        // Each non-empty line needs at least six '~'-separated fields: field 0 is
                        // unused, and fields 1 to 5 are sender, subject, date, size and mark.
                        // Fewer fields throw ArrayIndexOutOfBoundsException, which is not caught
                        // here.
                        String[] splits = line.split("~");
                        String fromCol = splits[1];
                        String subCol = splits[2];
                        String dateCol = splits[3];
                        String sizeCol = splits[4];
                        String markCol = splits[5]; 
                        aMark = "";
                        // Header rows are ordered marker, subject, sender, date, size, mark, and
                        // the marker is blank for every one.
                        m.addRow(new Object[]{aMark,subCol,fromCol,dateCol,sizeCol,markCol});
                    }
                }
            }else{
                try {
                    MimeMessage mymsg;
                    // One try covers the whole loop, so an error on any message stops the loop and
                    // only the earlier rows remain.
                    Message allMail[] = net.fenvevex.cmd.utils.Mbox.getAllMsgs(mb);
                    for(Message mymsgs : allMail){
                        mymsg = (MimeMessage)mymsgs;
                        String subCol = mymsgs.getSubject();
                        Address[] fromADDR = mymsgs.getFrom();
                        // A message without a sender or a Date header gets empty cells.
                        String fromCol = fromADDR == null ? "" : fromADDR[0].toString();
                        Address[] toADDR = mymsgs.getAllRecipients();
                        String toCol = getReceipients(toADDR);
                        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        // The sent date is shown as two-digit month, day and four-digit year with
                        // 24-hour hours and minutes; the size is whatever getSize reports for the
                        // message.
                        String dateCol = mymsgs.getSentDate() == null ? "" : df.format(mymsgs.getSentDate());
                        String sizeCol = Integer.toString(mymsgs.getSize());
                        MimeMessageParser mp = new MimeMessageParser(mymsg);
                        mp.parse();
                        // The message is parsed only to learn whether it has attachments, which
                        // decides the '*' marker.
                        if(mp.hasAttachments()){
                            aMark = "*";
                        }else{
                            aMark = "";
                        }
                        // Mailbox rows are ordered marker, subject, recipients, sender, date,
                        // size.
                        m.addRow(new Object[]{aMark,subCol,toCol,fromCol,dateCol,sizeCol});
                    }
                    
                } catch (MessagingException ex) {
                    Logger.getLogger(MailTableUpdate.class.getName()).log(Level.SEVERE, null, ex);
                }catch (Exception ex) {
                    Logger.getLogger(MailTableUpdate.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Joins addresses with ', ' and then cuts the last two characters, so two addresses p and q
     * build 'p, q, ' and return 'p, q'.
     */
    private String getReceipients(Address []add){
        // messages without recipients have no address list
        if(add == null || add.length == 0){
            return "";
        }
        StringBuilder addrs = new StringBuilder();
        for(Address a : add){
            addrs.append(a.toString());
            addrs.append(", ");
        }
        String str = addrs.toString();
        str = str.substring(0, str.length()- 2);
        return str;
    }
}
