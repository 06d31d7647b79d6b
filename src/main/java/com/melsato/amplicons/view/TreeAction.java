/*
 * Swing action tied to a tree and a project. Its enabled state follows enableF, recomputed at
 * construction and on tree selection changes, on the property named TREE_IS_EDITING_PROPERTY and
 * on project lock changes. Performing it cancels any node edit in progress before running the
 * callback.
 */
package com.melsato.amplicons.view;

import com.melsato.F0;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionPerformer;

import java.awt.event.ActionEvent;

import javax.swing.JTree;

public class TreeAction extends ActionPerformer {

	private final Runnable onAction;
	private final JTree tree;

	public TreeAction(final ActionInfo actionInfo, final AmpliconProject project, final JTree tree, final Runnable onAction,
			final F0<Boolean> enableF) {
		super(actionInfo);
		tree.getSelectionModel().addTreeSelectionListener(new ActionEnablerTreeSelectionListener(this, enableF));
		tree.addPropertyChangeListener("TREE_IS_EDITING_PROPERTY", new ActionEnablerPropertyChangeListener(this,
				enableF));
		project.addLockListener(new ActionEnablerLockListener(this, enableF));
		setEnabled(enableF.call());

		this.tree = tree;
		this.onAction = onAction;
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		if (tree.isEditing()) {
			tree.cancelEditing();
		}
		onAction.run();
	}

}
