/*
 * Shows the notes held by a NotesHandler as a sortable, read-only, single-selection table of
 * titles and dates inside a scroll pane. The handler calls updated and deleted with a note's
 * position, and that position is used directly as a model row index, so model rows must stay in
 * the handler's order. getSelectedRow converts the sorted view order to that model order, and
 * getRow takes a model index.
 */
package com.caldavex.safenote.segui;

import com.caldavex.safenote.base.NotesHandler;
import com.caldavex.safenote.base.UpdateListener;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class NotesTable extends JScrollPane implements UpdateListener {
    private static ResourceBundle rb = ResourceBundle.getBundle("com.caldavex.safenote.segui.bundle");
    
    protected final MyTableModel tm;
    protected final MyTable table = new MyTable();
    
    private final NotesHandler handler;
    /**
     * The order of these labels must match TITLE_COL and DATE_COL.
     */
    private final String[] columns = {rb.getString("noteTitleColumnLabel"), rb.getString("noteDateColumnLabel")};
    private final int TITLE_COL = 0;
    private final int DATE_COL = 1;
    /**
     * Orders the date column's text by the time that getDate formatted into it.
     */
    private final Comparator<String> dateOrder = new Comparator<String>() {
        @Override
        public int compare(String first, String second) {
            DateFormat format = DateFormat.getDateTimeInstance();
            try {
                return format.parse(first).compareTo(format.parse(second));
            } catch (ParseException ex) {
                return first.compareTo(second);
            }
        }
    };
            
    public NotesTable(NotesHandler handler) {
        super();
        this.handler = handler;
        handler.addListener(this);
        //init table
        tm = new MyTableModel();
        tm.setColumnIdentifiers(columns);
        table.setModel(tm);
        // Once a sorter is installed, view and model row orders can differ, which is why the
        // methods below convert indices.
        // The date column is given its comparator here, as the sorter drops those set on it
        // whenever deleted() rebuilds the model.
        table.setRowSorter(new TableRowSorter<MyTableModel>(tm) {
            @Override
            public Comparator<?> getComparator(int column) {
                return column == DATE_COL ? dateOrder : super.getComparator(column);
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        setViewportView(table);
        
        //add a listener to clear selection on mouse click
        addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
                table.clearSelection();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                //do nothing
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                //do nothing
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                //do nothing
            }

            @Override
            public void mouseExited(MouseEvent e) {
                //do nothing
            }
        });
    }    
    
    public boolean isAnySelected() {
        return (table.getSelectedRowCount() > 0);
    }
    
    /**
     * Takes a model index, as getSelectedRow gives; the result is the row's cells plus the id kept
     * by MyTableModel.
     */
    public Object[] getRow(int no) {
        if (tm.getRowCount() > no) {
            return tm.getRow(no);
        } else {
            return null;
        }
    }
    
    public int getSelectedRow() {
        int row = table.getSelectedRow();
        if (row >= 0) {
            //get selected row from the view
            return table.convertRowIndexToModel(row);
        } else {
            //if no row was selected, then return -1
            return row;
        }        
    }
    public void addSelectionListener(ListSelectionListener l) {
        table.getSelectionModel().addListSelectionListener(l);
    }
    
    @Override
    public void updated(int no) {
        // A position below the row count is edited in place; any other position is appended as a
        // new row, so with 3 rows, no = 3 adds a fourth row and selects it in the view.
        if (no < tm.getRowCount()) {
            tm.setValueAt(new String(handler.getPlainTextTitle(no)), no, TITLE_COL);
            tm.setValueAt(getDate(handler.getPlainTextTimestamp(no)), no, DATE_COL);
        } else {
            //add a new row
            tm.addRow(new String[] {new String(handler.getPlainTextTitle(no)), getDate(handler.getPlainTextTimestamp(no))});
            //select last inserted row
            table.getSelectionModel().setSelectionInterval(table.convertRowIndexToView(no), table.convertRowIndexToView(no));
        }
        repaint();
    }
    
    @Override
    public void deleted(int no) {
        //clear selection
        table.getSelectionModel().clearSelection();
        
        if (tm.getRowCount() > no) {
            // The model is rebuilt from handler positions 0 through rowCount-2 instead of removing
            // one row; with 5 rows, a delete fills 4 rows from handler positions 0 to 3.
            Object[][] rows = new Object[tm.getRowCount()-1][columns.length];
            for (int i=0; i < rows.length; i++) {
                rows[i][TITLE_COL] = new String(handler.getPlainTextTitle(i));
                rows[i][DATE_COL] = getDate(handler.getPlainTextTimestamp(i));
            }
            //update table
            tm.setDataVector(rows, columns);
            repaint();
        }
    }
    
    /**
     * The timestamp is taken as milliseconds since the epoch and formatted in the default locale's
     * date-time style.
     */
    private String getDate(long timestamp) {
        //format a date, can be specific to a locale
        return DateFormat.getDateTimeInstance().format(new Date(timestamp));
    }
    
    protected class MyTable extends JTable {

        /**
         * No cell can be edited, so the table changes only through the handler callbacks.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }        
    }
    
    /**
     * Keeps a list of ids in step with the rows, taken from each row's last element, and adds
     * getRow, which returns a row's cells with its id appended; each row-changing override updates
     * the list too.
     */
    protected class MyTableModel extends DefaultTableModel {
        private Vector<String> ids = new Vector<>();
        
        @Override
        public void setDataVector(Object[][] dataVector, Object[] columnIdentifiers) {
            super.setDataVector(dataVector, columnIdentifiers);
            ids.clear();
            for (int i=0; i < dataVector.length; i++) {
                //ID of the note is taken from the last column of the row
                ids.add((String) dataVector[i][dataVector[i].length-1]);
            }
        }
        
        public Object[] getRow(int no) {
            int colCount = getColumnCount();
            Object[] values = new Object[colCount+1];
            for (int col=0; col < colCount; col++) {
                values[col] = getValueAt(no, col);
            }
            //add ID
            values[colCount] = ids.elementAt(no);
            return values;
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
            super.setValueAt(aValue, row, column);
            // the id follows the row's last cell when that is edited in place
            if (column == getColumnCount() - 1) {
                ids.set(row, (String) aValue);
            }
        }

        @Override
        public void addRow(Object[] rowData) {            
            super.addRow(rowData);
            ids.add((String)rowData[rowData.length-1]);
        }

        @Override
        public void removeRow(int row) {
            super.removeRow(row);
            ids.remove(row);
        }

        @Override
        public void setRowCount(int rowCount) {
            // Any row-count change, even one that adds rows, clears every id.
            super.setRowCount(rowCount);
            ids.clear();
        }        
    } 
}
