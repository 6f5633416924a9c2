/*
 * Handles the actions of the compose window. Post copies the form fields into this handler and
 * checks them: the To addresses, the CC addresses, a non-blank subject, and body length plus
 * attachment bytes against the "maxsize" setting. Only if all four checks pass does it write an
 * Email to the "Outbox" mailbox and dispose the window. Save draft writes the same fields to
 * "Drafts" with no checks. The address-book and attachment actions open modal dialogs that block
 * until closed, then merge the chosen addresses into To or CC, or replace the view's file list.
 * postMail reads the string fields, so each branch sets them before calling it.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.swing.JOptionPane;

import net.fenvevex.addressbook.ABGUI;
import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.views.CreateAttachGUI;
import net.fenvevex.cmd.client.views.CreateMailGUI;
import net.fenvevex.cmd.utils.Email;
import net.fenvevex.cmd.utils.Mbox;
import net.fenvevex.cmd.utils.Print;

public class CreateMailHandler implements ActionListener {

    /**
     * The compose window whose fields are read and whose controls are matched against event
     * sources.
     */
    private final CreateMailGUI mview;
    private String subject;
    private String rcpt;
    private String cc;
    private String body;
    private String from;
    private ArrayList<File> attachments;

    public CreateMailHandler(CreateMailGUI pview) {
        mview = pview;
        attachments = pview.files;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == mview.postButton || ae.getSource() == mview.postMenuItem) {

            subject = mview.txtSubject.getText();
            rcpt = mview.txtTo.getText();
            cc = mview.txtCopy.getText();
            body = mview.txtBody.getText();
            from = ClientConfig.getUserName();

            boolean rcptOK = checkAddr(rcpt.split(","));
            boolean ccOK = checkCC(cc.split(","));
            boolean sub = checkSubj(subject);
            // Refreshed from the view on each post, so checkSize totals the files currently
            // attached.
            attachments = mview.getAttachments();
            boolean b = checkSize(body, attachments);

            // All four checks run before this test, so one click can raise several error dialogs.
            if (rcptOK && ccOK && sub && b) {
                try {
                    // If writing fails, the user is told and the window stays open with the mail.
                    postMail("Outbox");
                    mview.dispose();
                } catch (MessagingException ex) {
                    Logger.getLogger(CreateMailGUI.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(mview, "The mail could not be saved: " + ex.getMessage());
                }
            }

        }

        if (ae.getSource() == mview.cancelButton || ae.getSource() == mview.cancelMenuItem) {
            // confirm is true only for "Yes, Cancel"; otherwise the window stays open for editing.
            if (confirm()) {
                mview.dispose();
            }

        }

        // Drafts skip every validation, so blank or malformed fields are stored as typed.
        if (ae.getSource() == mview.saveDraftButton || ae.getSource() == mview.saveMenuItem) {
            subject = mview.txtSubject.getText();
            rcpt = mview.txtTo.getText();
            cc = mview.txtCopy.getText();
            body = mview.txtBody.getText();
            from = ClientConfig.getUserName();
            try {
                postMail("Drafts");
                mview.dispose();
            } catch (MessagingException ex) {
                Logger.getLogger(CreateMailGUI.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(mview, "The draft could not be saved: " + ex.getMessage());
            }
        }

        if ((ae.getSource() == mview.abButton) || (ae.getSource() == mview.abMenuItem)) {
            ABGUI win;
            final boolean modal = true;
            // The modal address book blocks in setVisible(true) until it closes, and only then
            // does getAddressList run.
            win = new ABGUI(mview, modal);
            String dataDirectory = ClientConfig.getUserDataDirectory();

            win.setDataFilePath(dataDirectory);

            win.setVisible(true);
            String addrs = win.getAddressList();

            // Addresses go to CC only if the CC box had focus before the button was pressed;
            // otherwise they go to To. Existing text is joined with a comma, so "a@x" plus "b@y"
            // gives "a@x,b@y".
            if (mview.previouslyFocusedTextBox.equals(mview.txtCopy)) {
                if (mview.txtCopy.getText().isEmpty()) {
                    mview.txtCopy.setText(addrs);
                } else {
                    String existingText = mview.txtCopy.getText();
                    StringBuilder newText = new StringBuilder();
                    newText.append(existingText);
                    newText.append(",");
                    newText.append(addrs);
                    mview.txtCopy.setText(newText.toString());
                }
            } else if (mview.txtTo.getText().isEmpty()) {
                mview.txtTo.setText(addrs);
            } else {
                String existingText = mview.txtTo.getText();
                StringBuilder newText = new StringBuilder();
                newText.append(existingText);
                newText.append(",");
                newText.append(addrs);
                mview.txtTo.setText(newText.toString());
            }
        }

        if (ae.getSource() == mview.attachButton || ae.getSource() == mview.attachMenuItem) {
            CreateAttachGUI awin;
            final boolean modal = true;
            // The dialog starts from the view's current files. After it closes, the view's list is
            // replaced by whatever the dialog returns.
            awin = new CreateAttachGUI(mview, modal, mview.files);
            awin.setCreateMode();
            awin.setVisible(true);
            mview.files = awin.getAttachList();
            for (File f : mview.files) {
                Print.msg("MC: " + f.getName());
            }

            // A red label marks a window with attachments, and black marks one without.
            if (!mview.files.isEmpty()) {
                mview.attachButton.setForeground(Color.red);
            } else {
                mview.attachButton.setForeground(Color.black);
            }
        }

        if (ae.getSource() == mview.copyMenuItem) {
        }

        if (ae.getSource() == mview.pasteMenuItem) {
        }

        if (ae.getSource() == mview.deleteMenuItem) {

        }
    }

    /**
     * Builds the message from the fields set by the calling branch. The attachments come from
     * mview.getAttachments(), the list the size check reads.
     */
    private void postMail(String mailbox) throws MessagingException {
        Email msg = new Email();
        msg.setSubject(subject);
        msg.setFrom(from);
        msg.setTo(rcpt);
        msg.setBody(body);
        msg.setCC(cc);
        msg.setDate(new Date());
        msg.setAttachment(mview.getAttachments());
        Print.msg("posting length: " + mview.getAttachments().size());
        Mbox.writeToMailbox(msg, mailbox);
    }

    private boolean checkAddr(String[] addresses) {
        boolean isValid = true;
        if (addresses[0].equals("")) {
            JOptionPane.showMessageDialog(mview, "Address can't be blank.");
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

    /**
     * An empty first element means no CC was entered, and that counts as valid.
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
     * Only the exact empty string is rejected, so a subject of spaces passes.
     */
    private boolean checkSubj(String subject) {
        boolean isValid = true;
        if (subject.equals("")) {
            isValid = false;
            JOptionPane.showMessageDialog(mview, "Subject line can't be blank.");
        }
        return isValid;
    }

    /**
     * The body is counted in characters and the attachments in bytes. For example, a 100-character
     * body with 400- and 600-byte files totals 1100, which exceeds a maxsize of 1000 and returns
     * false. A maxsize value that is not an integer makes parseInt throw NumberFormatException.
     */
    private boolean checkSize(String body, ArrayList<File> attachments) {
        boolean isValid = true;
        int bodySize = body.length();
        int fileSize = 0;
        int threshold = Integer.parseInt(ClientConfig.get("maxsize"));

        for (File F : attachments) {
            fileSize += F.length();
        }
        int totalSize = bodySize + fileSize;

        if (totalSize > threshold) {
            isValid = false;
            StringBuilder sb = new StringBuilder();
            sb.append("Total size (");
            sb.append(totalSize);
            sb.append(") Bytes exceeds\n maximum file size threshold of ");
            sb.append(threshold);
            sb.append(" Bytes.\n");
            sb.append("Reduce the message size or delete\nsome attachments.");
            JOptionPane.showMessageDialog(mview, sb.toString(), "Warning!", JOptionPane.ERROR_MESSAGE);

        }

        return isValid;
    }

    private boolean confirm() {
        Object[] options = {"No, Edit Again", "Yes, Cancel"};
        // Option index 1 is "Yes, Cancel". The default is "No, Edit Again", and closing the dialog
        // returns -1, which counts as no.
        int n = JOptionPane.showOptionDialog(mview,
                "Are you sure? 'Yes' will delete the message. 'No' will return to edit mode.",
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
