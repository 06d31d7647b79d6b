package com.melsato.ui.tree;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * Tree model that also informs {@link AuxTreeModelListener}s about moving nodes and batches of
 * changes. Subclasses register aux listeners in {@link #listeners} under
 * {@code AuxTreeModelListener.class}.
 */
public abstract class AbstractAuxTreeModel extends AbstractTreeModel {

    protected AbstractAuxTreeModel() {
    }

    /** The registered aux listeners, in registration order. */
    protected AuxTreeModelListener[] getAuxListeners() {
        // Only listeners added under AuxTreeModelListener.class; those added through
        // addTreeModelListener are not included.
        return listeners.getListeners(AuxTreeModelListener.class);
    }

    /** The child at index under the last node of parentPath is about to move elsewhere. */
    protected void fireChildMoving(TreePath parentPath, int index, Object child) {
        AuxTreeModelListener[] list = getAuxListeners();
        // The event is made only when someone listens.
        if (list.length > 0) {
            TreeModelEvent event = new TreeModelEvent(this, parentPath, new int[] {index}, new Object[] {child});
            for (AuxTreeModelListener listener : list) {
                // Aux listeners are called first to last, unlike the standard events of the base
                // class.
                listener.treeNodesMoving(event);
            }
        }
    }

    /**
     * Listeners take this as the start of a batch that fireBatchingStopped ends.
     */
    protected void fireBatchingStarted() {
        for (AuxTreeModelListener listener : getAuxListeners()) {
            listener.batchingStarted();
        }
    }

    protected void fireBatchingStopped() {
        for (AuxTreeModelListener listener : getAuxListeners()) {
            listener.batchingStopped();
        }
    }
}
