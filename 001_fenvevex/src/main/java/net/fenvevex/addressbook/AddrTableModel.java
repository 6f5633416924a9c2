/*
 * Table model of the address book: one editable row per Address, loaded from and saved to the
 * DatabaseLayer file in the data path it is given.
 */
package net.fenvevex.addressbook;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class AddrTableModel extends AbstractTableModel implements TableModelListener {

    private final String[] columnNames = {"Name", "Email Address"};
    private final DatabaseLayer db;
    private final ArrayList<Address> records;

    public AddrTableModel(String dataPath) {
        db = new DatabaseLayer(dataPath);
        records = db.getAddresses();
    }

    @Override
    public int getRowCount() {
        return records.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        Address a = records.get(row);
        return col == 0 ? a.getName() : a.getEmail();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        Address a = records.get(row);
        if (col == 0) {
            a.setName(value.toString());
        } else {
            a.setEmail(value.toString());
        }
        fireTableCellUpdated(row, col);
    }

    /**
     * Appends a blank row to fill in; saveTable drops it while it stays blank.
     */
    public void addRow() {
        records.add(new Address());
        fireTableRowsInserted(records.size() - 1, records.size() - 1);
    }

    /**
     * Removes the given model rows, highest first so the lower indices stay valid.
     */
    public void deleteRow(ArrayList<Integer> rows) {
        ArrayList<Integer> sorted = new ArrayList<>(rows);
        sorted.sort(null);
        for (int i = sorted.size() - 1; i >= 0; i--) {
            records.remove((int) sorted.get(i));
        }
        fireTableDataChanged();
    }

    public void saveTable() {
        db.putAddresses(records);
    }

    public ArrayList<String> getAddrs(ArrayList<Integer> rows) {
        ArrayList<String> addrs = new ArrayList<>();
        for (int r : rows) {
            addrs.add(records.get(r).getEmail());
        }
        return addrs;
    }

    /**
     * Edits are already held in the records; they reach the file only through saveTable.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
    }
}
