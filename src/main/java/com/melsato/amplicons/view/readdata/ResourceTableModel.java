/*
 * Adapts the builder's list of (ReadDataImportResource, Params) pairs to a three-column Swing
 * table: an import flag, a read-only description and a link flag. Each call reads the builder's
 * list afresh, and edits write straight into that row's Params object, so the table keeps no copy
 * of its own. Editing an import or link cell also asks the builder's matching "all" box to update.
 */
package com.melsato.amplicons.view.readdata;

import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.Pair;
import com.melsato.SomeImpl;
import com.melsato.amplicons.project.ReadDataImportResource;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import javax.swing.table.AbstractTableModel;

public class ResourceTableModel extends AbstractTableModel {

	private final Resources resources = ResourceFactory.get(getClass());

	private static final long serialVersionUID = 5704241010794158057L;

	public static final int IMPORT_COL = 0;
	public static final int NAME_COL = 1;
	public static final int LINKED_COL = 2;
	public static final int COLUMN_COUNT = 3;

	private final ImportReadDataBuilder importReadDataBuilder;

	public ResourceTableModel(final ImportReadDataBuilder importReadDataBuilder) {
		this.importReadDataBuilder = importReadDataBuilder;
	}

	@Override
	public int getRowCount() {
		return importReadDataBuilder.getImportResources().size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public Object getValueAt(final int row, final int column) {
		// The row indexes straight into the builder's list, so it must be below getRowCount().
		final Pair<ReadDataImportResource, Params> pair = importReadDataBuilder.getImportResources().get(row);
		final ReadDataImportResource r = pair.getFirst();
		switch(column) {
		case IMPORT_COL:
			return pair.getSecond().getShouldImport();
		case NAME_COL:
			return r.getDescription();
		case LINKED_COL:
			// A resource that cannot be linked gets an empty Optional (NoneImpl), not false, so
			// the link cell can show "not applicable"; getColumnClass reports Optional for this
			// column.
			if(r.isLinkable()) {
				return new SomeImpl(pair.getSecond().getShouldLink());
			} else {
				return new NoneImpl();
			}
		default:
			throw new IllegalArgumentException("Unknown column");
		}

	}

	@Override
	public void setValueAt(final Object value, final int row, final int column) {
		final Pair<?, Params> pair = importReadDataBuilder.getImportResources().get(row);
		final Params params = pair.getSecond();
		switch(column) {
		case IMPORT_COL:
			final Boolean shouldImport = (Boolean) value;
			//Save the value
			params.setShouldImport(shouldImport);
			// The import-all box re-evaluates after a single row changes. The row event then
			// repaints the link cell, whose editability depends on shouldImport.
			importReadDataBuilder.getImportAllBox().update();
			fireTableRowsUpdated(row, row);
			break;
		case LINKED_COL:
			final Boolean enabled = (Boolean) value;
			params.setShouldLink(enabled);
			importReadDataBuilder.getLinkAllBox().update();
			break;
		// NAME_COL lands here and is ignored, matching isCellEditable returning false for it.
		default:
			break;
		}
	}

	@Override
	public Class getColumnClass(final int column) {
		switch(column) {
		case IMPORT_COL:
			return Boolean.class;
		case NAME_COL:
			return String.class;
		case LINKED_COL:
			return Optional.class;
		}
		throw new IllegalArgumentException("Unknown column");
	}

	@Override
	public String getColumnName(final int column) {
		switch(column) {
		case IMPORT_COL:
			return resources.getString("READ_DATA_IMPORT_SHOULD_IMPORT");
		case NAME_COL:
			return resources.getString("READ_DATA_IMPORT_NAME");
		case LINKED_COL:
			return resources.getString("READ_DATA_IMPORT_LINK");
		}
		throw new IllegalArgumentException("Unknown column");
	}

	@Override
	public boolean isCellEditable(final int row, final int column) {
		switch(column) {
		case IMPORT_COL:
			return true;
		case NAME_COL:
			return false;
		case LINKED_COL:
			final Pair<ReadDataImportResource, Params> pair = importReadDataBuilder.getImportResources().get(row);
			// The link cell can be edited only when the row is marked for import and the resource
			// is linkable.
			return pair.getSecond().getShouldImport() && pair.getFirst().isLinkable();
		}
		return false;
	}
}
