package com.melsato.amplicons.view.computation.coverage;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a coverage tree {@link Node} by its id rather than by its debug string.
 */
public class NodeTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
			final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
		// Only the label changes; other values pass through unchanged. Selection, expansion and
		// leaf state still drive the icon and colours.
		final Object label = value instanceof Node ? ((Node) value).getId() : value;
		return super.getTreeCellRendererComponent(tree, label, selected, expanded, leaf, row, hasFocus);
	}
}
