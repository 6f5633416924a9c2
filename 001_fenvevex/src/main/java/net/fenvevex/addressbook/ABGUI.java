/*
 * Shows contacts from the mail directory in an editable, sortable table and lets the user add,
 * delete and save rows, or pick rows whose addresses a caller reads once the dialog closes. The
 * constructor builds the widgets in initComponents, then swaps the placeholder model for an
 * AddrTableModel and wires the listeners: tableHandler shows the unsaved-changes hint,
 * SelectionHandler records the selected rows as model indices in selectionList, and popUp opens a
 * right-click menu. Toolbar buttons, File menu items and popup items all lead to the same model
 * calls, addRow, deleteRow(selectionList) and saveTable, or to dispose. getAddressList later turns
 * selectionList into one comma-separated string through the model.
 */
package net.fenvevex.addressbook;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.fenvevex.cmd.client.ClientConfig;

public class ABGUI extends JDialog {

    /**
     * Model behind mainTable once the constructor has run; every add, delete, save and address
     * lookup goes through it.
     */
    AddrTableModel tm;
    /**
     * The constructor overwrites this with ClientConfig.getMailDir() before building the model,
     * and no later code in this class reads it again.
     */
    String dataPath = "/home/user/commander";
    /**
     * Holds model row indices, not view indices, so they stay valid against tm while the table is
     * sorted; SelectionHandler rebuilds it and deleteRow and getAddrs consume it.
     */
    public ArrayList<Integer> selectionList;
    private final ListSelectionModel mylsm;

    private JButton addButton;
    private JMenuItem addMenuItem;
    private JButton deleteButton;
    private JMenuItem deleteMenuItem;
    private JButton exitButton;
    private JMenuItem exitMenuItem;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JScrollPane jScrollPane1;
    private JToolBar jToolBar1;
    public JTable mainTable;
    private JButton saveButton;
    private JMenuItem saveMenuItem;
    private JLabel saveText;
    private JButton useButton;
    private JMenuItem writeMenuItem;

    public ABGUI(JDialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setTitle("Address Book");

        // The header font is set here because initComponents styles only the table body.
        mainTable.getTableHeader().setFont(new Font("Arial", Font.PLAIN, 14));
        // Hidden until the first model event, when tableHandler makes it visible.
        saveText.setVisible(false);

        // The real model must be installed before the column widths below, since getColumn(0) and
        // getColumn(1) refer to the columns of whichever model is current.
        dataPath = ClientConfig.getMailDir();
        tm = new AddrTableModel(dataPath);
        mainTable.setModel(tm);

        TableColumn column;

        // Assumes the model has at least two columns; the first gets a narrow width and the second
        // a wide one.
        column = mainTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(50);
        column = mainTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(225);

        // Both listeners go on the same model, so every event it fires reaches tm itself and also
        // shows the save hint.
        mainTable.getModel().addTableModelListener(tm);
        mainTable.getModel().addTableModelListener(new tableHandler());

        //Create sorting capability
        mainTable.setAutoCreateRowSorter(true);
        // This explicit sorter replaces the one auto-created by the line above, with column 0
        // ascending as the initial key, so the table opens sorted by its first column; from then
        // on, view row numbers can differ from model row numbers.
        TableRowSorter<TableModel> sorter;
        sorter = new TableRowSorter<>(mainTable.getModel());
        mainTable.setRowSorter(sorter);
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);

        selectionList = new ArrayList<Integer>();
        mylsm = mainTable.getSelectionModel();
        SelectionHandler selectionHandler = new SelectionHandler();
        mylsm.addListSelectionListener(selectionHandler);

        // add popup menu to the table
        mainTable.addMouseListener(new popUp());

