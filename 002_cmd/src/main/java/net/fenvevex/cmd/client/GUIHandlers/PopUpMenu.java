/*
 * Builds the right-click action menu for the header table from the mailbox the main view holds
 * when the menu is created, and carries out the chosen action on the selected rows. The
 * constructor fills choices for that mailbox and gives every menu item one shared ItemHandler. The
 * handler finds which item fired by its position and maps that position to an Mbox call or a mail
 * window, then refreshes the table. Selected rows are zero-based table rows, and each action adds
 * 1 to get a message number. The order of labels in the constructor and the index tests in
 * actionPerformed must stay in step.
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
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

/**
 * The PopUpMenu class
 */
public class PopUpMenu extends JFrame {

    // Popup menu
    private ArrayList<String> choices = new ArrayList<>();
    /**
     * One item per label in choices, in the same order; the handler relies on that position to
     * pick the action.
     */
    private final JMenuItem[] items;
    /**
     * Public so the caller can show it; this menu is the only component the constructor builds.
     */
    public JPopupMenu popupMenu = new JPopupMenu();

    private final MainGUI mview;

    /**
     * Assigned the main view's list object in the constructor, so row changes made to that list
     * after the menu is built are seen when an item fires.
     */
    private ArrayList<Integer> selectionList = new ArrayList<>();
    /**
     * Copied once at construction, so every action targets the mailbox that was current when the
     * menu was built.
     */
    private String mailbox;

    /**
     * Constructor
     *
     * @param pview The main JFrame
     */
    public PopUpMenu(MainGUI pview) {

        // Set click list
        mview = pview;
        selectionList = mview.selectionList;
        mailbox = mview.mailbox;


        //  Configure popup menu
        popupMenu.setBorder(BorderFactory.createTitledBorder("Actions"));
        ItemHandler handler = new ItemHandler();

        // Add actions based off Mailboxes
        switch (mailbox) {
            // Each label's position matters: for "Inbox", index 0 is Read and 4 is the move to
            // Saved, matching the if tests in actionPerformed. A mailbox name not listed here
            // leaves choices empty, which gives an empty menu.
            case "Headers":
                choices.add("Mark for Download");
                choices.add("Mark for Deletion");
                choices.add("Unmark");
                choices.add("Erase All Headers");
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
            case "Saved":
                choices.add("Read");
                choices.add("Reply");
                choices.add("Forward");
                choices.add("Delete");
                choices.add("Move to Inbox Folder");
                break;
            case "Drafts":
                choices.add("Edit");
                choices.add("Delete");
                choices.add("Move to Outbox Folder");
                break;
            case "Trash":
                choices.add("Delete Forever");
                choices.add("Move to Inbox Folder");
                choices.add("Move to Drafts Folder");
                choices.add("Move to Saved Folder");
                break;
        }

        // Sized after the switch so it matches however many labels were added, zero included.
        items = new JMenuItem[choices.size()];

        // create menu item for each choice
        for (int i = 0; i < choices.size(); i++) {
            items[i] = new JMenuItem(choices.get(i));
            popupMenu.add(items[i]);
            // A single handler instance serves every item and tells the items apart by comparison
            // with this array.
            items[i].addActionListener(handler);
        }
    }

