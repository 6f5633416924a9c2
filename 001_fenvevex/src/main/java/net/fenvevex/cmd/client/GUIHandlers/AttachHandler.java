/*
 * Handles the buttons and menu items of an attachment dialog by editing its table. Rows added here
 * hold a file's absolute path in column 0 and its byte length, as text, in column 1. Add and
 * delete change the table model and then ask the view to recompute its size total. Save copies the
 * selected row's file to a place chosen in a save dialog that opens in the download directory and
 * asks before overwriting. OK or exit logs every listed path and hides the dialog, and the mouse
 * callbacks only print pointer positions or enter/leave messages.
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

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.views.CreateAttachGUI;
import net.fenvevex.cmd.utils.Print;

import org.apache.commons.io.FileUtils;

public class AttachHandler implements ActionListener, MouseListener {

    /**
     * The dialog whose table, buttons and menu items each action event source is compared against.
     */
    private final CreateAttachGUI aview;
    private final ArrayList<File> attachments;
    DefaultTableModel model;
    /**
     * Set to the model's row count at the start of every action event.
     */
    private int currentRowCount = 0;

    public AttachHandler(CreateAttachGUI v, ArrayList<File> files) {
        aview = v;
        this.attachments = files;
        // The cast requires the dialog's table to use a DefaultTableModel; any other model makes
        // construction throw ClassCastException.
        model = (DefaultTableModel) aview.aTable.getModel();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        currentRowCount = model.getRowCount();

        // The branches below are separate ifs, so each event goes through every source test, and
        // at most one of them matches.
        if ((e.getSource() == aview.attachButton) || (e.getSource() == aview.addMenuItem)) {
            model.fireTableDataChanged();
            JFileChooser fc = new JFileChooser();
            int returnVal = fc.showOpenDialog(aview);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                String row[][] = new String[1][2];
                String fileName = file.getAbsoluteFile().toString();
                // File.length() gives 0 for a file that does not exist, so such a row shows size
                // "0".
                String size = String.valueOf(file.length());
                Print.msg("Attaching: " + fileName + " size " + size);

                // Both values go in as strings, so a 2048-byte file shows "2048". calcSize runs
                // after the row exists so that the new file is counted in the total.
                model.addRow(new Object[]{fileName, size});
                model.fireTableDataChanged();
                aview.calcSize();
            } else {
                Print.msg("Open command cancelled by user.");
            }
        }

        if ((e.getSource() == aview.deleteButton) || (e.getSource() == aview.deleteMenuItem)) {
            // getSelectedRow returns -1 when nothing is selected, and then delete does nothing.
            if (aview.aTable.getSelectedRow() != -1) {
                model.removeRow(aview.aTable.getSelectedRow());
                model.fireTableDataChanged();
                aview.calcSize();
            }
        }

        if ((e.getSource() == aview.saveButton) || (e.getSource() == aview.saveMenuItem)) {
            int row = aview.aTable.getSelectedRow();

            if (row != -1) {
                // Reads the path from column 0 of the selected row, in the form the add branch
                // stored it.
                String fileName = aview.aTable.getValueAt(row, 0).toString();
                File f = new File(fileName);

                File dir = ClientConfig.getDownloadDir();
                // The chooser overrides approveSelection so that choosing an existing file in a
                // save dialog asks for confirmation before the dialog closes.
                JFileChooser fc = new JFileChooser() {
                    @Override
                    public void approveSelection() {
                        File f = getSelectedFile();
                        if (f.exists() && getDialogType() == SAVE_DIALOG) {
                            int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
                            switch (result) {
                                // YES approves the choice. NO or closing the prompt returns with
                                // the chooser still open for another choice. CANCEL closes the
                                // chooser, so showSaveDialog returns CANCEL_OPTION and nothing is
                                // copied.
                                case JOptionPane.YES_OPTION:
                                    super.approveSelection();
                                    return;
                                case JOptionPane.NO_OPTION:
                                    return;
                                case JOptionPane.CLOSED_OPTION:
                                    return;
                                case JOptionPane.CANCEL_OPTION:
                                    cancelSelection();
                                    return;
                            }
                        }
                        super.approveSelection();
                    }
                };

                // The source path is preselected, and then the current directory is set to the
                // download directory.
                fc.setSelectedFile(f);
                fc.setCurrentDirectory(dir);

                int returnVal = fc.showSaveDialog(aview);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    Print.msg("F: " + f + " Safe");
                    File saveFile = fc.getSelectedFile();
                    try {
                        // Copies the selected row's file to the chosen target. An IOException is
                        // only printed and logged, and no dialog is shown.
                        FileUtils.copyFile(f, saveFile);
                    } catch (IOException ex) {
                        Print.msg("Problem Saving File");
                        Logger.getLogger(AttachHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        if ((e.getSource() == aview.okButton) || (e.getSource() == aview.exitMenuItem)) {
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                Print.msg("Got: " + model.getValueAt(i, 0));
            }
            // Hides the dialog without disposing it, so a modal caller's setVisible(true) returns
            // and that caller can still read the dialog's state.
            aview.setVisible(false);
        }

    }

    @Override
    public void mouseClicked(MouseEvent me) {

    }

    @Override
    public void mousePressed(MouseEvent me) {
        // The coordinates are relative to the component that received the event.
        int x = me.getX();
        int y = me.getY();
        System.out.println("X : " + x);
        System.out.println("Y : " + y);

    }

    @Override
    public void mouseReleased(MouseEvent me) {
        int x = me.getX();
        int y = me.getY();
        System.out.println("X : " + x);
        System.out.println("Y : " + y);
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
