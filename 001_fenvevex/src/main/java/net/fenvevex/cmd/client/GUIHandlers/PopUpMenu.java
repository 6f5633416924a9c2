/*
 * Builds the right-click action menu for the main mail window and carries out the chosen action on
 * the selected messages. Which actions appear depends on the mailbox the main view shows when the
 * menu is built. The constructor takes the view's selection list and mailbox name, adds one menu
 * item per label, and attaches one shared listener to every item. When an item fires, the listener
 * finds the item's position and dispatches on mailbox and position to Mbox operations or to the
 * read, compose and edit windows. It then refreshes the mail table and the folder tree.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.fenvevex.cmd.client.views.CreateMailGUI;
import net.fenvevex.cmd.client.views.EditGUI;
import net.fenvevex.cmd.client.views.MainGUI;
import net.fenvevex.cmd.client.views.ReadMailGUI;
import net.fenvevex.cmd.client.views.Warnings;
import net.fenvevex.cmd.utils.Mbox;

import org.apache.commons.mail.util.MimeMessageParser;

/**
 * Extends JFrame, but users only see popupMenu; the frame instance itself is what gets passed to
 * the Warnings dialog.
 */
public class PopUpMenu extends JFrame {

    /**
     * Labels in display order. Each label's position is what ItemHandler dispatches on, so
     * reordering a case in the constructor switch means reordering the matching case in the
     * handler.
     */
    private ArrayList<String> choices; 
    /**
     * Parallel to choices: items[i] shows choices.get(i), and the handler compares event sources
     * against this array.
     */
    private final JMenuItem[] items;
    public JPopupMenu popupMenu = new JPopupMenu();
    private final MainGUI mview;
    /**
     * After construction this is the same list object as mview.selectionList, not a copy, so it
     * holds whatever row indices the view keeps in it when an item is clicked.
     */
    private ArrayList<Integer> selectionList; 
    /**
     * Fixed when the menu is built, so every click on this menu acts on that mailbox even if the
     * view later switches to another one.
     */
    private String mailbox;
    
