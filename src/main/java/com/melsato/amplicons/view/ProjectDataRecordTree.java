/*
 * A JTree for project data records that allows cell editing only while the project reports it can
 * be write-locked. It announces each start, stop or cancel of editing as a change of
 * TREE_IS_EDITING_PROPERTY, so listeners can watch that property to learn when in-place editing
 * begins and ends.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProject;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class ProjectDataRecordTree extends JTree {
	private static final long serialVersionUID = -5519298561431540630L;
	
	private final AmpliconProject _project;
	
	public static final String TREE_IS_EDITING_PROPERTY = "TREE_IS_EDITING_PROPERTY";
	
	public ProjectDataRecordTree(AmpliconProject project, TreeModel model) {
		super(model);
		_project = project;
	}
	
	/**
	 * The path is ignored and every node gets the same answer, so editability follows the project
	 * state at the moment JTree asks.
	 */
	public boolean isPathEditable(TreePath path) {
		return _project.isWriteLockable();
	}
	
	public void requestFocus() {
		super.requestFocus();
	}
	
	public boolean requestFocusInWindow() {
		return super.requestFocusInWindow();
	}
	
	public boolean requestFocusInWindow(boolean temporary) {
		return super.requestFocusInWindow(temporary);
	}
	
	/**
	 * The editing state is read before and after the superclass call; firePropertyChange sends
	 * nothing when both values are equal, for example when stopping while no edit was active.
	 */
	public boolean stopEditing() {
		final boolean oldValue = isEditing();
		final boolean value = super.stopEditing();
		firePropertyChange(TREE_IS_EDITING_PROPERTY, oldValue, isEditing());
		return value;
	}
	
	public void cancelEditing() {
		final boolean oldValue = isEditing();
		super.cancelEditing();
		firePropertyChange(TREE_IS_EDITING_PROPERTY, oldValue, isEditing());
	}
	
	public void startEditingAtPath(TreePath path) {
		final boolean oldValue = isEditing();
		super.startEditingAtPath(path);
		firePropertyChange(TREE_IS_EDITING_PROPERTY, oldValue, isEditing());
	}
}
