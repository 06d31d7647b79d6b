/*
 * Swing action tied to a table and a project. Its enabled state is recomputed from enableF at
 * construction and whenever the table selection, the table's tableCellEditor property or the
 * project's lock changes. Performing it first cancels any cell edit in progress, discarding the
 * uncommitted value, then runs the supplied callback.
 */
package com.melsato.amplicons.view;

import com.melsato.F0;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionPerformer;

import java.awt.event.ActionEvent;

import javax.swing.CellEditor;
import javax.swing.JTable;

public class TableAction extends ActionPerformer {

	private final Runnable onAction;
	private final JTable table;

	public TableAction(final ActionInfo actionInfo, final AmpliconProject project, final JTable table, final Runnable onAction,
			final F0<Boolean> enableF) {
		super(actionInfo);
		table.getSelectionModel().addListSelectionListener(new ActionEnablerListSelectionListener(this, enableF));
		table.addPropertyChangeListener("tableCellEditor", new ActionEnablerPropertyChangeListener(this, enableF));
		project.addLockListener(new ActionEnablerLockListener(this, enableF));
		setEnabled(enableF.call());

		this.table = table;
		this.onAction = onAction;
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		final CellEditor editor = table.getCellEditor();
		if (table.isEditing()) {
			editor.cancelCellEditing();
		}
		onAction.run();
	}

}