    /**
     * Handlers
     */
    private class ItemHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            // The event source is compared with each item by reference; the matching position i,
            // not the label text, selects the action.
            for (int i = 0; i < items.length; i++) {
                if (e.getSource() == items[i]) {
                    items[i].getText();
                    System.out.println(mailbox);

                    System.out.println("Selected " + items[i].getText());

                    System.out.println("Actions on " + mailbox + " item " + i);

                    // Dispatch uses the captured mailbox string with the same cases as the
                    // constructor; in "Trash", index 0 calls delete for permanent removal, while
                    // trash from other mailboxes only moves messages into "Trash".
                    switch (mailbox) {

                        case "Headers":
                            if (i == 0) {
                                markForDownload(selectionList);
                            }
                            if (i == 1) {
                                markForDelete(selectionList);
                            }
                            if (i == 2) {
                                unMark(selectionList);
                            }
                            if (i == 3) {
                                // Erase All Headers ignores the selection.
                                Mbox.clearHeader();
                            }
                            break;
                        case "Inbox":
                            if (i == 0) {
                                read(selectionList, mailbox);
                            }
                            if (i == 1) {
                                reply(selectionList, mailbox);
                            }
                            if (i == 2) {
                                forward(selectionList, mailbox);
                            }
                            if (i == 3) {
                                trash(selectionList, mailbox);
                            }
                            if (i == 4) {
                                move(selectionList, mailbox, "Saved");
                            }
                            break;

                        case "Outbox":
                            if (i == 0) {
                                edit(selectionList, mailbox);
                            }
                            if (i == 1) {
                                trash(selectionList, mailbox);
                            }
                            if (i == 2) {
                                move(selectionList, mailbox, "Drafts");
                            }
                            if (i == 3) {
                                move(selectionList, mailbox, "Saved");
                            }
                            break;
                        case "Saved":
                            if (i == 0) {
                                read(selectionList, mailbox);
                            }
                            if (i == 1) {
                                reply(selectionList, mailbox);
                            }
                            if (i == 2) {
                                forward(selectionList, mailbox);
                            }
                            if (i == 3) {
                                trash(selectionList, mailbox);
                            }
                            if (i == 4) {
                                move(selectionList, mailbox, "Inbox");
                            }
                            break;

                        case "Drafts":
                            if (i == 0) {
                                edit(selectionList, mailbox);
                            }
                            if (i == 1) {
                                trash(selectionList, mailbox);
                            }
                            if (i == 2) {
                                move(selectionList, mailbox, "Outbox");
                            }

                            break;
                        case "Trash":
                            if (i == 0) {
                                delete(selectionList, mailbox);
                            }
                            if (i == 1) {
                                move(selectionList, mailbox, "Inbox");
                            }
                            if (i == 2) {
                                move(selectionList, mailbox, "Drafts");
                            }
                            if (i == 3) {
                                move(selectionList, mailbox, "Saved");
                            }

                            break;

                        default:
                            System.out.println("Nothing");

                            break;

                    }

                    // Runs after any matched action, including those that only open a window, so
                    // the table is refreshed even when nothing was moved.
                    updateTableList();
                }
            }

        }
        // End of Action Listener

        /**
         * Delete from a mailbox
         *
         * @param list
         * @param mbox
         */
        private void delete(ArrayList<Integer> list, String mbox) {
            // Each zero-based row becomes a 1-based message number, so row 2 gives message 3, and
            // the whole batch goes to deleteMultiMsgs in one call; a MessagingException is only
            // logged.
            ArrayList<Integer> l = new ArrayList<>();
            for (int sel : list) {
                sel++;
                l.add(sel);
                System.out.println("Deleting " + sel + " From " + mbox);
                mview.previewText.setText("");
            }

            try {
                Mbox.deleteMultiMsgs(l, mbox);
            } catch (MessagingException ex) {
                Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        /**
         * Mark for download
         *
         * @param list
         */
        private void markForDownload(ArrayList<Integer> list) {
            // Each selected row is turned into a message number and its header mark set to "G",
            // the code tied to Mark for Download; Mark for Deletion uses "X" and Unmark uses "-".
            // Each row is updated by its own call.
            for (int sel : list) {
                sel++;
                Mbox.updateHeader(sel, "G");
            }
        }

        /**
         * Mark for delete
         *
         * @param list
         */
        private void markForDelete(ArrayList<Integer> list) {
            for (int sel : list) {
                sel++;
                // Same row-to-number conversion as markForDownload, with "X".
                Mbox.updateHeader(sel, "X");
            }
        }

        /**
         * Unmark
         *
         * @param list
         */
        private void unMark(ArrayList<Integer> list) {
            for (int sel : list) {
                sel++;
                // Same conversion again, with "-", which replaces any earlier mark.
                Mbox.updateHeader(sel, "-");

            }

        }

        /**
         * Read
         *
         * @param list
         * @param mbox
         */
        private void read(ArrayList<Integer> list, String mbox) {
            int sel;

            // Only the first selected row is read, and an empty selection does nothing.
            if (list.isEmpty()) {
                return;
            }
            sel = list.get(0);
            try {
                // Message numbers start at 1
                int msgNum = sel + 1;

                System.out.println("Reading " + sel + " From " + mbox);
                // Update preview
                MimeMessage m = Mbox.getMsg(msgNum, mbox);
                // The preview shows the message text after stripLines, and then a ReadMailGUI
                // opens for the same message number, passed as a string.
                String msg = Mbox.getEmailText(m);
                msg = Mbox.stripLines(msg);

                mview.previewText.setText(msg);

                // Open ReadGUI window
                ReadMailGUI mv = new ReadMailGUI(mview, Integer.toString(msgNum));
                mv.setVisible(true);
            } catch (MessagingException | IOException ex) {
                Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Reply
         *
         * @param list
         * @param mbox
         */
        private void reply(ArrayList<Integer> list, String mbox) {
            int sel;
            int msgNum;

            if (list.isEmpty()) {
                return;
            }
            sel = list.get(0);
            // The row becomes a message number as in read; the message goes to CreateMailGUI in
            // "Reply" mode, and forward differs only in passing "Forward".
            msgNum = sel + 1;
            try {

                MimeMessage msg = Mbox.getMsg(msgNum, mbox);
                CreateMailGUI mc = new CreateMailGUI(mview, msg, "Reply");
                mc.setVisible(true);

            } catch (MessagingException ex) {
                Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Forward
         *
         * @param list
         * @param mbox
         */
        private void forward(ArrayList<Integer> list, String mbox) {
            int sel;
            int msgNum;

            if (list.isEmpty()) {
                return;
            }
            sel = list.get(0);
            msgNum = sel + 1;
            try {

                MimeMessage msg = Mbox.getMsg(msgNum, mbox);
                CreateMailGUI mc = new CreateMailGUI(mview, msg, "Forward");
                mc.setVisible(true);

            } catch (MessagingException ex) {
                Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Move
         *
         * @param list
         * @param mboxFrom
         * @param mboxTo
         */
        private void move(ArrayList<Integer> list, String mboxFrom, String mboxTo) {
            ArrayList<Integer> l = new ArrayList<>();
            // Each row gets 1 added, is printed and is collected into l, so rows 0 and 4 become
            // messages 1 and 5; moveBoxes then receives the whole list at once.
            list.stream().map((Integer sel) -> {
                sel++;
                return sel;
            }).map((sel) -> {
                Print.msg("Moving " + sel + " From " + mboxFrom + " To " + mboxTo);
                return sel;
            }).forEach((sel) -> {
                l.add(sel);
            });

            Mbox.moveBoxes(l, mboxFrom, mboxTo);

            // The preview is cleared because the message it showed may no longer be in the source
            // mailbox.
            mview.previewText.setText("");
        }

        /**
         * Trash
         *
         * @param list
         * @param mboxFrom
         */
        private void trash(ArrayList<Integer> list, String mboxFrom) {
            // Trash is only a move into the "Trash" mailbox; permanent removal happens through
            // delete, from that mailbox.
            move(list, mboxFrom, "Trash");
            mview.previewText.setText("");
        }

        /**
         * Edit
         *
         * @param list
         * @param mbox
         */
        private void edit(ArrayList<Integer> list, String mbox) {
            int sel;

            // As in read, only the first row counts; the preview is filled before an EditGUI opens
            // with the message number, the mailbox and the main view.
            if (list.isEmpty()) {
                return;
            }
            sel = list.get(0);
            try {
                // Message numbers start at 1
                int msgNum = sel + 1;

                System.out.println("Editing " + sel + " From " + mbox);
                // Update preview
                MimeMessage m = Mbox.getMsg(msgNum, mbox);
                String msg = Mbox.getEmailText(m);
                msg = Mbox.stripLines(msg);

                mview.previewText.setText(msg);

                // Open EditGUI window
                EditGUI me = new EditGUI(Integer.toString(msgNum), mbox, mview);
                me.setVisible(true);
            } catch (MessagingException | IOException ex) {
                Logger.getLogger(PopUpMenu.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        private void updateTableList() {
            // A new MailTableUpdate is built from the main view each time, and its updateTable is
            // called after every dispatched action.
            MailTableUpdate mt = new MailTableUpdate(mview);
            mt.updateTable();

            System.out.println("adsfadsf");
        }

    }
}
