package com.melsato.amplicons.view.model;

import java.util.Comparator;

import javax.swing.tree.TreePath;

/**
 * Compares paths by their nodes in order, using
 * <tt>ProjectTreeNodeComparator</tt> for the individual nodes.
 */
public final class PathComparator implements Comparator<TreePath> {
	private final Comparator<ProjectTreeNode[]> nodesComparator;
	
	/**
	 * Every element of the path must be a ProjectTreeNode, or the cast throws ClassCastException.
	 */
	private static ProjectTreeNode[] getNodePath(final TreePath treePath) {
		final Object[] objectPath = treePath.getPath();
		final ProjectTreeNode[] path = new ProjectTreeNode[objectPath.length];
		for (int i=0; i<objectPath.length; i++) {
			path[i] = (ProjectTreeNode)objectPath[i];
		}
		return path;
	}
	
	public PathComparator() {
		// Compares just by the nodes themselves
		final Comparator<ProjectTreeNode> nodeComparator =
			new ProjectTreeNodeComparator();
		// Compares arrays of nodes, in order of the nodes
		nodesComparator =
			new ArrayComparator<ProjectTreeNode>(nodeComparator, true);
	}
	
	@Override
	public int compare(final TreePath p1, final TreePath p2) {
		return nodesComparator.compare(getNodePath(p1), getNodePath(p2));
	}
}
