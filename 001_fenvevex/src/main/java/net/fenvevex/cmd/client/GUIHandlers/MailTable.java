/*
 * Listens to the main window's header table for row selection and right-clicks. The constructor
 * selects the mail tree's first leaf so a mailbox node is selected, and creates the
 * MailTableUpdate that updateTable delegates to. On a selection change it loads the message of
 * the lowest selected row's model index from the mailbox named by the selected tree node, parses
 * it with MimeMessageParser and shows HTML or plain text in the preview pane. A right-button
 * popup trigger fills the view's selectionList with model indexes and shows a PopUpMenu. lsm,
 * minIndex and maxIndex are written by valueChanged and read later by pMenu.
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
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

import org.apache.commons.mail.util.MimeMessageParser;

public class MailTable implements MouseListener, ListSelectionListener {

    private final JTable hTable;
    private final MainGUI mview;
    DefaultMutableTreeNode node;
    private ListSelectionModel lsm;
    private int minIndex;
    private int maxIndex;
    private final MailTableUpdate mt;

    public MailTable(MainGUI pview) {
        mview = pview;
        hTable = mview.headerTable;

        // getFirstLeaf returns the root itself when the root has no children.
        DefaultMutableTreeNode firstLeaf = ((DefaultMutableTreeNode) mview.mailTree.getModel().getRoot()).getFirstLeaf();
        // Selecting it here gives valueChanged and pMenu a selected node to read the mailbox name
        // from.
        mview.mailTree.setSelectionPath(new TreePath(firstLeaf.getPath()));
        mt = new MailTableUpdate(mview);
    }

    @Override
    public void mouseClicked(MouseEvent me) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me)) {
            // Both press and release check isPopupTrigger, because the event that triggers a popup
            // differs between platforms.
            if (me.isPopupTrigger()) {
                pMenu(me);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me)) {
            if (me.isPopupTrigger()) {
                pMenu(me);
            }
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

        lsm = (ListSelectionModel) e.getSource();
        minIndex = lsm.getMinSelectionIndex();
        // -1 means the selection is empty, and then the preview keeps its previous content.
        if (minIndex != -1) {
            ArrayList<Integer> indexList = new ArrayList<>();
            maxIndex = lsm.getMaxSelectionIndex();
            if (!lsm.isSelectionEmpty()) {
                // Find out which indexes are selected.
                for (int i = minIndex; i <= maxIndex; i++) {
                    if (lsm.isSelectedIndex(i)) {
                        int r = hTable.convertRowIndexToModel(i);
                        indexList.add(r);
                    }
                }
            }
            node = (DefaultMutableTreeNode) mview.mailTree.getLastSelectedPathComponent();
            Object nodeInfo = node.getUserObject();
            String mailbox = nodeInfo.toString();
            // The "Headers" node names no mailbox, so no message is loaded.
            if (mailbox.equals("Headers")) {
                return;
            }

            // Message numbers start at 1 while rows start at 0, and the lowest selected view row
            // is used, mapped to its model row. Unsorted, with rows 2 to 4 selected, message 3 is
            // loaded.
            int msgNum = hTable.convertRowIndexToModel(minIndex) + 1;
            try {
                MimeMessage msg = Mbox.getMsg(msgNum, mailbox);
                MimeMessageParser parsed = new MimeMessageParser(msg);
                parsed.parse();
                // HTML is shown when present, and plain text only otherwise.
                if (parsed.hasHtmlContent()) {
                    Print.msg("HTML*****");
                    mview.previewText.setContentType("text/html");
                    // This Swing document property makes the HTML kit ignore a charset given in a
                    // meta tag, so setText does not fail on one.
                    mview.previewText.getDocument().putProperty("IgnoreCharsetDirective", true);
                    mview.previewText.setText(parsed.getHtmlContent());
                } else {
                    mview.previewText.setContentType("text/plain");
                    mview.previewText.setText(parsed.getPlainContent());
                    Print.msg("Plain Text*****");
                }

                // Moves the caret back to the start of the newly set text.
                mview.previewText.moveCaretPosition(0);
            } catch (MessagingException | IOException ex) {
                Logger.getLogger(MailTable.class.getName()).log(Level.SEVERE, null, ex);
                mview.previewText.setText("");
            } catch (Exception ex) {
                Logger.getLogger(MailTable.class.getName()).log(Level.SEVERE, null, ex);
                mview.previewText.setText("");
            }
        }
    }

    private void pMenu(MouseEvent me) {
        // Cleared on every popup so the list holds only the rows selected now.
        mview.selectionList.clear();
        // lsm stays null until the first selection event, and in that case the list stays empty.
        if (lsm != null) {
            if (lsm.isSelectionEmpty()) {
                mview.selectionList.clear();
            } else {
                // Find out which indexes are selected.
                for (int i = minIndex; i <= maxIndex; i++) {
                    if (lsm.isSelectedIndex(i)) {
                        // Maps the view row to the model row, so the list stays correct when the
                        // table is sorted.
                        int r = hTable.convertRowIndexToModel(i);
                        mview.selectionList.add(r);
                    }

                }
            }
        }
        node = (DefaultMutableTreeNode) mview.mailTree.getLastSelectedPathComponent();
        Object nodeInfo = node.getUserObject();
        String mailbox = nodeInfo.toString();

        // A new menu is built for each popup from the view, which holds the selectionList just
        // filled.
        PopUpMenu pu = new PopUpMenu(mview);
        pu.popupMenu.show(me.getComponent(), me.getX(), me.getY());
    }

    /**
     * Refreshes the header table through the MailTableUpdate created in the constructor.
     */
    public void updateTable() {
        mt.updateTable();

    }
}
