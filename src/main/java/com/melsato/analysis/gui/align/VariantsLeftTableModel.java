/*
 * Presents the row-header columns of a VariantsTableModel as a separate table model, so a second
 * table can show them beside the main grid. Each count, name and value is read straight from the
 * master model, and a listener registered in the constructor re-fires every master change as a
 * change on this model.
 */
package com.melsato.analysis.gui.align;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class VariantsLeftTableModel extends AbstractTableModel {

    private VariantsTableModel masterModel;
    
    public static final int maxCol = 2;
    /**
     * Row-header column whose value is the row's Variant; VariantsTabUtilsImpl reads variants from
     * it.
     */
    public static final int varCol = 1;
    
    private class MyTableModelListener implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent e) {
            // A TableModelEvent built from the source alone means all rows changed, so any row
            // range or type in the master event is dropped.
            fireTableChanged(new TableModelEvent(VariantsLeftTableModel.this));
        }
    }

    public VariantsLeftTableModel(VariantsTableModel masterModel) {
        super();
        this.masterModel = masterModel;
        masterModel.addTableModelListener(new MyTableModelListener());
    }
    
    public final VariantsTableModel getMasterModel() {
        return masterModel;
    }

    @Override
    public final int getColumnCount() {
        return masterModel.getRowHeaderColumnCount();
    }

    @Override
    public final int getRowCount() {
        return masterModel.getRowCount();
    }
    
    
    @Override
    public final String getColumnName(final int visCol) {
        return masterModel.getRowHeaderColumnName(visCol);
    }
    
    

    @Override
    public final Object getValueAt(final int rowIndex, final int columnIndex) {
        return masterModel.getRowHeaderValueAt(rowIndex, columnIndex);
    }
    
    /**
     * Maps an x pixel in the given table to a model column index.
     */
    public final int getRawColFromPixel(final JTable table, final int px) {
        final javax.swing.table.TableColumnModel tcm = table.getColumnModel();
        int cellCol = tcm.getColumnIndexAtX(px);
        // getColumnIndexAtX returns -1 when px lies outside every column; such positions fall back
        // to the first column.
        if (cellCol < 0) {
            cellCol = 0;
        }
        final javax.swing.table.TableColumn column = tcm.getColumn(cellCol);
        // Converts the view index into the model index, which differs once columns have been moved
        // in the view.
        cellCol = column.getModelIndex();
        return cellCol;
    }
    
}
