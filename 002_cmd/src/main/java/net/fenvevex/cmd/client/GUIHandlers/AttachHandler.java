/*
 * Drives the attachment dialog through one listener for its buttons and menu items. It keeps the
 * dialog's one-column table of absolute file paths in step with what the user does. Add picks a
 * file with an open chooser and appends its path, delete removes the selected row, and save copies
 * the selected row's file to a location picked in a save chooser. OK and cancel hide the dialog.
 * Mouse events on the components it is registered with are only echoed to the console or the Print
 * log.
 */
package net.fenvevex.cmd.client.GUIHandlers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import net.fenvevex.cmd.client.views.CreateAttachGUI;
import net.fenvevex.cmd.utils.Print;

import org.apache.commons.io.FileUtils;

public class AttachHandler implements ActionListener, MouseListener {
    private final CreateAttachGUI aview;
    private final ArrayList<File> attachments;
    DefaultTableModel model;
    private int currentRowCount = -1;
    
    public AttachHandler(CreateAttachGUI pview, ArrayList<File> att){
        aview = pview;
        attachments = att;
        // The model is cast once here, so the dialog's table must use a DefaultTableModel or
        // construction throws ClassCastException.
        model = (DefaultTableModel)aview.aTable.getModel();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        
        //Remember the starting point, so we can restore it if user cancels. It is taken at the
        //first event after the dialog last closed, and cancel or OK closes it.
        if (currentRowCount < 0) {
            currentRowCount = model.getRowCount();
        }
        
        // Each source test is a separate if, not else-if; one event still matches at most one
        // branch as long as the view's buttons and menu items are distinct objects.
        if(e.getSource() == aview.attachButton || e.getSource() == aview.addMenuItem){ 
            model.fireTableDataChanged();
            JFileChooser fc = new JFileChooser();
            int returnVal = fc.showOpenDialog(aview);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                String[] row = new String[1];
                // The row holds the absolute path as text, and the save branch turns this same
                // string back into a File, so the column must keep full paths.
                row[0] = file.getAbsoluteFile().toString();
                Print.msg("Attaching: " + row[0]);
                model.addRow(row);
                model.fireTableDataChanged();
                // calcSize runs after each change to the rows, here and in the delete branch.
                aview.calcSize();
            } else {
                Print.msg("Open command cancelled by user." );
            }
        }
        
        if(e.getSource() == aview.deleteButton || e.getSource() == aview.deleteMenuItem) {
            // getSelectedRow returns -1 when no row is selected, and then delete does nothing.
            if(aview.aTable.getSelectedRow() != -1){
                model.removeRow(aview.aTable.getSelectedRow());
                model.fireTableDataChanged();
                aview.calcSize();
            }
        }
        
        if(e.getSource() == aview.saveButton || e.getSource() == aview.saveMenuItem) {
            int row = aview.aTable.getSelectedRow();
            if(row != -1){
                String fileName = aview.aTable.getValueAt(row, 0).toString();
                File f = new File(fileName);
                
                //Start the save dialog in the configured download directory
                File dir = net.fenvevex.cmd.client.ClientConfig.getDownloadDir();

                // This subclass asks before overwriting. For an existing file in a save dialog,
                // Yes approves, No or closing the prompt keeps the chooser open for another name,
                // and Cancel dismisses the chooser so showSaveDialog returns CANCEL_OPTION.
                JFileChooser fc = new JFileChooser() {
                    @Override
                    public void approveSelection(){
                        File f = getSelectedFile();

                        if(f.exists() && getDialogType() == SAVE_DIALOG){
                           int result = JOptionPane.showConfirmDialog(this,"The file exists, overwrite?","Existing file",JOptionPane.YES_NO_CANCEL_OPTION);
                           switch(result){
                               case JOptionPane.CLOSED_OPTION:
                                   return;
                               case JOptionPane.YES_OPTION:
                                   super.approveSelection();
                                   return;
                               case JOptionPane.NO_OPTION:
                                   return;
                               case JOptionPane.CANCEL_OPTION:
                                   cancelSelection();
                                   return;
                               default:
                                   break;
                           }
                        }
                        super.approveSelection();
                    }
                };
                // The file is set before the directory because setSelectedFile moves the chooser
                // to the file's own folder; the next call moves it to the download directory.
                fc.setSelectedFile(f);
                fc.setCurrentDirectory(dir);
                int returnVal = fc.showSaveDialog(aview);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    Print.msg("F: " + f + " Safe");
                    File saveFile = fc.getSelectedFile();
                    try {
                        // Copies from the path stored in the row to the chosen target. A failure
                        // is logged at SEVERE and printed, with no dialog shown to the user.
                        FileUtils.copyFile(f, saveFile);
                    } catch (IOException ex) {
                        Print.msg("Problem Saving File");
                        Logger.getLogger(AttachHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } 
                
            }
        }
        
        if(e.getSource() == aview.cancelButton || e.getSource() == aview.cancelMenuItem){
            model.setRowCount(currentRowCount); //Restore rows to starting point
            currentRowCount = -1;
            aview.setVisible(false);
        }
        
        // OK only echoes each stored path to the log and hides the dialog; the rows stay in the
        // model.
        if(e.getSource() == aview.okButton || e.getSource() == aview.exitMenuItem){
            int rowcount = model.getRowCount();

            for(int i = 0; i < rowcount; i++){
                Print.msg("Got: " + model.getValueAt(i, 0));
            }
            currentRowCount = -1;
            aview.setVisible(false);

        }
        
    }

    @Override
    public void mouseClicked(MouseEvent me) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // Pressed and released both print the point relative to the source component.
        int x = me.getX();
        int y = me.getY();
        System.out.println ("X : "+x);
        System.out.println ("Y : "+y);
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        int x = me.getX();
        int y = me.getY();
        System.out.println ("X : "+x);
        System.out.println ("Y : "+y);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        Print.msg("HI - enter");
    }

    @Override
    public void mouseExited(MouseEvent e) {
        Print.msg("HI - leave");
    }


}
