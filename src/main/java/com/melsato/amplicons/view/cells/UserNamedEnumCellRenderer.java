package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.UserNamedEnum;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link UserNamedEnum} cell by its localized abbreviation, with the full user name as
 * tooltip. A null cell is empty.
 */
public abstract class UserNamedEnumCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the abbreviation of a cell value that is not null
	 */
	protected abstract String getAbbreviation(Object value);

	@Override
	public final Component getTableCellRendererComponent(final JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		// The abbreviation is passed as the value, so it becomes the text. Null becomes "" and
		// never reaches getAbbreviation.
		final Component result = super.getTableCellRendererComponent(table,
				value == null ? "" : getAbbreviation(value), isSelected, hasFocus, row, column);
		// Set on every call so a null cell clears the tooltip of the previous cell. Non-null
		// values must be UserNamedEnum.
		setToolTipText(value == null ? null : ((UserNamedEnum) value).getUserName());
		return result;
	}
}
