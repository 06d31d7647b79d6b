/*
 * Serves as a read-only table model for the left row-header table, passing its column count, row
 * count, names and values to the master SampleVariantsTableModel's row-header methods. A listener
 * on the master turns every master event into an update of all rows, so the left table repaints
 * whenever the master changes.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.analysis.AbstractSampleVariantTableModel;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SampleVariantsLeftTableModel extends AbstractTableModel {
	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog(SampleVariantsLeftTableModel.class);

	private SampleVariantsTableModel masterModel;

	/**
	 * These are model column indices in the row header: the renderer marks maxCol as sorted under
	 * pseudo column -2, and varCol holds the Variant read by
	 * SampleVariantsTabUtilsImpl.getVariant.
	 */
	public static final int maxCol = 2;
	public static final int varCol = 1;

	private class MyTableModelListener implements TableModelListener {

		public void tableChanged(TableModelEvent e) {
			// Every master event is reported as an update of rows 0 to count-1, even an insert or
			// a structure change; with no rows the range is 0 to -1.
			fireTableRowsUpdated(0, getRowCount() - 1);

		}
	}

	public SampleVariantsLeftTableModel(AbstractSampleVariantTableModel masterModel) {
		// The cast throws ClassCastException for any other AbstractSampleVariantTableModel
		// subtype.
		this.masterModel = (SampleVariantsTableModel) masterModel;

		masterModel.addTableModelListener(new MyTableModelListener());

	}

	public final SampleVariantsTableModel getMasterModel() {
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
	public final String getColumnName(int visCol) {
		return masterModel.getRowHeaderColumnName(visCol);

	}

	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {

		return masterModel.getRowHeaderValueAt(rowIndex, columnIndex);

	}

	/**
	 * Maps an x pixel to a model column index, so columns the user has reordered still resolve
	 * correctly; a pixel outside every column (index -1) falls back to view column 0.
	 */
	public final int getRawColFromPixel(JTable table, int px) {
		TableColumnModel tcm = table.getColumnModel();

		int cellCol = tcm.getColumnIndexAtX(px);

		if (cellCol < 0) {
			cellCol = 0;
		}

		TableColumn column = tcm.getColumn(cellCol);
		cellCol = column.getModelIndex();

		return cellCol;
	}

}
