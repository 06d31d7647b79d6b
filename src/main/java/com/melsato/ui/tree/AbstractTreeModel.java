package com.melsato.ui.tree;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Base of tree models: keeps the listeners and fires the standard tree model events. Subclasses
 * supply the tree itself.
 */
public abstract class AbstractTreeModel implements TreeModel {

    /** Listeners of this model, keyed by listener class. */
    protected final EventListenerList listeners = new EventListenerList();

    protected AbstractTreeModel() {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        // A listener added here gets only the standard events, even if it is an
        // AuxTreeModelListener.
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    /**
     * Looks the child up among the parent's children by identity; -1 when either is null or the
     * child is not there.
     */
    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Returns -1 for null parent or child, as the TreeModel interface requires.
        if (parent == null || child == null) {
            return -1;
        }
        int count = getChildCount(parent);
        for (int i = 0; i < count; i++) {
            // Compared by identity, so an equal but distinct object is not found; each call may
            // visit every child.
            if (getChild(parent, i) == child) {
                return i;
            }
        }
        return -1;
    }

    /** Everything below the last node of the path may have changed. */
    protected void fireTreeStructureChanged(TreePath path) {
        TreeModelEvent event = new TreeModelEvent(this, path);
        TreeModelListener[] list = listeners.getListeners(TreeModelListener.class);
        // Listeners are called last-added first, the usual order for an EventListenerList.
        for (int i = list.length - 1; i >= 0; i--) {
            list[i].treeStructureChanged(event);
        }
    }

    /** The child now sits at index under the last node of parentPath. */
    protected void fireChildAdded(TreePath parentPath, int index, Object child) {
        fireChildEvent(parentPath, index, child, true);
    }

    /** The child that was at index under the last node of parentPath is gone. */
    protected void fireChildRemoved(TreePath parentPath, int index, Object child) {
        fireChildEvent(parentPath, index, child, false);
    }

    private void fireChildEvent(TreePath parentPath, int index, Object child, boolean added) {
        // One event, naming one child, is shared by all listeners.
        TreeModelEvent event = new TreeModelEvent(this, parentPath, new int[] {index}, new Object[] {child});
        TreeModelListener[] list = listeners.getListeners(TreeModelListener.class);
        for (int i = list.length - 1; i >= 0; i--) {
            if (added) {
                list[i].treeNodesInserted(event);
            } else {
                list[i].treeNodesRemoved(event);
            }
        }
    }
}