        // JTable looks the column up by its header text and throws IllegalArgumentException when
        // no column has that name; edits in this column go through the verifying editor, so text
        // that does not parse as an address keeps the cell in edit mode.
        mainTable.getColumn("Email Address").setCellEditor(
                new CellEditor(new EmailVerifier()));
    }

    /**
     * Updates only the field; the model built in the constructor already holds its path.
     */
    public void setDataFilePath(String path) {
        dataPath = path;
    }

    /**
     * Fetches the address of each row in selectionList from the model, appends a comma after every
     * one, then cuts off the final character. Example: two rows giving A and B build "A,B," and
     * return "A,B". With an empty selection the result stays "".
     */
    public String getAddressList() {
        System.out.println("Getting address: " + selectionList.size());
        ArrayList<String> addrs = tm.getAddrs(selectionList);
        String ret = "";

        StringBuilder mailto = new StringBuilder();
        for (String addr : addrs) {
            mailto.append(addr);
            mailto.append(",");
        }
        String answer = mailto.toString();
        if (!selectionList.isEmpty()) {
            ret = answer.substring(0, answer.length() - 1);
        }

        return ret;
    }

    /**
     * Accepts the text only when InternetAddress parses it and validate() passes; either step
     * throwing AddressException leaves the result false. The cast means it must only be attached
     * to text field editors.
     */
    private class EmailVerifier extends InputVerifier {

        @Override
        public boolean verify(JComponent input) {
            JTextField field = (JTextField) input;
            boolean isvalid = false;
            try {
                InternetAddress internetAddress = new InternetAddress(field.getText());
                internetAddress.validate();
                isvalid = true;
            } catch (AddressException ex) {
            }
            return isvalid;
        }
    }

    /**
     * Table cell editor that consults an InputVerifier before committing an edit.
     */
    private class CellEditor extends DefaultCellEditor {

        InputVerifier verifier = null;

        public CellEditor(InputVerifier verifier) {
            super(new JTextField());
            this.verifier = verifier;
        }

        @Override
        public boolean stopCellEditing() {
            // Because && short-circuits, a rejected value never reaches super.stopCellEditing, so
            // the editor stays open and nothing is written to the model.
            return verifier.verify(editorComponent) && super.stopCellEditing();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        mainTable = new JTable();
        saveText = new JLabel();
        jToolBar1 = new JToolBar();
        addButton = new JButton();
        deleteButton = new JButton();
        useButton = new JButton();
        saveButton = new JButton();
        exitButton = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        writeMenuItem = new JMenuItem();
        addMenuItem = new JMenuItem();
        deleteMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();

        // Closing the window disposes the dialog, the same result as the Use, Close and Exit
        // actions.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        mainTable.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        // Placeholder of four columns and twelve empty rows; the constructor replaces it with the
        // real model right after this method returns.
        mainTable.setModel(new DefaultTableModel(
                new Object[][]{
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null}
                },
                new String[]{
                        "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        mainTable.setToolTipText("Left click to select row. Right click to bring up menu.");
        mainTable.setName("E-mail Addresses");
        mainTable.setRowHeight(24);
        jScrollPane1.setViewportView(mainTable);

        saveText.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        saveText.setForeground(Color.RED);
        // The HTML body width makes the label wrap its text instead of widening the dialog.
        saveText.setText("<html><body style='width: 400 px'>Press TAB to leave the row after you make changes. Then press 'SAVE'.");

        jToolBar1.setRollover(true);

        addButton.setIcon(new ImageIcon(getClass().getResource("/net/fenvevex/addressbook/Add.png"))); // NOI18N
        addButton.setText("Add");
        addButton.setToolTipText("Add a contact. Tab to leave row!");
        // A non-focusable button leaves keyboard focus where it was when clicked; the same setting
        // is used on every toolbar button.
        addButton.setFocusable(false);
        addButton.setHorizontalTextPosition(SwingConstants.CENTER);
        addButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(addButton);

        deleteButton.setIcon(new ImageIcon(getClass().getResource("/net/fenvevex/addressbook/Delete.png"))); // NOI18N
        deleteButton.setText("Delete");
        deleteButton.setToolTipText("Delete selection.");
        deleteButton.setFocusable(false);
        deleteButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(deleteButton);

        useButton.setIcon(new ImageIcon(getClass().getResource("/net/fenvevex/addressbook/Check.png"))); // NOI18N
        useButton.setText("Use");
        useButton.setToolTipText("Use the selected row.");
        useButton.setFocusable(false);
        useButton.setHorizontalTextPosition(SwingConstants.CENTER);
        useButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        useButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                useButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(useButton);

        saveButton.setIcon(new ImageIcon(getClass().getResource("/net/fenvevex/addressbook/Save.png"))); // NOI18N
        saveButton.setText("Save");
        saveButton.setToolTipText("Save changes to the addresses.");
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
        saveButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(saveButton);

        exitButton.setIcon(new ImageIcon(getClass().getResource("/net/fenvevex/addressbook/Exit.png"))); // NOI18N
        exitButton.setText("Exit");
        exitButton.setToolTipText("Close the address book.");
        exitButton.setFocusable(false);
        exitButton.setHorizontalTextPosition(SwingConstants.CENTER);
        exitButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(exitButton);

        jMenu1.setText("File");

        // Only this item (Alt+E) and Add Address (Alt+A) get keyboard accelerators.
        writeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.ALT_MASK));
        writeMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        writeMenuItem.setText("Use this Address");
        writeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                writeMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(writeMenuItem);

        addMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
        addMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        addMenuItem.setText("Add Address");
        addMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(addMenuItem);

        deleteMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        deleteMenuItem.setText("Delete Selection");
        deleteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(deleteMenuItem);

        saveMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        saveMenuItem.setText("Save Changes");
        saveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(saveMenuItem);

        exitMenuItem.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        exitMenuItem.setText("Close");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(exitMenuItem);

        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The table stretches in both directions, the toolbar is fixed at 53 pixels tall, and the
        // hint label keeps a preferred width of 455.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 532, Short.MAX_VALUE)
                        .addComponent(jToolBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(saveText, GroupLayout.PREFERRED_SIZE, 455, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 53, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(saveText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes of the layout above.
        pack();
    }

    private void writeMenuItemActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    private void addMenuItemActionPerformed(ActionEvent evt) {
        tm.addRow();
    }

    private void deleteMenuItemActionPerformed(ActionEvent evt) {
        tm.deleteRow(selectionList);
    }

    private void saveMenuItemActionPerformed(ActionEvent evt) {
        tm.saveTable();
    }

    private void exitMenuItemActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * Only closes the dialog; the chosen rows are already in selectionList, where getAddressList
     * reads them afterwards.
     */
    private void useButtonActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * Hides the unsaved-changes hint once saveTable returns; tableHandler shows it again on the
     * model's next event.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        tm.saveTable();
        saveText.setVisible(false);
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        tm.addRow();
    }

    private void deleteButtonActionPerformed(ActionEvent evt) {
        tm.deleteRow(selectionList);
    }

    private void exitButtonActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * Shows the unsaved-changes hint on every TableModelEvent, whatever its type or row range.
     */
    private class tableHandler implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent e) {
            saveText.setVisible(true);
        }
    }

    /**
     * Checks for the popup trigger on both press and release, because Swing platforms differ on
     * which of the two events carries it; the right button is required as well.
     */
    private class popUp implements MouseListener {

        @Override
        public void mousePressed(MouseEvent me) {
            if (SwingUtilities.isRightMouseButton(me) && me.isPopupTrigger()) {
                showPopupMenu(me);
            }
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            if (SwingUtilities.isRightMouseButton(me) && me.isPopupTrigger()) {
                showPopupMenu(me);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        /**
         * Builds a fresh menu on each trigger; all four items share one listener, which tells them
         * apart by their text.
         */
        private void showPopupMenu(MouseEvent me) {
            JPopupMenu popupMenu = new JPopupMenu("Action");
            ActionListener actionListener = new PopupActionListener();
            popupMenu.setBorder(BorderFactory.createTitledBorder("Actions"));

            JMenuItem writeMenuItem = new JMenuItem("Use this Email");
            writeMenuItem.setToolTipText("Add this addressee to the e-mail message.");
            writeMenuItem.addActionListener(actionListener);
            popupMenu.add(writeMenuItem);

            JMenuItem addMenuItem = new JMenuItem("Add Address");
            addMenuItem.setToolTipText("Create a blank row for a new address. Click in the row to edit.");
            addMenuItem.addActionListener(actionListener);
            popupMenu.add(addMenuItem);

            JMenuItem deleteMenuItem = new JMenuItem("Delete Selection");
            deleteMenuItem.setToolTipText("Delete this row from the address book.");
            deleteMenuItem.addActionListener(actionListener);
            popupMenu.add(deleteMenuItem);

            JMenuItem saveMenuItem = new JMenuItem("Save Changes");
            saveMenuItem.setToolTipText("Save changes. Then press Close to continue.");
            saveMenuItem.addActionListener(actionListener);
            popupMenu.add(saveMenuItem);

            popupMenu.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    /**
     * An item's action command defaults to its label, so each case string must match the text
     * given in showPopupMenu exactly; any other command falls through without effect.
     */
    class PopupActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            System.out.println(e.getActionCommand());

            switch (command) {
                case "Add Address":
                    tm.addRow();
                    break;
                case "Use this Email":
                    dispose();
                    break;
                case "Delete Selection":
                    tm.deleteRow(selectionList);
                    break;
                case "Save Changes":
                    tm.saveTable();
                    saveText.setVisible(false);
                    break;
            }
        }
    }

    /**
     * Rebuilds selectionList from the table's selection model, mapping each selected view row to
     * its model row.
     */
    private class SelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }

            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            int minIndex = lsm.getMinSelectionIndex();
            // An index of -1 means nothing is selected, and then selectionList is emptied too.
            if (minIndex == -1) {
                selectionList.clear();
                return;
            }

            ArrayList<Integer> indexList = new ArrayList<>();
            int maxIndex = lsm.getMaxSelectionIndex();

            if (lsm.isSelectionEmpty()) {
                System.out.print(" <none>");
            } else {
                // Cleared first so the list holds only the current selection, not a union with
                // earlier ones.
                selectionList.clear();

                System.out.print("Selected: ");
                // Scanning from min to max with isSelectedIndex also handles selections that are
                // not contiguous; with the table sorted, view row 0 may map to model row 3, and 3
                // is what gets stored.
                for (int i = minIndex; i <= maxIndex; i++) {
                    if (lsm.isSelectedIndex(i)) {
                        int r = mainTable.convertRowIndexToModel(i);
                        selectionList.add(r);
                        System.out.print(" " + r);
                        indexList.add(i);
                    }
                }
                System.out.println("");
            }
        }
    }
}
