/*
 * Builds the panel that shows a project's data records as a tree inside a scroll pane. The tree
 * and its scroll pane are made on the first call to getTreeScroller, which populate also uses, so
 * getTree and getScrollPane return null until one of those has run. createTree sets up a
 * single-selection, editable tree with the project renderer and editor, and registers an
 * ExpansionHandler and a TreeSelectionPreserver as auxiliary model listeners. The scroll pane
 * passes keyboard focus on to the tree.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.view.model.ProjectDataRecordTreeModel;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.tree.AuxTreeModelListener;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectDataRecordTreeView extends RocheBuilder {
	private static final Log LOG = LogFactory.getLog(ProjectDataRecordTreeView.class);
	
	
	
	/** Corresponding project for the model */
	private final AmpliconProject project;
	
	/** Tree scroll pane. */
	private JScrollPane treeScrollPane;
	
	/** Tree model. */
	private ProjectDataRecordTreeModel treeModel;
	
	/** Tree. */
	private JTree tree;
	
	/**
	 * Create a project data record tree view.
	 * 
	 * @param project Project shown in the tree
	 * @param model Tree model
	 */
	public ProjectDataRecordTreeView(AmpliconProject project, ProjectDataRecordTreeModel model) {
		this.project = project;
		this.treeModel = model;
	}
	
	
	/**
	 * Returns null until getTreeScroller has built the tree.
	 */
	public final JTree getTree() {
		return tree;
	}
	
	
	/**
	 * The null check makes this build only once, so later calls return the same scroll pane and
	 * the same tree.
	 */
	public final JScrollPane getTreeScroller() {
		if (treeScrollPane == null) {
			tree = createTree();
			treeScrollPane = new JScrollPane(tree) {
				public void requestFocus() {
					super.requestFocus();
				}
			};
			treeScrollPane.setBorder(BorderFactory.createEmptyBorder());
			treeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			treeScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			treeScrollPane.setFocusable(true);
			// When the scroll pane itself gains focus, it asks the tree for focus so that keyboard
			// input reaches the tree; whether that worked is only logged.
			treeScrollPane.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
		    		Component transferTo = getTree();
		    		boolean movedFocus = transferTo.requestFocusInWindow();
		    		if (movedFocus)
		    			LOG.debug("transfered focus to " + transferTo + " from " + treeScrollPane);
		    		else
		    			LOG.debug("couldn't transfer focus to " + transferTo);
				}

				public void focusLost(FocusEvent e) {
				}
			});
			// Making the pane a focus cycle root, with a policy whose default component is the
			// tree, means focus entering the pane lands on the tree.
			treeScrollPane.setFocusCycleRoot(true);
			treeScrollPane.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
				public Component getDefaultComponent(Container container) {
					return getTree();
				}
			});
		}
		
		return treeScrollPane;
	}
	
	
	/**
	 * Two specs, each a single growing cell; populate places the scroll pane at cell (1, 1).
	 */
	public final String[] getLayoutSpecs() {
		return new String[]{ "fill:pref:grow", "fill:pref:grow" };
	}
	
	public final JScrollPane getScrollPane() {
		return treeScrollPane;
	}
	
	protected final PanelBuilder populate(PanelBuilder panelBuilder, CellConstraints constraints) throws BuilderException {
		treeScrollPane = getTreeScroller();
		panelBuilder.add(treeScrollPane, constraints.xy(1, 1));
		return panelBuilder;
	}

	
	
	
	/**
	 * Create the tree.
	 * 
	 * @return The tree
	 */
	private JTree createTree() {
		JTree tree = new ProjectDataRecordTree(project, treeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		//	Set tree renderer
		DefaultTreeCellRenderer defaultRendererBridge = (DefaultTreeCellRenderer) tree.getCellRenderer();
		ProjectTreeCellRenderer renderer = new ProjectTreeCellRenderer(defaultRendererBridge);
		tree.setCellRenderer(renderer);
		
		//	Set tree cell editor
		TreeCellEditor editor = new ProjectTreeCellEditor(tree, renderer);
        tree.setCellEditor(editor);
        
		tree.setEditable(true);
		
        // With this set, an edit interrupted by selecting another node or by other means is
        // committed through stopCellEditing instead of being discarded.
        tree.setInvokesStopCellEditing(true);
		
		tree.setShowsRootHandles(true);
		tree.setRootVisible(true);
        
		final AuxTreeModelListener expansionListener = new ExpansionHandler(treeModel, tree);
		treeModel.addAuxTreeModelListener(expansionListener);

		final AuxTreeModelListener selectionPreserver = new TreeSelectionPreserver(tree.getSelectionModel());
		treeModel.addAuxTreeModelListener(selectionPreserver);

		// Registration with the shared ToolTipManager is needed for the per-cell tooltip text set
		// by the renderer to be shown.
		ToolTipManager.sharedInstance().registerComponent(tree);
		
		return tree;
	}
}