    public PopUpMenu(MainGUI pview){
        choices = new ArrayList<>();
        mview = pview;
        selectionList = mview.selectionList;
        mailbox = mview.mailbox;
        popupMenu.setBorder(BorderFactory.createTitledBorder("Actions"));
        ItemHandler handler = new ItemHandler();
        
        // A mailbox name with no case falls to default, which leaves choices empty, so the menu
        // gets zero items and the handler never dispatches.
        switch (mailbox) {
            case "Sent":
                choices.add("Read");
                choices.add("Forward"); 
                choices.add("Delete Forever");
                break;
            case "Inbox":
                choices.add("Read");
                choices.add("Reply");
                choices.add("Forward"); 
                choices.add("Delete");
                choices.add("Move to Saved Folder");
                break;
            case "Outbox":
                choices.add("Edit");
                choices.add("Delete");
                choices.add("Move to Drafts Folder");
                choices.add("Move to Saved Folder");
                break;
            case "Drafts":
                choices.add("Edit");
                choices.add("Delete");
                choices.add("Move to Outbox Folder");
                break;
            case "Headers":
                choices.add("Mark for Download");
                choices.add("Mark for Deletion");
                choices.add("Unmark");
                choices.add("Erase All Headers");
                break;
            case "Saved":
                choices.add("Read");
                choices.add("Reply");
                choices.add("Forward"); 
                choices.add("Delete");
                choices.add("Move to Inbox Folder");
                break;
            case "Trash":
                choices.add("Delete Forever");
                choices.add("Move to Inbox Folder");
                choices.add("Move to Drafts Folder");
                choices.add("Move to Saved Folder");
                break;
            default:
                break;
        }
        // All items share the single handler created above, which tells them apart by identity
        // rather than by label.
        items = new JMenuItem[choices.size()];
        for (int i = 0; i < choices.size(); i++) { 
            items[i] = new JMenuItem(choices.get(i));
            popupMenu.add(items[i]);
            items[i].addActionListener(handler); 
        }
    }
    private class ItemHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The item's index selects the action, not its text. For example, in Inbox index 4 is
            // "Move to Saved Folder" and so calls move with "Saved".
            for(int i=0;i<items.length;i++){
                if(e.getSource()==items[i])
                {
                    switch(mailbox){
                        //Handles actions for Headers
                        case "Headers":
                            // Header actions: indices 0 to 2 set a per-row flag, and index 3
                            // clears all headers regardless of selection.
                            if(i==0){
                                markForDownload(selectionList);
                            }
                            if(i==1){
                                 markForDelete(selectionList);
                            }
                            if(i==2){
                                 unMark(selectionList);
                            }
                            if(i==3){
                                Mbox.clearHeader();
                            }
                            break;
                        case "Inbox":
                            if(i==0){
                                read(selectionList, mailbox);
                            }
                            if(i==1){
                                reply(selectionList,mailbox);
                            }
                            if(i==2){
                                 forward(selectionList,mailbox);
                            }
                            if(i==3){
                                 trash(selectionList,mailbox);
                            }
                            if(i==4){
                                move(selectionList,mailbox,"Saved");
                            }
                            break;
                        case "Saved":
                            if(i==0){
                                read(selectionList, mailbox);
                            }
                            if(i==1){
                                reply(selectionList,mailbox);
                            }
                            if(i==2){
                                 forward(selectionList,mailbox);
                            }
                            if(i==3){
                                 trash(selectionList,mailbox);
                            }
                            if(i==4){
                                move(selectionList,mailbox,"Inbox");
                            }
                            break;
                        case "Outbox":
                            if(i==0){
                                edit(selectionList, mailbox);
                            }
                            if(i==1){
                                trash(selectionList,mailbox);
                            }
                            if(i==2){
                                 move(selectionList,mailbox,"Drafts");
                            }
                            if(i==3){
                                 move(selectionList,mailbox,"Saved");
                            }
                            break;
                        case "Drafts":
                            if(i==0){
                                edit(selectionList, mailbox);
                            }
                            if(i==1){
                                trash(selectionList,mailbox);
                            }
                            if(i==2){
                                move(selectionList,mailbox,"Outbox");
                            }
                            break;
                        case "Trash":
                            if(i==0){
                                delete(selectionList,mailbox);
                            }
                            if(i==1){
                                 move(selectionList,mailbox,"Inbox");
                            }
                            if(i==2){
                                 move(selectionList,mailbox,"Drafts");
                            }
                            if(i==3){
                                 move(selectionList,mailbox,"Saved");
                            }
                            break;
                        case "Sent":
                            if(i==0){
                                read(selectionList, mailbox);
                            }
                            if(i==1){
                                forward(selectionList,mailbox);
                            }
                            if(i==2){
                                 delete(selectionList,mailbox);
                            }
                            break;
                    }
                    // Runs after any click that matched an item, for every mailbox, so the table
                    // and tree always redraw after an action.
                    updateTableList();
                    mview.mailTree.treeDidChange();  
                }
            } 
        }
    }
    
    /**
     * Permanent removal, reached from Trash and Sent. Zero-based table rows become one-based
     * message numbers, so rows 0 and 2 delete messages 1 and 3. With an empty selection the
     * preview is not cleared. A MessagingException is only logged.
     */
    private void delete(ArrayList<Integer> list, String mbox) {
        ArrayList<Integer> l = new ArrayList<>();
        for (int sel : list) {
            sel++;
            l.add(sel);
            mview.previewText.setText("");
        }
        try {
           Mbox.deleteMultiMsgs(l, mbox);
        } catch (MessagingException ex) {
            Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
        //Add any number of selections  and mark all for download
    private void markForDownload(ArrayList<Integer> list) {
        // Sets flag "G" on each selected header, for example rows 0 and 1 become headers 1 and 2.
        // Every row is attempted even after one fails.
        boolean flag = true;
        for (int sel : list) {
            sel++;
            boolean results = Mbox.updateHeader(sel,"G");
            // Any single false result from Mbox.updateHeader is enough to trigger the warning
            // after the loop.
            if(results==false){   flag = false;}
        }
        if(flag == false){
            // Only one dialog is created, however many updates failed.
            Warnings warn = new Warnings(this, true);
        } 
    }
        //Add any number of selections  and mark all for deletion
    private void markForDelete(ArrayList<Integer> list) {
        // Sets flag "X" on each selected header. Unlike markForDownload, the update result is not
        // checked, so failures give no warning.
        for (int sel : list) {
            sel++;
            Mbox.updateHeader(sel,"X");
        }
    }
    /**
     * Resets each selected header's flag to "-", again converting rows to one-based numbers and
     * ignoring the results.
     */
    private void unMark(ArrayList<Integer> list) {
        for (int sel : list) {
            sel++;
            Mbox.updateHeader(sel,"-");
        }
    }
    
    /**
     * Acts on the first selected row only. It fills the preview pane with the plain-text content
     * that MimeMessageParser extracts, then opens a ReadMailGUI on the same message.
     */
    private void read(ArrayList<Integer> list, String mbox) {
        if(list.isEmpty()){return;}
        int sel = list.get(0);
        try {
            int msgNum = sel + 1;
            // Prints the zero-based row index, not the message number passed to Mbox.getMsg.
            System.out.println("Reading " + sel + " From " + mbox);
            MimeMessage msg = Mbox.getMsg(msgNum, mbox);
            MimeMessageParser parsed = new MimeMessageParser(msg);
            parsed.parse();
            mview.previewText.setText(parsed.getPlainContent());
            ReadMailGUI mv = new ReadMailGUI(mview, msg);
            mv.setVisible(true);
        }catch (MessagingException | IOException ex) {
            Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
        }catch (Exception ex) {
            Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the compose window in "Reply" mode on the first selected message. An empty selection
     * does nothing.
     */
    private void reply(ArrayList<Integer> list, String mbox) {
        if(list.isEmpty()){return;}
        int sel = list.get(0);
        MimeMessage msg;
        int msgNum = sel + 1;
        try {
            msg = Mbox.getMsg(msgNum, mbox);
            CreateMailGUI mc = new CreateMailGUI(mview,msg, "Reply");
            mc.setVisible(true);
        } catch (MessagingException ex) {
            Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same as reply, but it passes "Forward" as the compose window's mode.
     */
    private void forward(ArrayList<Integer> list, String mbox) {
        if(list.isEmpty()){return;}
        int sel = list.get(0);
        MimeMessage msg;
        int msgNum = sel + 1;
        try {
            msg = Mbox.getMsg(msgNum, mbox);
            CreateMailGUI mc = new CreateMailGUI(mview,msg, "Forward");
            mc.setVisible(true);
        } catch (MessagingException ex) {
            Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Moves every selected message at once. Rows are shifted by one, so rows 0 and 4 move messages
     * 1 and 5.
     */
    private void move(ArrayList<Integer> list, String mboxFrom, String mboxTo) {
        ArrayList<Integer> l = new ArrayList<>();
        list.stream().map((sel) -> sel + 1).forEach((sel) -> {
            l.add(sel);
        });
        // Moves the whole batch in one Mbox call.
        Mbox.moveBoxes(l,mboxFrom,mboxTo);
        mview.previewText.setText("");
    }
    
    /**
     * Trashing is a move into the "Trash" mailbox. Permanent deletion goes through delete instead.
     */
    private void trash(ArrayList<Integer> list, String mboxFrom) {
        move(list,mboxFrom,"Trash");
        mview.previewText.setText("");
    }

    /**
     * Shows the first selected message's body in the preview, after Mbox.stripLines processes it,
     * and opens EditGUI. EditGUI receives the one-based message number as a string and the mailbox
     * name, not the message object.
     */
    private void edit(ArrayList<Integer> list, String mbox) {
        if(list.isEmpty()){return;}
        int sel = list.get(0);
        try {
            int msgNum = sel + 1;
            MimeMessage m = Mbox.getMsg(msgNum, mbox);
            String msg = Mbox.getEmailText(m);
            msg = Mbox.stripLines(msg);
            mview.previewText.setText(msg);
            EditGUI me = new EditGUI(Integer.toString(msgNum), mbox, mview);
            me.setVisible(true);
        } catch (MessagingException | IOException ex) {
            Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Builds a new MailTableUpdate against the main view on every call, so no table-refresh state
     * carries over between actions.
     */
    private void updateTableList(){
        MailTableUpdate mt = new MailTableUpdate(mview);
        mt.updateTable();
    }
}
