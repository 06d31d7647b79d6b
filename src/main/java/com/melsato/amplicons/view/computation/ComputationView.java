package com.melsato.amplicons.view.computation;

import com.melsato.amplicons.view.AppAction;
import com.melsato.roche.RocheBuilder;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

import javax.swing.JButton;

/**
 * A comprehensive view for the computation panel, which includes
 * a computation parameter panel, as well as buttons to start and
 * stop computations, as well as reset parameters to standard defaults.
 * Finally, a progress panel is also provided.
 */
public class ComputationView extends RocheBuilder {

	/**
	 * Resources are resolved against the runtime class, so every key below must exist in that
	 * class's bundle.
	 */
	private final Resources resources = ResourceFactory.get(this.getClass());

	private final ComputationModel computationModel;
	private final ComputationPresentationModel parametersModelPM;
	private final ActionInfoMap actions;

	public ComputationView(ComputationPresentationModel parametersModelPM,
	                              ComputationModel computationModel,
	                              ActionInfoMap actions) {
		this.parametersModelPM = parametersModelPM;
		this.computationModel = computationModel;
		this.actions = actions;
	}

	@Override
	protected String[] getLayoutSpecs() {
		// Column 2 holds the parameters and buttons, column 4 the progress area; row 4 grows, so
		// progress takes any extra height.
		return new String[] {
				"(B*2)RU, pref, (B*2)RU, fill:default:grow, (B*2)RU",
				"HRU, pref, BRU, fill:default:grow, pref, HRU"
		};
	}

	@Override
	protected PanelBuilder populate(PanelBuilder builder, CellConstraints constraints) throws BuilderException {
		// Spans rows 2 to 4 so the parameter block sits beside both the progress title and the
		// table.
		builder.add(combinedParametersWithActionsView(), constraints.xywh(2, 2, 1, 3));
		builder.addSeparator(resources.getString("computation.section.title.progress"), constraints.xy(4, 2));
		// Spans rows 4 and 5, letting the table use the growing row and the trailing pref row.
		builder.add(new ComputeProgress(computationModel).get(), constraints.xywh(4, 4, 1, 2));
		return builder;
	}

	/**
	 * Renders the parameters combined with a button action panel.
	 * @return the combined parameters panel and action view.
	 * @throws BuilderException
	 */
	private Component combinedParametersWithActionsView() throws BuilderException {
		String columns = "pref";
		// The (B*4)RU gap keeps the action buttons visibly apart from the last parameter section.
		String rows = "pref, (B*4)RU, pref";

		PanelBuilder builder = create(columns, rows);
		builder.add(new ComputeParametersView(parametersModelPM).get(), CC.xy(1, 1));
		builder.add(formActionsView(), CC.xy(1, 3));
		return builder.getPanel();
	}

	/**
	 * Creates the form action view for starting and stopping computations separated
	 * from a reset to defaults.
	 *
	 * @return the assembled form action panel.
	 */
	private Component formActionsView() {
		// The growing second column pushes Start and Stop to the right edge and leaves Reset alone
		// at the left.
		String columns = "pref, fill:pref:grow, (B/2)RU, pref, (B/2)RU, pref";
		String rows = "pref";
		FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows));
		CellConstraints constraints = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);
		builder.add(new JButton(actions.get(AppAction.ResetToDefaults)), constraints.xy(1, 1));
		builder.add(new JButton(actions.get(AppAction.StartComputation)), constraints.xy(4, 1));
		builder.add(new JButton(actions.get(AppAction.StopComputation)), constraints.xy(6, 1));
		return builder.getPanel();
	}
}
