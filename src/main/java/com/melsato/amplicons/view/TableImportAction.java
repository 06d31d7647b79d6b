/*
 * Import action for a table, enabled only while the project reports it can take a write lock and
 * the table is not editing a cell.
 */
package com.melsato.amplicons.view;

import com.melsato.F0;
import com.melsato.amplicons.project.AmpliconProject;

import javax.swing.JTable;

public class TableImportAction extends TableAction {

	private static F0<Boolean> getIsImportActionValidFunc(final AmpliconProject project, final JTable table) {
		final F0<Boolean> f = new F0<Boolean>() {
			@Override
			public Boolean call() {
				// Checked first, so an unlockable project disables import whatever state the table
				// is in.
				if (project.isWriteLockable()) {
					return !table.isEditing();
				}
				else {
					return false;
				}
			}
		};
		return f;
	}

	public TableImportAction(final AmpliconProject project, final JTable table, final Runnable onImport) {
		super(AppAction.Import, project, table, onImport, getIsImportActionValidFunc(project, table));
	}

}
