/*
 * Shows a dialog that lists attachment files as paths in a one-column table, totals their size on
 * disk in kilobytes, and turns the total red past a limit. The constructor builds the widgets and
 * gives every button and menu item to one AttachHandler, which is built with this dialog and the
 * starting file list. It then loads each file's absolute path as a row and computes the size. The
 * table model is the shared state, and both getAttachList and calcSize read its rows back as
 * paths. setReadMode and setCreateMode each hide the controls that do not suit viewing or
 * composing.
 */
package net.fenvevex.cmd.client.views;

import java.awt.Color;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import net.fenvevex.cmd.client.ClientConfig;
import net.fenvevex.cmd.client.GUIHandlers.AttachHandler;
import net.fenvevex.cmd.utils.Print;

public class CreateAttachGUI extends javax.swing.JDialog {
    /**
     * Model of aTable, cached by the constructor after initComponents; each row holds one absolute
     * path as a String in column 0.
     */
    DefaultTableModel model;

    /**
     * Limit in kilobytes, compared with the total that calcSize computes, not with any single
     * file.
     */
    private final double maxFileSize = 10.0;
    /**
     * Foreground of sizeText as first built, kept so calcSize can put the label back to it after
     * showing red.
     */
    Color defaultColor;   
    
    
    /**
     * The file list must not be null, since it is iterated here; an empty list gives an empty
     * table and a size of 0.0 KB.
     */
    public CreateAttachGUI(JDialog parent, boolean modal, ArrayList<File> files) {
        super(parent, modal);
        // Must run first, because every widget field used below stays null until initComponents
        // creates it.
        initComponents();
        
        this.setTitle("Attachments");
        
        // One handler serves all ten controls below, so it has to tell them apart from the event
        // it receives.
        AttachHandler handler = new AttachHandler(this, files);
        
        attachButton.addActionListener(handler);
        deleteButton.addActionListener(handler);
        cancelButton.addActionListener(handler);
        okButton.addActionListener(handler);
        saveButton.addActionListener(handler);
        
        addMenuItem.addActionListener(handler);
        deleteMenuItem.addActionListener(handler);
        saveMenuItem.addActionListener(handler);
        cancelMenuItem.addActionListener(handler);
        exitMenuItem.addActionListener(handler);
        
        // Read only after initComponents has installed the model; the rows below go into this
        // model rather than into the table itself.
        model = (DefaultTableModel) aTable.getModel();
        
        for (File f: files) {
            String[] row = new String[1];
            // getAbsoluteFile resolves a relative path against the working directory, so the
            // stored string names the same file when it is later turned back into a File.
            row[0] = f.getAbsoluteFile().toString();
            Print.msg("File: " + row[0]);
            model.addRow(row);
        }
        model.fireTableDataChanged();
        
        // Captured before calcSize, which may already switch the label to red.
        defaultColor = sizeText.getForeground();
        
        calcSize();
        
        // Set the icon
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(ClientConfig.getIcon())));  
    }

    /**
     * Rebuilds File objects from the current table rows in row order, so the result reflects rows
     * added or removed since construction. An empty table gives an empty list, and each call
     * returns a new list.
     */
    public ArrayList<File> getAttachList() {
        ArrayList<File> files = new ArrayList<>();
        int nRow = model.getRowCount();
        for (int i=0; i<nRow; i++) {
            String fileName = model.getValueAt(i, 0).toString();
            File f = new File(fileName);
            files.add(f);
        }
        return files;
    }
    
    /**
     * Sums the byte lengths of all listed files and shows the sum in KB with one decimal.
     * File.length returns 0 for a path that no longer exists, so a missing file adds nothing
     * rather than failing. Example: files of 8192 and 4096 bytes give 12288 / 1024 = 12.0, shown
     * as "12.0 KB" in red because 12.0 > 10.0; a 5120-byte file alone shows "5.0 KB" in the
     * default color. The method is final, so a subclass cannot override it while the constructor
     * calls it.
     */
    public final void calcSize() {
        // Get the size of the attachment group
        double aSize = 0.0;
        for (int i=0; i<model.getRowCount(); i++) {
            // The cast needs every row value to be a String, which is how the constructor stores
            // them.
            File file = new File((String)model.getValueAt(i, 0));
            aSize += file.length();
        }
        
        // convert to KB
        double result = aSize / 1024.0;
        StringBuilder t = new StringBuilder();
        // String.format uses the default locale, so the decimal separator may be a comma.
        t.append(String.format("%.1f", result));
        t.append(" KB");
           
        sizeText.setText(t.toString());
        
        // The test is strictly greater, so a total of exactly 10.0 KB keeps the default color.
        if (result > maxFileSize) {
            sizeText.setForeground(Color.red);
        } else {
            sizeText.setForeground(defaultColor);
        }
    }
    
    
    /////////////////////////////////////////////
    
    public void setReadMode() {
        // Hides and disables adding and deleting, which leaves Save, OK and Cancel for a list that
        // is only viewed.
        this.attachButton.setEnabled(false);
        this.attachButton.setVisible(false);
        
        this.addMenuItem.setEnabled(false);
        this.addMenuItem.setVisible(false);
        
        this.deleteButton.setEnabled(false);
        this.deleteButton.setVisible(false);
        
        this.deleteMenuItem.setEnabled(false);
        this.deleteMenuItem.setVisible(false);
    }
    
    /**
     * Hides and disables the Save button and menu item; neither mode method shows controls that
     * the other one hid.
     */
    public void setCreateMode() {
        this.saveButton.setEnabled(false);
        this.saveButton.setVisible(false);
        
        this.saveMenuItem.setEnabled(false);
        this.saveMenuItem.setVisible(false);
    }
    
    /////////////////////////////////////////////    
    
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Creates every widget, sets its font, text and tooltip, builds the menu and lays
        // everything out; the constructor's own calls rely on these fields being set here.
        jScrollPane1 = new JScrollPane();
        aTable = new JTable();
        attachButton = new JButton();
        deleteButton = new JButton();
        jLabel1 = new JLabel();
        sizeText = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        saveButton = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        addMenuItem = new JMenuItem();
        deleteMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        cancelMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();

        // Closing the window disposes of the dialog instead of only hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        aTable.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        // Model with a single column titled "Attachments" that starts with no rows.
        aTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Attachments"
            }
        ) {
            // Class and editability for each column; both arrays have one entry, so only column
            // index 0 is valid in the two overrides below.
            Class[] types = new Class [] {
                java.lang.String.class
            };
            // Cells are read-only, so a path can change only through calls on the model, never by
            // typing in the table.
            boolean[] canEdit = new boolean [] {
                false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        aTable.setToolTipText("Left Click to select attachments.");
        // Column selection is on, and the column model allows several separate intervals to be
        // selected.
        aTable.setColumnSelectionAllowed(true);
        aTable.setShowHorizontalLines(false);
        aTable.setShowVerticalLines(false);
        aTable.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(aTable);
        aTable.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        attachButton.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        attachButton.setForeground(SystemColor.desktop);
        attachButton.setText("Add");
        attachButton.setToolTipText("Add a file as an attachment to your message.");

        deleteButton.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        deleteButton.setForeground(SystemColor.desktop);
        deleteButton.setText("Delete");
        deleteButton.setToolTipText("Delete the selected files from your message. (Won't delete files on your computer.)");

        jLabel1.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        jLabel1.setText("Total Size:");

        sizeText.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        sizeText.setText("0K");
        sizeText.setToolTipText("RED means file size exceeds recommended size. (20K)");

        okButton.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        okButton.setForeground(SystemColor.desktop);
        okButton.setText("OK");

        cancelButton.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        cancelButton.setForeground(SystemColor.desktop);
        cancelButton.setText("Cancel");

        saveButton.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        saveButton.setForeground(SystemColor.desktop);
        saveButton.setText("Save");
        saveButton.setToolTipText("Save the selected files to your computer.");

        jMenu1.setText("File");

        addMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        addMenuItem.setText("Add Attachment");
        addMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(addMenuItem);

        deleteMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        deleteMenuItem.setText("Delete Attachment");
        jMenu1.add(deleteMenuItem);

        saveMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        saveMenuItem.setText("Save Attachment");
        jMenu1.add(saveMenuItem);

        cancelMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        cancelMenuItem.setText("Cancel");
        jMenu1.add(cancelMenuItem);

        exitMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        exitMenuItem.setText("Exit");
        jMenu1.add(exitMenuItem);

        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the buttons and size labels share a left column with OK and Cancel side by
        // side, while the table sits on the right and takes the extra width beyond its preferred
        // 464.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(deleteButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(saveButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(sizeText, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addComponent(attachButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE))
        );
        // Vertically, the left controls stack from the top while the table spans the full height;
        // the stretchable gap of at least 18 before OK and Cancel pushes them to the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(attachButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(deleteButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(saveButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jLabel1)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(sizeText)
                        .addPreferredGap(ComponentPlacement.RELATED, 18, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(okButton)
                            .addComponent(cancelButton))))
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred sizes, so it has to come after both layout
        // groups are set.
        pack();
    }

    private void addMenuItemActionPerformed(ActionEvent evt) {


    }

    // Variables declaration - do not modify
    public JTable aTable;
    /**
     * The widget fields are public, so code outside this class and package can reach and change
     * them directly.
     */
    public JButton attachButton;
    public JButton cancelButton;
    public JMenuItem cancelMenuItem;
    public JButton deleteButton;
    public JMenuItem deleteMenuItem;
    public JMenuItem exitMenuItem;
    private JLabel jLabel1;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JScrollPane jScrollPane1;
    public JButton okButton;
    public JButton saveButton;
    public JMenuItem saveMenuItem;
    /**
     * Shows the total from calcSize, and its color is the size warning.
     */
    public JLabel sizeText;
    public JMenuItem addMenuItem;

    // End of variables declaration
}
