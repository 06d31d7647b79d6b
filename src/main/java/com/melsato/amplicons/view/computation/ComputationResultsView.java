/*
 * Lays out a split pane with a coverage tree on the left and, on the right, two save buttons
 * beside a chart area for the selected node. Selecting a tree node builds its chart on a new
 * thread. The result is installed on the event thread, and only then is the node recorded in the
 * shared nodeBean. The save buttons' enabled state follows the Available property of a private
 * bean, which is set true only when the chart is a ChartPanel. currentNode stops a slower, earlier
 * selection from replacing a newer chart.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.Utilities;
import com.melsato.amplicons.view.AppAction;
import com.melsato.amplicons.view.computation.coverage.CoverageModel;
import com.melsato.amplicons.view.computation.coverage.CoverageTreeModel;
import com.melsato.amplicons.view.computation.coverage.Node;
import com.melsato.amplicons.view.computation.coverage.NodeTreeCellRenderer;
import com.melsato.roche.RocheBuilder;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

import org.jfree.chart.ChartPanel;

public class ComputationResultsView extends RocheBuilder {

    Resources resources = ResourceFactory.get(getClass());

    private final CoverageModel coverageModel;
    private JComponent chartContainer;

    private final ActionInfoMap actions;
    private CoverageNodeBean nodeBean;
    /**
     * Latest selection, written and compared only on the event thread, so a background result can
     * tell whether it is still wanted.
     */
    private Node currentNode;
    /**
     * Bean whose Available property drives the enabled state of both save buttons.
     */
    private PresentationModel<CoverageChartAvailableBean> chartAvailableBeanProcessorModel =
            new PresentationModel<CoverageChartAvailableBean>(new CoverageChartAvailableBean());

    public ComputationResultsView(CoverageModel coverageModel,
                                  ActionInfoMap actions,
                                  CoverageNodeBean nodeBean) {
        this.coverageModel = coverageModel;
        this.actions = actions;
        this.nodeBean = nodeBean;
    }

    protected String[] getLayoutSpecs() {
        // A single growing cell surrounded by fixed gaps; populate places the split pane in that
        // centre cell, (2, 2).
        return new String[]{
                "(B*2)RU, fill:default:grow, (B*2)RU",
                "HRU, fill:default:grow, HRU",
        };
    }

    protected PanelBuilder populate(PanelBuilder panelBuilder, CellConstraints constraints) throws BuilderException {
        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitter.setLeftComponent(createTreeView());
        splitter.setRightComponent(createSelectionContextView());
        splitter.setDividerSize(14);

        // Gives the tree 20 percent of any extra width when the split pane is resized.
        splitter.setResizeWeight(0.2);
        splitter.setContinuousLayout(true);

        panelBuilder.add(splitter, constraints.xy(2, 2));
        return panelBuilder;
    }

    private Component createTreeView() {
        final JTree tree = new JTree(new CoverageTreeModel(coverageModel));
        tree.setCellRenderer(new NodeTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Register the selection listener and select the first row once the tree is set up.
        SwingUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        tree.addTreeSelectionListener(new TreeSelectionListener() {
                            @Override
                            public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
                                applyChart(tree);
                            }
                        });
                        tree.setSelectionRow(0);
                    }
                }
        );

        // Runs immediately, before the deferred selection, and expands every row whose path has at
        // most two parts: the root and its direct children. Rows revealed by an expansion are also
        // visited, because the count is re-read on each pass; grandchildren, with three parts,
        // stay collapsed.
        for (int i = 0; i < tree.getRowCount(); i++) {
            if (tree.getPathForRow(i).getPathCount() <= 2) {
                tree.expandRow(i);
            }
        }

        // Horizontal scrolling is off, so long node labels are cut at the pane edge.
        JScrollPane scroller = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.setOpaque(false);
        return scroller;
    }

    private JComponent createSelectionContextView() {
        // PNG button at column 1 row 1, TSV button at row 3, and the chart area spanning column 3
        // over all four rows.
        JComponent view = new JPanel(new FormLayout(RocheMeasures.convert("pref, (B/2)RU, fill:pref:grow"), RocheMeasures.convert("pref, (B/2)RU, pref, fill:pref:grow")));
        CellConstraints cc = new CellConstraints();

        chartContainer = new JPanel(new FormLayout("fill:pref:grow", "fill:pref:grow"));

        JButton saveAsPNGButton = new JButton(actions.get(AppAction.SaveAsPNG));
        JButton saveAsTSVButton = new JButton(actions.get(AppAction.SaveAsTSV));

        view.add(saveAsPNGButton, cc.xy(1, 1));
        view.add(saveAsTSVButton, cc.xy(1, 3));

        ValueModel chartAvailableBeanVM =
                chartAvailableBeanProcessorModel.getModel(Utilities.beanName(CoverageChartAvailableBean.Property.Available));
        // Both buttons take the bean's current value at once and then follow every change.
        PropertyConnector.connectAndUpdate(chartAvailableBeanVM, saveAsPNGButton, "enabled");
        PropertyConnector.connectAndUpdate(chartAvailableBeanVM, saveAsTSVButton, "enabled");

        view.add(chartContainer, cc.xywh(3, 1, 1, 4));
        return view;
    }

    /**
     * Each selection starts a new thread named "applyChart" that builds its chart. On the event
     * thread the node is then recorded in nodeBean, which the save actions read, and the chart
     * installed, unless a later selection has been made meanwhile.
     */
    private void applyChart(final JTree tree) {
        final Object domainObject = tree.getLastSelectedPathComponent();
        // The assert runs only when assertions are enabled; otherwise a non-Node selection fails
        // at the cast, and a cleared selection passes on as a null node.
        assert domainObject instanceof Node;
        currentNode = (Node) domainObject;
        new Thread(new Runnable() {
            @Override
            public void run() {
                applyChart((Node) domainObject);
            }
        }, "applyChart").start();
    }

    /**
     * Runs on the worker thread: the chart is built there, and only the installation is posted to
     * the event thread.
     */
    private void applyChart(final Node node) {
        final Component chartComponent = createChart(node);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The identity check drops superseded results; if A is selected and then B, and
                // A's chart arrives after B became current, A's chart is discarded.
                if (node != currentNode) {
                    return;
                }
                nodeBean.setNode(node);
                ((CoverageChartAvailableBean) chartAvailableBeanProcessorModel.getBean()).setAvailable(chartComponent instanceof ChartPanel);
                chartContainer.removeAll();
                chartContainer.add(chartComponent, new CellConstraints().xy(1, 1));
                // Revalidate and repaint are needed after swapping children, or the old chart
                // stays on screen.
                chartContainer.revalidate();
                chartContainer.repaint();
            }
        });
    }

    private Component createChart(Node node) {
        return new CoverageCharts().present(coverageModel, node);
    }
}
