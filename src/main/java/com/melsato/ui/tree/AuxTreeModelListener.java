package com.melsato.ui.tree;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Tree model listener that also hears about lazily inserted nodes, nodes about to move and
 * batches of changes. Models keep these listeners under {@code AuxTreeModelListener.class}.
 */
public interface AuxTreeModelListener extends TreeModelListener {

    /**
     * Nodes now belong under the event's parent path without a normal insert event, because their
     * parent's children have not been loaded (an index may be -1).
     */
    void lazyTreeNodesInserted(TreeModelEvent e);

    /**
     * Sent before a node is removed and inserted again elsewhere; the event's path is the old
     * parent path and its children are the moving nodes.
     */
    void treeNodesMoving(TreeModelEvent e);

    /** A batch of model changes begins. */
    void batchingStarted();

    /** The batch begun by {@link #batchingStarted()} is over. */
    void batchingStopped();
}
