/*
 * Handles the compose window's buttons and menu items: sending, cancelling, saving a draft,
 * filling addresses from the address book and managing attachments. Send and save-draft first copy
 * the form's subject, To, Copy and body into fields, taking the sender from the client
 * configuration's return address. postMail then builds an Email from those fields and the view's
 * file list and writes it to the named mailbox. Sending must pass three checks that warn with
 * dialogs, while a draft is written unchecked. Each path that writes a message closes the window
 * afterwards.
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
import net.fenvevex.cmd.client.views.CreateAttachGUI;
import net.fenvevex.cmd.client.views.CreateMailGUI;
import net.fenvevex.cmd.utils.Email;
import net.fenvevex.cmd.utils.Print;

public class CreateMailHandler implements ActionListener{
    private final CreateMailGUI mview;
    private String subject;
    private String rcpt;
    private String cc;
    private String body;
    private String from;
    private ArrayList<File> attachments;
    
    public CreateMailHandler(CreateMailGUI pview){
        mview = pview;
        attachments = pview.files;
    }
            
    @Override
    public void actionPerformed(ActionEvent ae) {
        if(ae.getSource() == mview.postButton || ae.getSource() == mview.postMenuItem){
            subject = mview.txtSubject.getText();
            rcpt = mview.txtTo.getText();
            cc = mview.txtCopy.getText();
            body = mview.txtBody.getText();
            from = net.fenvevex.cmd.client.ClientConfig.get("returnaddr");
            // Fields are split on bare commas with no trimming, so 'p,q' gives 'p' and 'q', while
            // 'p, q' gives 'p' and ' q' with its leading space, each checked as is.
            boolean rcptOK = checkAddr(rcpt.split(","));
            boolean ccOK = checkCC(cc.split(","));
            // All three checks run before the test below, so a form with several problems shows
            // one warning dialog per problem.
            boolean sub = checkSubj(subject);
            attachments = mview.getAttachments();
            
            if(rcptOK && ccOK && sub){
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
        
        if(ae.getSource() == mview.cancelButton || ae.getSource() == mview.cancelMenuItem){
          if(confirm()==true){   
            mview.dispose();
          }
        }
        
        // Drafts skip every check, so a blank subject or address is saved as typed.
        if(ae.getSource() == mview.saveDraftButton || ae.getSource() == mview.saveMenuItem){
            subject = mview.txtSubject.getText();
            rcpt = mview.txtTo.getText();
            cc = mview.txtCopy.getText();
            body = mview.txtBody.getText();
            from = net.fenvevex.cmd.client.ClientConfig.get("returnaddr");
            
            try {
                    postMail("Drafts");
                    mview.dispose();
                } catch (MessagingException ex) {
                    Logger.getLogger(CreateMailGUI.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(mview, "The draft could not be saved: " + ex.getMessage());
                }
        }
        
        if(ae.getSource() == mview.abButton || ae.getSource() == mview.abMenuItem){
            ABGUI win = new ABGUI(mview,true);
            String dataDirectory = net.fenvevex.cmd.client.ClientConfig.getUserDataDirectory();
            win.setDataFilePath(dataDirectory);
            win.setVisible(true);
            // The list is read right after setVisible returns. It goes to the Copy field if that
            // field had focus last, and otherwise to To.
            String addrs = win.getAddressList();
            if(mview.previouslyFocusedTextBox.equals(mview.txtCopy)){
                // An empty field takes the list as is; otherwise a comma joins it to the existing
                // text, so 'p' plus 'q' gives 'p,q'.
                if(mview.txtCopy.getText().isEmpty()){
                    mview.txtCopy.setText(addrs);
                }else{
                    String existingText = mview.txtCopy.getText();
                    StringBuilder newText = new StringBuilder();
                    newText.append(existingText);
                    newText.append(",");
                    newText.append(addrs);
                    mview.txtCopy.setText(newText.toString());
                }
            }else{
            if(mview.txtTo.getText().isEmpty()){
                    mview.txtTo.setText(addrs);
                }else{
                    String existingText = mview.txtTo.getText();
                    StringBuilder newText = new StringBuilder();
                    newText.append(existingText);
                    newText.append(",");
                    newText.append(addrs);
                    mview.txtTo.setText(newText.toString());
                }  
            }  
        }
        
        if(ae.getSource() == mview.attachButton || ae.getSource() == mview.attachMenuItem){
            // The dialog starts from the current file list; after setVisible returns,
            // getAttachList replaces mview.files, which postMail later sends.
            CreateAttachGUI awin = new CreateAttachGUI(mview,true, mview.files);
            awin.setCreateMode();
            awin.setVisible(true);
            mview.files = awin.getAttachList();
            for(File f : mview.files){
                Print.msg("MC: "+f.getName());
            }
            
            // The button is yellow while at least one file is attached; otherwise it gets back its
            // default color.
            if(!mview.files.isEmpty()){
                mview.attachButton.setBackground(Color.yellow);
            }else{
                mview.attachButton.setBackground(mview.getDefaultColor());
            }
            
        }
        
        if(ae.getSource() == mview.copyMenuItem){
        
        }
        if(ae.getSource() == mview.pasteMenuItem){
        
        }
        if(ae.getSource() == mview.deleteMenuItem){
        
        }
        
        
        
    }
    
    /**
     * Reads the fields set by the caller, so it must run after they are filled. The date is the
     * moment of writing, and attachments come from mview.getAttachments().
     */
    private void postMail(String mailbox) throws MessagingException{
        
        Email msg = new Email();
        msg.setSubject(subject);
        msg.setFrom(from);
        msg.setTo(rcpt);
        msg.setBody(body);
        msg.setCC(cc);
        msg.setDate(new Date());
        msg.setAttachment(mview.getAttachments());
        Print.msg("posting length: " + mview.getAttachments().size());
        net.fenvevex.cmd.utils.Mbox.writeToMailbox(msg,mailbox);
        
    }
    
    /**
     * An empty field splits to a single empty string, since ''.split(',') is [''], which is the
     * blank case here. Otherwise every element is checked, a dialog appears for each bad one, and
     * the result is false if any fails.
     */
    private boolean checkAddr( String addresses[]){
        boolean isValid = true;
        if(addresses[0].equals("")){
            JOptionPane.showMessageDialog(mview,
                "Address can't be blank.");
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
    
    /**
     * A blank copy field is allowed; otherwise each address gets the same check and warning as the
     * To list.
     */
    private boolean checkCC(String addresses[]){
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
    
    
    /**
     * Rejects only an exactly empty subject; one made of spaces passes.
     */
    private boolean checkSubj(String subject){
        boolean isValid = true;
        if(subject.equals("")){
            isValid = false;
            JOptionPane.showMessageDialog(mview,
                    "Subject line can't be blank.");
        }   
        return isValid;
    }
    
    private boolean confirm(){
        Object[] options = {"No, Edit Again", "Yes, Cancel" };
        int n = JOptionPane.showOptionDialog(mview,
            "Are you sure? 'Yes' will delete the message. 'No' will return to edit mode.","Cancel",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
        Print.msg("Got: " + n);
        
        // The options are indexed 0 'No, Edit Again' and 1 'Yes, Cancel', so only the second
        // confirms. Closing the dialog returns CLOSED_OPTION (-1) and counts as no.
        return n==1;
    }
}
