/*
 * Listens to the main window's header table for row selection and right-button popups. On a
 * selection change it stores the selection model and its bounds in fields. It then loads the
 * lowest selected message from the mailbox chosen in the tree and shows its stripped text in the
 * preview pane, skipping the Headers box. The popup handler reuses the stored bounds to fill the
 * view's selection list with model row indices before showing a new PopUpMenu. Table refreshes go
 * to a MailTableUpdate built once in the constructor.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.fenvevex.cmd.client.views.MainGUI;

/**
 * This class handles mouse and selection events of the main mail table.
 */
public class MailTable implements MouseListener,ListSelectionListener{
    private final JTable hTable;
    private final MainGUI mview;
    DefaultMutableTreeNode node;
    private ListSelectionModel lsm;
    private int minIndex;
    private int maxIndex;
    private final MailTableUpdate mt;
    
    public MailTable(MainGUI pview){
        mview = pview;
        hTable = mview.headerTable;
        
        // Starts with the tree's first leaf selected, so later reads of the tree's last selected
        // node have one to return.
        DefaultMutableTreeNode firstLeaf = ((DefaultMutableTreeNode)mview.mailTree.getModel().getRoot()).getFirstLeaf();
        mview.mailTree.setSelectionPath(new TreePath(firstLeaf.getPath()));
        mt = new MailTableUpdate(mview);
    }
    
    @Override
    public void mouseClicked(MouseEvent me) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // Checked on both press and release because platforms differ on which of the two events is
        // the popup trigger.
        if(SwingUtilities.isRightMouseButton(me ) && me.isPopupTrigger() ){
            pMenu(me);
        }
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        if(SwingUtilities.isRightMouseButton(me ) && me.isPopupTrigger() ){
            pMenu(me);
        }
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }
    
    @Override
    public void mouseExited(MouseEvent me) {
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // The model and both bounds are kept in fields because pMenu reads them later.
        lsm = (ListSelectionModel)e.getSource();
        minIndex = lsm.getMinSelectionIndex();
        
        // -1 means no row is selected, and the preview is left as it is.
        if(minIndex == -1){
            return;
        }
        
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        
        maxIndex = lsm.getMaxSelectionIndex();
        if (lsm.isSelectionEmpty()) {
            System.out.print ( " <none>");
        } else {
            System.out.print ( "Selected: ");
            for (int i = minIndex; i <= maxIndex; i++) {
                if(lsm.isSelectedIndex(i)){
                    // Model indices are only printed here; the message number below comes from the
                    // view index.
                    int r = hTable.convertRowIndexToModel(i);
                    System.out.print ( " " + r);
                    indexList.add(r);
                }
            }
        }
        System.out.println ( "" );
        node = (DefaultMutableTreeNode)
                mview.mailTree.getLastSelectedPathComponent();
        
        Object nodeInfo = node.getUserObject();
        String mailbox = nodeInfo.toString();
        
        
        if(mailbox.equals("Headers") ){
            return; //so we don't do anything in the headers box
        }
        
        // get selected index, as a model row so a sorted table still loads the row's message
        int msgNum = hTable.convertRowIndexToModel(minIndex) + 1;
        MimeMessage msg;
        try {
            msg = net.fenvevex.cmd.utils.Mbox.getMsg(msgNum,mailbox);
            String m = net.fenvevex.cmd.utils.Mbox.getEmailText(msg);
            m = net.fenvevex.cmd.utils.Mbox.stripLines(m);
            mview.previewText.setText(m);
            // move to beginning of mail text
            mview.previewText.moveCaretPosition(0);
        } catch (MessagingException | IOException ex) {
            // A failure reading the message is logged, and the preview keeps its previous text.
            Logger.getLogger(MailTable.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }
    
    private void pMenu(MouseEvent me){
        //Add clicked items to selection list 
        mview.selectionList.clear();
        // lsm is null until the first selection event, and then the list stays empty. The bounds
        // used are the ones from the last valueChanged call.
        if(lsm!=null){
            if (lsm.isSelectionEmpty()) {
                System.out.print ( " <none>");
                mview.selectionList.clear();
            } else {
                for (int i = minIndex; i <= maxIndex; i++) {
                    if(lsm.isSelectedIndex(i)){
                        int r = hTable.convertRowIndexToModel(i);
                        // Model indices are stored, so the list points at the right messages even
                        // when the table view is sorted.
                        mview.selectionList.add(r);
                    }
                }
            }
        }
        node = (DefaultMutableTreeNode) mview.mailTree.getLastSelectedPathComponent();
        Object nodeInfo = node.getUserObject();
        PopUpMenu pu = new PopUpMenu(mview);
        //Show popup menu
        pu.popupMenu.show(me.getComponent(),me.getX(), me.getY() );
 
    }
    
    public void updateTable(){
        mt.updateTable();
    }
}
