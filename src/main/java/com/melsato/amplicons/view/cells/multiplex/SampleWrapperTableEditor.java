/*
 * Edits sample-mapping cells with one shared combo box whose model is swapped on each edit. In a
 * degenerate mapping from either model type, findLimitingSample decides whether a two-item list is
 * shown. Every other edit restores the original editable model before delegating to
 * DefaultCellEditor.
 */
package com.melsato.amplicons.view.cells.multiplex;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * In a degenerate sample mapping, a cell whose row or column already holds a sample
 * only offers removal or that sample.
 */
public class SampleWrapperTableEditor
		extends DefaultCellEditor {

	/**
	 * The same combo box is handed to the superclass, so swapping its model here also changes what
	 * the default editor shows.
	 */
	private final JComboBox fullList;
	private final ComboBoxModel fullModel;

	public SampleWrapperTableEditor(JComboBox sampleList) {
		super(sampleList);
		this.fullList = sampleList;
		this.fullModel = sampleList.getModel();
	}

	@Override
	public final Component getTableCellEditorComponent(
			JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column) {
		{
			final TableModel tm = table.getModel();
			if (tm instanceof SampleMappingEitherTableModel) {
				final SampleMappingEitherTableModel smetm = (SampleMappingEitherTableModel) tm;
				final SampleMappingEitherTableModel.Case c =
						smetm.checkCase();
				if (c == SampleMappingEitherTableModel.Case.Degenerate) {
					final Object sw = this.findLimitingSample(row, column, table);
					if (sw != null) {
						final Object[] sampleArray = new Object[2];
						sampleArray[0] = "--remove--";
						sampleArray[1] = sw;
						final ComboBoxModel cbm = new DefaultComboBoxModel<Object>(sampleArray);
						// Preselects the cell's current value in the two-item list.
						cbm.setSelectedItem(value);
						fullList.setEditable(false);
						fullList.setModel(cbm);
						return this.fullList;
					}
				}
			} else if (tm instanceof SampleMappingEitherTableModelFlip) {
				final SampleMappingEitherTableModelFlip smetmf = (SampleMappingEitherTableModelFlip) tm;
				final SampleMappingEitherTableModelFlip.Case c =
						smetmf.checkCase();
				if (c == SampleMappingEitherTableModelFlip.Case.Degenerate) {
					final Object sw = this.findLimitingSample(row, column, table);
					if (sw != null) {
						final Object[] sampleArray = new Object[2];
						sampleArray[0] = "--remove--";
						sampleArray[1] = sw;
						final ComboBoxModel cbm = new DefaultComboBoxModel<Object>(sampleArray);
						cbm.setSelectedItem(value);
						fullList.setEditable(false);
						fullList.setModel(cbm);
						return this.fullList;
					}
				}
			}
		}
		// Undoes what an earlier degenerate edit changed; without this, the two-item list and the
		// non-editable state would carry over into ordinary cells.
		fullList.setEditable(true);
		fullList.setModel(fullModel);
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	/**
	 * Scans like the renderer's limited check but returns the first non-null value found, column
	 * first. For cell (2,0), a value at (0,0) is returned before any in row 2. Null means the rest
	 * of the row and column is empty.
	 */
	private Object findLimitingSample(int aRow, int aColumn, JTable table) {
		final int rows = table.getRowCount();
		final int cols = table.getColumnCount();

		for (int ri = 0; ri < rows; ri++) {
			if (ri == aRow) {
				continue;
			}
			Object swCol = table.getValueAt(ri, aColumn);
			if (swCol != null) {
				return swCol;
			}
		}
		for (int ci = 0; ci < cols; ci++) {
			Object swRow = table.getValueAt(aRow, ci);
			if (ci == aColumn) {
				continue;
			}
			if (swRow != null) {
				return swRow;
			}
		}

		return null;
	}
}
