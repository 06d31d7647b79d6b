package com.melsato.ui.dnd;

import java.awt.datatransfer.DataFlavor;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;

/**
 * Transfer handler of a drop-target tree: it accepts data of the given flavors and keeps the
 * highlighted drop target node. It imports nothing: the drop is done by the tree's drop target
 * listener.
 */
public class DndTreeTransferHandler extends TransferHandler implements TreeDropTargetHandler {

    private static final long serialVersionUID = 1L;

    private final DataFlavor[] acceptedFlavors;
    private TreeNode dropTargetNode;

    public DndTreeTransferHandler(DataFlavor[] acceptedFlavors) {
        // A copy, so later changes to the caller's array do not change the accepted flavors. A
        // null array accepts nothing.
        this.acceptedFlavors = acceptedFlavors == null ? new DataFlavor[0] : acceptedFlavors.clone();
    }

    @Override
    public boolean canImport(JComponent component, DataFlavor[] flavors) {
        if (flavors == null) {
            return false;
        }
        // One offered flavor equal to an accepted one is enough.
        for (DataFlavor flavor : flavors) {
            for (DataFlavor accepted : acceptedFlavors) {
                if (accepted.equals(flavor)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setDropTargetNode(TreeNode node) {
        this.dropTargetNode = node;
    }

    @Override
    public TreeNode getDropTargetNode() {
        return dropTargetNode;
    }
}
