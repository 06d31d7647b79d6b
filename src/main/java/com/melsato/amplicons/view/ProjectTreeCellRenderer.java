/*
 * Draws each project tree node as a label with the record's name, a type icon and a description
 * tooltip. The tree's stock renderer does the base work, and the returned label is then restyled:
 * coloured by selection, disabled for inactive records, red for invalid ones and dark green for
 * the current drop target. The static icon lookup is shared with the cell editor, so both place
 * the text after the same icon.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.Validity;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.amplicons.view.model.ProjectTreeNode;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.dnd.TreeDropTargetHandler;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeCellRenderer;

public final class ProjectTreeCellRenderer extends DefaultTreeCellRenderer {
	/**
	 * adjustRenderer only ever picks None or Valid.
	 */
	public static enum HighlightState {
		None,
		Valid,
		Invalid
	};
	
	private static final Resources resources = ResourceFactory.get(ProjectTreeCellRenderer.class);

	private static final Icon PROJECT_ICON = resources.getIcon("project_node");
	private static final Icon REF_SEQ_ICON = resources.getIcon("referencesequence_node");
	private static final Icon AMPLICON_ICON = resources.getIcon("amplicon_node");
	private static final Icon VARIANT_ICON = resources.getIcon("variant_node");
	private static final Icon READ_DATA_GROUP_ICON = resources.getIcon("readdatagroup_node");
	private static final Icon READ_DATA_ICON = resources.getIcon("readdata_node");
	private static final Icon SAMPLE_ICON = resources.getIcon("sample_node");
	private static final Icon UID_ICON = resources.getIcon("mid_node");
	private static final Icon MUX_ICON = resources.getIcon("mux_node");
	private static final Icon UIDGROUP_ICON = resources.getIcon("midgroup_node");
	
	
	
	/**
	 * One shared visitor serves every node; getToolTipText visits a record and then reads the
	 * description, so those two calls must not interleave between nodes.
	 */
	private static DescriptionVisitor descriptionVisitor = new DescriptionVisitor();
	
	private DefaultTreeCellRenderer rendererBridge;

	private ProjectTreeCellRenderer.HighlightState dropTargetHighlight = ProjectTreeCellRenderer.HighlightState.None;
	
	public ProjectTreeCellRenderer(DefaultTreeCellRenderer rendererBridge) {
		this.rendererBridge = rendererBridge;
	}
	
	/**
	 * Icons are loaded once into static fields; any type without a case falls back to the "[?]"
	 * resource.
	 */
	public static Icon getIcon(ProjectDataRecordType nodeType) {
		//	Select the icon to associate with the node
		switch (nodeType) {
		case PdrAmpliconProjectDescription:
			return PROJECT_ICON;
		case PdrReferenceSequence:
			return REF_SEQ_ICON;
		case PdrAmplicon:
			return AMPLICON_ICON;
		case PdrReadDataGroup:
			return READ_DATA_GROUP_ICON;
		case PdrReadData:
			return READ_DATA_ICON;
		case PdrVariant:
			return VARIANT_ICON;
		case PdrSample:
			return SAMPLE_ICON;
		case PdrMIDSequence:
			return UID_ICON;
		case PdrMIDGroup:
			return UIDGROUP_ICON;
		case PdrMux:
			return MUX_ICON;
		default:
			return resources.getIcon("[?]");
		}
	}
	
	public final Component getTreeCellRendererComponent(
			JTree tree,
			Object nodeObject,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus
	) {
		// The bridge is the tree's original renderer, so its default look is kept; the component
		// it returns must be a JLabel for the cast below.
		Component component = rendererBridge.getTreeCellRendererComponent(tree, nodeObject, selected, expanded, leaf, row, hasFocus);
		adjustRenderer(tree, nodeObject, (JLabel)component, selected);
		return component;
	}
	
	private static void adjustRenderer(JTree tree, Object nodeObject, JLabel renderer, boolean selected) {
		//	Compute if the node is a drop target for the current operation
		ProjectTreeCellRenderer.HighlightState highlightState = ProjectTreeCellRenderer.HighlightState.None;
		TransferHandler xferHandler = tree.getTransferHandler();
		if (xferHandler instanceof TreeDropTargetHandler) {
			TreeDropTargetHandler handler = (TreeDropTargetHandler)xferHandler;
			// Identity comparison means only the exact node object the handler reports as the drop
			// target is highlighted.
			if (handler.getDropTargetNode() == nodeObject) {
				highlightState = ProjectTreeCellRenderer.HighlightState.Valid;
			}
		}
		
		//	Retrieve the node we are to render
		ProjectTreeNode node = (ProjectTreeNode) nodeObject;
		PrimaryProjectDataRecord pdrNode = (PrimaryProjectDataRecord) node.getProjectDataRecord();
		
		//	Set color values
		renderer.setBackground(selected ? Colors454.ROCHECOLOR14_ROCHEBLUE : tree.getBackground());
		
		renderer.setForeground(
			selected ?
				Colors454.ROCHECOLOR01_BRIGHT_GRAY :
				Colors454.ROCHECOLOR02_BLACK
		);
		
		//	Set label text and enabled state
		final String name_ = pdrNode.getName();
		// A null or empty name is shown as a single space rather than as no text.
		renderer.setText(name_ == null || name_.length() == 0 ? " " : name_);
		renderer.setEnabled(node.getProjectDataRecord().isActiveRecord());
		
		//	Set the new icon
		renderer.setIcon(ProjectTreeCellRenderer.getIcon(pdrNode.getType()));
		
		//	Set tooltip (if any)
		renderer.setToolTipText(getToolTipText(node));

		//	Place validity state signalling
		if (node.getProjectDataRecord().getValidity() == Validity.State.Invalid) {
			renderer.setForeground(Color.RED);
		}
		
		//	Place visual signals for drop target state
		if (highlightState == HighlightState.Valid) {
			renderer.setForeground(Color.GREEN.darker());
		}

		// JLabel is not opaque by default, and without this the background colour chosen above
		// would not be painted.
		renderer.setOpaque(true);
	}

	private static String getToolTipText(ProjectTreeNode node) {
		// The tooltip text comes from DescriptionVisitor, which builds it from the node's record.
		descriptionVisitor.visit(node.getProjectDataRecord());
		return descriptionVisitor.getDescription();
	}
}
