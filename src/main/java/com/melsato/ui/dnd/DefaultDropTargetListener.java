package com.melsato.ui.dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drop target listener that rejects drags the target component's {@link TransferHandler} cannot
 * import and passes the others on to the {@code *Self} hooks, which subclasses override (the
 * hooks here do nothing). A drop that the hook accepted is completed afterwards.
 */
public class DefaultDropTargetListener implements DropTargetListener {

    private static final Log LOG = LogFactory.getLog(DefaultDropTargetListener.class);

    public DefaultDropTargetListener() {
    }

    @Override
    public void dragEnter(DropTargetDragEvent e) {
        // Only importable drags reach the hook. The hook itself must accept the drag.
        if (isImportable(e.getDropTargetContext().getComponent(), e.getCurrentDataFlavors())) {
            dragEnterSelf(e);
        } else {
            e.rejectDrag();
        }
    }

    @Override
    public void dragOver(DropTargetDragEvent e) {
        if (isImportable(e.getDropTargetContext().getComponent(), e.getCurrentDataFlavors())) {
            dragOverSelf(e);
        } else {
            e.rejectDrag();
        }
    }

    /** A changed drop action is checked like a move of the drag. */
    @Override
    public void dropActionChanged(DropTargetDragEvent e) {
        dragOver(e);
    }

    @Override
    public void dragExit(DropTargetEvent e) {
        dragExitSelf(e);
    }

    @Override
    public void drop(DropTargetDropEvent e) {
        // Checked again at drop time. A drop rejected here is never completed.
        if (!isImportable(e.getDropTargetContext().getComponent(), e.getCurrentDataFlavors())) {
            e.rejectDrop();
            return;
        }
        // success stays false if the hook throws. The drop is then completed as failed, and the
        // exception still propagates.
        boolean success = false;
        try {
            dropSelf(e);
            success = true;
        } finally {
            complete(e, success);
        }
    }

    /** Hook for a drag entering the component. */
    protected void dragEnterSelf(DropTargetDragEvent e) {
    }

    /** Hook for a drag moving over the component (also when its drop action changes). */
    public void dragOverSelf(DropTargetDragEvent e) {
    }

    /** Hook for a drop; it accepts or rejects the drop and does the transfer. */
    public void dropSelf(DropTargetDropEvent e) {
    }

    /** Hook for a drag leaving the component. */
    protected void dragExitSelf(DropTargetEvent e) {
    }

    /**
     * Without a transfer handler on the component every drag is passed to the hooks.
     */
    private static boolean isImportable(Component component, DataFlavor[] flavors) {
        if (component instanceof JComponent) {
            TransferHandler handler = ((JComponent) component).getTransferHandler();
            if (handler != null) {
                return handler.canImport((JComponent) component, flavors);
            }
        }
        return true;
    }

    /** Completes an accepted drop; a rejected or already completed one raises nothing here. */
    private static void complete(DropTargetDropEvent e, boolean success) {
        try {
            // success only means the hook returned. After the hook rejected the drop, this call
            // may throw, and that is only logged.
            e.dropComplete(success);
        } catch (InvalidDnDOperationException ex) {
            LOG.debug("drop already completed or rejected");
        }
    }
}
