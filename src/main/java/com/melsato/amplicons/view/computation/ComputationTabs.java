/*
 * Builds the computation screen as a tabbed pane with two tabs: the first is a ComputationView
 * built from the parameter presentation model, the computation model and the actions, and the
 * second is a ComputationResultsView built from the coverage model, the same actions and the node
 * bean. The constructor only stores the shared models. Both views are created each time populate
 * runs, and each view's get() result becomes a tab. The tabbed pane fills the growing centre cell
 * of a three-by-three grid whose outer columns and rows are margins.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.amplicons.view.computation.coverage.CoverageModel;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.JTabbedPane;

/**
 * A tabset view for the computation panel. Each tab handles one task:
 * parameters and progress, and coverage results.
 */
public class ComputationTabs extends RocheBuilder {

    /**
     * Resources are looked up by the runtime class, so both tab labels come from the resource keys
     * of this class.
     */
    private final Resources resources = ResourceFactory.get(this.getClass());

    private final ComputationPresentationModel parametersModelPM;
    private final ComputationModel computationModel;
    private final CoverageModel coverageModel;
    private final ActionInfoMap actions;
    private final CoverageNodeBean nodeBean;

    public ComputationTabs(ComputationPresentationModel parametersModelPM,
                                  ComputationModel computationModel,
                                  CoverageModel coverageModel,
                                  ActionInfoMap actions,
                                  CoverageNodeBean nodeBean) {
        this.parametersModelPM = parametersModelPM;
        this.computationModel = computationModel;
        this.coverageModel = coverageModel;
        this.actions = actions;
        this.nodeBean = nodeBean;
    }

    @Override
    protected String[] getLayoutSpecs() {
        return new String[]{
                "(B*2)RU, fill:default:grow, (B*2)RU",
                "HRU, fill:default:grow, HRU"
        };
    }

    @Override
    protected PanelBuilder populate(PanelBuilder panelBuilder, CellConstraints constraints) throws BuilderException {
        JTabbedPane tabber = new JTabbedPane();
        // Tab order follows the addTab order: the parameters-and-progress tab is index 0 and the
        // results tab is index 1.
        tabber.addTab(resources.getString("compute.tab.label"), new ComputationView(parametersModelPM, computationModel, actions).get());
        tabber.addTab(resources.getString("results.tab.label"), new ComputationResultsView(coverageModel, actions, nodeBean).get());
        // Cell (2,2) is the only grow column and grow row in the layout specs, so the tabs take
        // all space inside the margins.
        panelBuilder.add(tabber, constraints.xy(2, 2));
        return panelBuilder;
    }
}
