package com.melsato.ui.dnd;

import javax.swing.tree.TreeNode;

/**
 * Transfer handler of a tree that remembers the node under a drag which would take the drop, so
 * that the tree's renderer can highlight it. The tree must be repainted after a change.
 */
public interface TreeDropTargetHandler {

    /** The node to highlight as drop target; null for none. */
    void setDropTargetNode(TreeNode node);

    /**
     * The node set last, or null when nothing is highlighted.
     */
    TreeNode getDropTargetNode();
}
