/*
 * Stops the running computation of the current project, mirroring the start action but enabled
 * only while a computation is running. The running state reaches it through a ComputationModel
 * listener in legacy view mode. actionPerformed stops directly when the project can be saved.
 * Otherwise it shows an ownership dialog and stops only if write access is available afterwards.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.OwnershipControlCallback;
import com.melsato.amplicons.project.ProjectWriteOwnership;
import com.melsato.amplicons.view.DialogOwnershipControlCallback;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionPerformer;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class StopComputationAction extends ActionPerformer {
	
	private final Resources resources = ResourceFactory.get(getClass());
	private static final long serialVersionUID = 6520556699632386021L;
	private final ComputationModel model;

	public StopComputationAction(final ActionInfo info, final ComputationModel model) {
		super(info);
		this.model = model;

		// This uses the same legacy-mode gate as the start action. With any other computation.view
		// value, the action never follows the model's running state.
		if (System.getProperty("computation.view", "legacy").equalsIgnoreCase("legacy")) {
			model.addListener(new MyListener());

			updateEnabled(this.model.isComputationRunning());
		}
	}

	private class MyListener implements ComputationListener {
		@Override
		public void stepsChanged() {
			// do nothing
		}

		public void runningStateChanged(final AmpliconProject project, final boolean newRunning) {
			updateEnabled(newRunning);
		}
	}

	/**
	 * Passes the flag through unchanged, the opposite of the start action, so stopping is possible
	 * only while a computation runs.
	 */
	private void updateEnabled(final boolean newRunning) {
		swingSetEnabled(newRunning);
	}

	private void swingSetEnabled(final boolean enabled) {
		// The enabled state is set on the Swing event thread, since listener calls may come from
		// other threads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setEnabled(enabled);
			}
		});
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		final AmpliconProject project = AmpGlobal.getCurrentProject();
		
		if (project.canUserSave()) {
			try {
				model.stopComputation();
			} catch (RuntimeException ex) {
				// The exception's own message is shown, unlike the start action's generic text.
				final String message = ex.getMessage();
				final String title = resources.getString("STOP_COMPUTATION_ERROR_TITLE");
				JOptionPane.showMessageDialog(UIUtilities.getFrame(event), message, title,
						JOptionPane.ERROR_MESSAGE);
			}
		} else {
			// The user cannot stop a computation, either because the project is
			// readonly or because this
			// machine does not have write ownership
			
			final ProjectWriteOwnership ownership = project.getProjectWriteOwnership();
			
			OwnershipControlCallback callback;

			if (project.canUserLiterallySave()) {
				// the user can stop a computation, since we
				// can preempt
				callback = new DialogOwnershipControlCallback(project,
						"If you want to stop computations from this application instance,\nre-open the project to take or preempt control",
						"Cannot Stop Computation");		
			} else {
				// The user can never stop computations until we choose to "steal"
				callback = new DialogOwnershipControlCallback(project,
						"You do not have sufficient write permission to stop computations\non this project",
						"Cannot Stop Computation");
			}

			ownership.showDialogWhoseInControl(callback);
			
			// Rechecked after the dialog, so stopping happens only when the project is savable at
			// this point.
			if (project.canUserSave()) {
				model.stopComputation();
			}
		}
	}
}
