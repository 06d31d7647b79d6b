/*
 * Describes one table column: its model index plus optional width limits, cell editor and tooltip
 * text.
 */
package com.melsato.amplicons.view;

import com.melsato.Optional;

import javax.swing.table.TableCellEditor;

interface TableColumnDescriptor {

	int getModelIndex();

	Optional<Integer> getMinWidth();

	Optional<Integer> getPreferredWidth();

	Optional<Integer> getMaxWidth();

	Optional<TableCellEditor> getCellEditor();

	Optional<String> getToolTipText();
}
