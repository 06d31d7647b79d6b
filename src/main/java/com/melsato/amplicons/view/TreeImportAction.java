/*
 * Import action for a tree, enabled only when the project can take a write lock and no tree node
 * is being edited.
 */
package com.melsato.amplicons.view;

import com.melsato.F0;
import com.melsato.amplicons.project.AmpliconProject;

import javax.swing.JTree;

public final class TreeImportAction extends TreeAction {

	private static F0<Boolean> getIsImportActionValidF(final AmpliconProject project, final JTree tree) {
		final F0<Boolean> f = new F0<Boolean>() {
			@Override
			public Boolean call() {
				// Lockability is checked first; when it fails, the editing state is not consulted.
				if (project.isWriteLockable()) {
					return !tree.isEditing();
				}
				else {
					return false;
				}
			}
		};
		return f;
	}

	public TreeImportAction(final AmpliconProject project, final JTree tree, final Runnable onImport) {
		super(AppAction.Import, project, tree, onImport, getIsImportActionValidF(project, tree));
	}
}
