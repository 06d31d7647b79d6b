/*
 * Carries the tree selection across a move that the model reports as treeNodesMoving followed by
 * an insertion. Before the move, each selected path lying strictly below the event's parent path
 * is stored in m_selected, relative to that parent. On the next insertion, each stored path is
 * re-rooted under that event's parent path and selected again later on the event dispatch thread,
 * and the store is cleared. Changes, removals and structure changes are ignored.
 */
package com.melsato.amplicons.view;

import com.melsato.ui.tree.AuxTreeModelListener;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class TreeSelectionPreserver implements AuxTreeModelListener {

	private static void addSelectionPathLater(final TreeSelectionModel model, final TreePath path) {
		final Runnable runner = new Runnable() {
			public void run() {
				model.addSelectionPath(path);
			}
		};
		// Deferred with invokeLater so the path is selected only after delivery of the current
		// model event has finished.
		SwingUtilities.invokeLater(runner);
	}

	private static TreePath concatenate(final TreePath path1, final TreePath path2) {
		final int fullPathCount = path1.getPathCount() + path2.getPathCount();
		final Object[] newPathObjects = new Object[fullPathCount];
		final Object[] path1Objects = path1.getPath();
		final Object[] path2Objects = path2.getPath();
		int i = 0;
		for (int j = 0; j < path1Objects.length; ++j) {
			newPathObjects[i] = path1Objects[j];
			++i;
		}
		for (int j = 0; j < path2Objects.length; ++j) {
			newPathObjects[i] = path2Objects[j];
			++i;
		}
		return new TreePath(newPathObjects);
	}

	private static boolean isPrefixed(final TreePath prefix, final TreePath path) {
		final Object[] prefixObjects = prefix.getPath();
		final Object[] pathObjects = path.getPath();
		// Only a strictly shorter prefix can match: [root, A] prefixes [root, A, B] but not [root,
		// A] itself.
		if (prefixObjects.length < pathObjects.length) {
			for (int i = 0; i < prefixObjects.length; ++i) {
				if (!prefixObjects[i].equals(pathObjects[i]))
					return false;
			}
			return true;
		}
		else {
			return false;
		}
	}

	private static TreePath slice(final TreePath path, final int depth) {
		final Object[] objects = path.getPath();
		// Drops the first depth elements. Callers pass a depth below the path length, because
		// isPrefixed demands a longer path, so the result is never empty.
		final Object[] slicedObjects = new Object[objects.length - depth];
		int j = 0;
		for (int i = depth; i < objects.length; ++i) {
			slicedObjects[j] = objects[i];
			++j;
		}
		return new TreePath(slicedObjects);
	}

	private final Collection<TreePath> m_selected;

	private final TreeSelectionModel m_selectionModel;

	public TreeSelectionPreserver(final TreeSelectionModel selectionModel) {
		m_selectionModel = selectionModel;
		m_selected = new ArrayList<TreePath>();
	}

	public void batchingStarted() {
	}

	public void batchingStopped() {
	}

	@Override
	public void lazyTreeNodesInserted(final TreeModelEvent e) {
		treeNodesInserted(e);
	}

	@Override
	public void treeNodesChanged(final TreeModelEvent e) {
	}

	@Override
	public void treeNodesInserted(final TreeModelEvent e) {
		final TreePath parentPath = e.getTreePath();
		for (TreePath path : m_selected) {
			// A selection [root, A, B, C] stored as [B, C] during a move from [root, A] becomes
			// [root, X, B, C] after an insertion under [root, X].
			path = concatenate(parentPath, path);
			addSelectionPathLater(m_selectionModel, path);
		}
		m_selected.clear();
	}

	public void treeNodesMoving(final TreeModelEvent e) {
		final TreePath parentPath = e.getTreePath();
		final int parentPathCount = parentPath.getPathCount();
		final TreePath[] selectionPaths = m_selectionModel.getSelectionPaths();
		if (selectionPaths != null) {
			for (final TreePath path : m_selectionModel.getSelectionPaths()) {
				if (isPrefixed(parentPath, path)) {
					m_selected.add(slice(path, parentPathCount));
				}
			}
		}
	}

	@Override
	public void treeNodesRemoved(final TreeModelEvent e) {
	}

	@Override
	public void treeStructureChanged(final TreeModelEvent e) {
	}
}
