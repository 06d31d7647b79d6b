/*
 * Table cell renderer that shows a project data record by its name and substitutes a configurable
 * text for null cells. Otherwise it keeps DefaultTableCellRenderer's appearance.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PrimaryProjectDataRecordCellRenderer extends DefaultTableCellRenderer{

	private static final long serialVersionUID = 1201630984941899105L;
	private final String nullRepresentation;
	
	public PrimaryProjectDataRecordCellRenderer(){
		// Null cells render as an empty string by default.
		this("");
	}

	public PrimaryProjectDataRecordCellRenderer(final String nullRepresentation){
		super();
		this.nullRepresentation = nullRepresentation;
	}

	@Override
	public final Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		// Any non-null value must be a PrimaryProjectDataRecord, or the cast throws
		// ClassCastException.
		final String label = value == null ? getNullRepresentation() : ((PrimaryProjectDataRecord) value).getName();
		return super.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);
	}

	public final String getNullRepresentation() {
		return nullRepresentation;
	}
	
}
