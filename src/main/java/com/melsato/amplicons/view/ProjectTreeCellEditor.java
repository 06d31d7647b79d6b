/*
 * Edits project tree labels in place, placing the editing field after the same type icon that the
 * renderer draws.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.view.model.ProjectTreeNode;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

public class ProjectTreeCellEditor extends DefaultTreeCellEditor {
	public ProjectTreeCellEditor(JTree tree, ProjectTreeCellRenderer renderer) {
		super(tree, renderer);
	}

    /**
     * The offset is the icon width plus the renderer's icon-text gap, or just the gap when there
     * is no icon; for example, a 16 pixel icon with a 4 pixel gap puts the field 20 pixels in. The
     * value must be a ProjectTreeNode holding a PrimaryProjectDataRecord, or the casts throw
     * ClassCastException.
     */
    protected final void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
    	ProjectTreeNode node = (ProjectTreeNode) value;
    	PrimaryProjectDataRecord pdrNode = (PrimaryProjectDataRecord) node.getProjectDataRecord();
    	editingIcon = ProjectTreeCellRenderer.getIcon(pdrNode.getType());
    	offset = (renderer.getIconTextGap() + ((editingIcon == null) ? 0 : editingIcon.getIconWidth()));
    }
}
