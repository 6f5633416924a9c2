/*
 * Handles the window that edits a message already stored in a mailbox. The mailbox name and
 * message number are read from the view once, at construction. Saving rebuilds the message from
 * every form field, including the editable sender, and stamps it with the current time. It then
 * deletes the stored original, writes the new copy into the same mailbox and closes the window.
 * Cancelling closes the window without writing, and the attach action lets the user change the
 * view's file list.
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
import net.fenvevex.cmd.utils.Print;

public class EditMailHandler implements ActionListener{
    private final EditGUI mview;
    private String subject;
    private String rcpt;
    private String cc;
    private String body;
    private String from;
    private final String mbox;
    private final int mnum;
    private final ArrayList<File> attachments;
    
    public EditMailHandler(EditGUI pview){
        mview = pview;
        mbox = mview.getMailBox();
        // parseInt throws NumberFormatException if the view's message number is not a plain
        // integer, so construction fails then.
        mnum = Integer.parseInt(mview.getMailNumber());
        attachments = pview.files;
    }
            
    @Override
    public void actionPerformed(ActionEvent ae) {
        if(ae.getSource() == mview.cancelButton || ae.getSource() == mview.cancelMenuItem){
          mview.dispose();
        }
        
        // No field checks run before saving, so blank or malformed addresses are stored as typed.
        if(ae.getSource() == mview.saveButton || ae.getSource() == mview.saveMenuItem){
            Email msg = new Email();
            msg.setSubject(mview.txtSubject.getText());
            msg.setTo(mview.txtTo.getText());
            msg.setCC(mview.txtCC.getText());
            msg.setBody(mview.txtBody.getText());
            msg.setFrom(mview.txtFrom.getText());
            msg.setDate(new Date());
            msg.setAttachment(mview.getAttachments());
            // The original is deleted before the edited copy is written, so the mailbox ends with
            // the new message in place of the old one.
            net.fenvevex.cmd.utils.Mbox.deleteMsg(mnum,mbox);
            net.fenvevex.cmd.utils.Mbox.writeToMailbox(msg,mbox);
            mview.dispose();
        }
        
        if(ae.getSource() == mview.attachButton || ae.getSource() == mview.attachMenuItem){
           // Same flow as in the compose handler but without setCreateMode; the returned list
           // replaces mview.files, and the button turns yellow while that list is non-empty.
           CreateAttachGUI awin = new CreateAttachGUI(mview,true, mview.files);
           awin.setVisible(true);
           mview.files = awin.getAttachList();
           if(!mview.files.isEmpty()){
                mview.attachButton.setBackground(Color.yellow);
           }else{
                mview.attachButton.setBackground(mview.getDefaultColor());
           }
        }
        
    }
   
    private void postMail(String mailbox) throws MessagingException{
        
        Email msg = new Email();
        msg.setSubject(subject);
        msg.setFrom(from);
        msg.setTo(rcpt);
        msg.setBody(body);
        msg.setCC(cc);
        msg.setDate(new Date());
        msg.setAttachment(attachments);
        net.fenvevex.cmd.utils.Mbox.writeToMailbox(msg,mailbox);
        
    }
    
    private boolean checkAddr( final String addresses[]){
        boolean isValid = true;
        Print.msg("Checking");
        if(addresses[0].equals("")){
            isValid = false;
        }else{
            for(String email :  addresses){
            if(net.fenvevex.cmd.utils.Mbox.checkEmailAddr(email)){
            }else{
                JOptionPane.showMessageDialog(mview,
                    "Address \"" + email + "\" is not formatted properly.");
                isValid = false;
            }
            }
        }
       
        return isValid;
    }
    
    private boolean checkSubj(String subject){
        boolean isValid = true;
        if(subject.equals("")){
            isValid = false;
            JOptionPane.showMessageDialog(mview,
                    "Subject line can't be blank.");
        }   
        return isValid;
    }
    
    private boolean checkCC(final String addresses[]){
        boolean isValid = true;
        if(addresses[0].equals("")){
            isValid = true;
        }else{
            for(String email :  addresses){
            if(net.fenvevex.cmd.utils.Mbox.checkEmailAddr(email)){
            }else{
                JOptionPane.showMessageDialog(mview,
                    "Copy Address \"" + email + "\" is not formatted properly.");
                isValid = false;
            }
            }
        }
       
        return isValid;
    }
    
    private boolean confirm(){
        Object[] options = {"No, Edit Again", "Yes, Cancel" };
        int n = JOptionPane.showOptionDialog(mview,
            "Are you sure? 'Yes' will loose changes. 'No' will return to edit mode.","Cancel",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
        Print.msg("Got: " + n);
        
        return n==1;
    }
}
