/*
 * Handles the actions of the window that edits a stored message. The message is identified by the
 * mailbox name and message number read from the view at construction. Save builds an Email from
 * the current fields, including the editable From, removes the original by number and writes the
 * new version to the same mailbox, with no validation. Cancel disposes the window without asking.
 * Attach opens the modal attachment dialog, replaces the view's file list and recolors the button.
 * The private helpers repeat the compose handler's address, subject and confirmation dialogs.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;
import javax.swing.JOptionPane;

import net.fenvevex.cmd.client.views.CreateAttachGUI;
import net.fenvevex.cmd.client.views.EditGUI;
import net.fenvevex.cmd.utils.Email;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

public class EditMailHandler implements ActionListener {

    private final EditGUI mview;
    private String subject;
    private String rcpt;
    private String cc;
    private String body;
    private String from;

    /**
     * The mailbox and message number are fixed when the handler is built, and every save targets
     * that same slot.
     */
    private final String mbox;
    private final int mnum;

    private final ArrayList<File> attachments;

    public EditMailHandler(EditGUI pview) {
        mview = pview;
        mbox = mview.getMailBox();
        // getMailNumber must return a decimal integer, or the constructor throws
        // NumberFormatException.
        mnum = Integer.parseInt(mview.getMailNumber());
        attachments = pview.files;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == mview.cancelButton || ae.getSource() == mview.cancelMenuItem) {
            mview.dispose();
        }

        if (ae.getSource() == mview.saveButton || ae.getSource() == mview.saveMenuItem) {
            Email msg = new Email();
            msg.setSubject(mview.txtSubject.getText());
            msg.setTo(mview.txtTo.getText());
            msg.setCC(mview.txtCC.getText());
            msg.setBody(mview.txtBody.getText());
            msg.setFrom(mview.txtFrom.getText());
            msg.setDate(new Date());

            // Attachments are read from the view at save time, so changes made through the attach
            // action are included.
            msg.setAttachment(mview.getAttachments());
            
            // The message at mnum is removed first, and then the edited Email is written to the
            // same mailbox.
            Mbox.deleteMsg(mnum, mbox);
            Mbox.writeToMailbox(msg, mbox);
            mview.dispose();
        }

        if (ae.getSource() == mview.attachButton || ae.getSource() == mview.attachMenuItem) {
            CreateAttachGUI awin;
            final boolean modal = true;
            // This call does not use setCreateMode, which the compose handler calls on the same
            // dialog.
            awin = new CreateAttachGUI(mview, modal, mview.files);
            awin.setVisible(true);
            mview.files = awin.getAttachList();
            // Red marks a window with attachments, and black marks one without.
            if (!mview.files.isEmpty()){
                mview.attachButton.setForeground(Color.red);
            }else{
                mview.attachButton.setForeground(Color.black);
            }
        }

    }

    /**
     * Writes an Email made from the string fields and from the list captured at construction to
     * the named mailbox.
     */
    private void postMail(String mailbox) throws MessagingException {
        Email msg = new Email();
        msg.setSubject(subject);
        msg.setFrom(from);
        msg.setTo(rcpt);
        msg.setBody(body);
        msg.setCC(cc);
        msg.setDate(new Date());
        msg.setAttachment(attachments);
        Mbox.writeToMailbox(msg, mailbox);
    }

    /**
     * A blank first address returns false without a dialog, while each malformed address shows its
     * own message.
     */
    private boolean checkAddr(String[] addresses) {
        boolean isValid = true;
        Print.msg("Checking");
        if (addresses[0].equals("")) {
            isValid = false;
        } else {
            for (String email : addresses) {
                if (!Mbox.checkEmailAddr(email)) {
                    JOptionPane.showMessageDialog(mview, "Address \"" + email + "\" is not formatted properly.");
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    private boolean checkSubj(String subject) {
        boolean isValid = true;
        if (subject.equals("")) {
            isValid = false;
            JOptionPane.showMessageDialog(mview, "Subject line can't be blank.");
        }
        return isValid;
    }

    /**
     * An empty first element means no CC, which is valid.
     */
    private boolean checkCC(String[] addresses) {
        boolean isValid = true;
        if (addresses[0].equals("")) {
            isValid = true;
        } else {
            for (String email : addresses) {
                if (!Mbox.checkEmailAddr(email)) {
                    JOptionPane.showMessageDialog(mview, "Copy Address \"" + email + "\" is not formatted properly.");
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Index 1 is "Yes, Cancel". Closing the dialog returns -1, which counts as no.
     */
    private boolean confirm() {
        Object[] options = {"No, Edit Again", "Yes, Cancel"};
        int n = JOptionPane.showOptionDialog(mview,
                "Are you sure? 'Yes' will loose changes. 'No' will return to edit mode.",
                "Cancel",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);

        Print.msg("Got: " + n);
        return (n == 1);
    }
}
