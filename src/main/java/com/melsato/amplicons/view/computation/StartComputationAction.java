/*
 * Starts a computation on the current project when the action fires, and keeps the action enabled
 * only while no computation runs. In legacy view mode the constructor subscribes to the
 * ComputationModel and mirrors its running state. actionPerformed first checks project write
 * access. If saving is allowed, it asks for confirmation when the model reports warnings; if not,
 * it shows an ownership dialog. Errors raised along the way are reported through dialogs rather
 * than propagated.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.MultiMessageException;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.OwnershipControlCallback;
import com.melsato.amplicons.project.ProjectWriteOwnership;
import com.melsato.amplicons.view.DialogOwnershipControlCallback;
import com.melsato.ui.MultiMessageDialog;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionPerformer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartComputationAction extends ActionPerformer {

	private final Resources resources = ResourceFactory.get(getClass());
	private final Log log = LogFactory.getLog(getClass());
	private static final long serialVersionUID = 6520556699632386021L;
	private final ComputationModel model;

	public StartComputationAction(final ActionInfo info, final ComputationModel model) {
		super(info);
		this.model = model;

		// The listener is registered only when the system property computation.view is absent or
		// equals "legacy", ignoring case. Under any other value the enabled state is never updated
		// from the model.
		if (System.getProperty("computation.view", "legacy").equalsIgnoreCase("legacy")) {
			model.addListener(new MyListener());

			// Sets the initial state from the model, since the listener only reports later
			// changes.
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
	 * Inverts the running flag, so a running computation disables the start action.
	 */
	private void updateEnabled(final boolean newRunning) {
		swingSetEnabled(!newRunning);
	}

	private void swingSetEnabled(final boolean enabled) {
		// Deferred to the Swing event thread because the listener may be called from whatever
		// thread changes the running state.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setEnabled(enabled);
			}
		});
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		try {
			// Warnings are read before the write check and inside the try, so anything thrown
			// while collecting them lands in the catch blocks below.
			final Collection<String> warnings = model.getWarnings();

			final AmpliconProject project = AmpGlobal.getCurrentProject();
			
			if (project.canUserSave()) {
				if (warnings.isEmpty()) {
					model.startComputation(null);
				} else {
					final String title = resources.getString("START_COMPUTATION_WARNING_TITLE");
					final String askContinue = resources.getString("START_COMPUTATION_CONTINUE");
					
					final MultiMessageDialog messageDialog = new MultiMessageDialog();
					messageDialog.setMaximumSize(new Dimension(450, 500));
					// Each warning is shown as a separate entry. Only the YES answer starts the
					// computation; any other result leaves it idle.
					int result = messageDialog.showConfirmDialog(
						UIUtilities.getFrame(event), 
						askContinue,
						"", 
						warnings.toArray(new String[0]),
						title, 
						1
					);
					
					if (result == JOptionPane.YES_OPTION) {
						model.startComputation(null);
					}
				}

			} else {
					// The user cannot begin a computation, either because the project is readonly or because this
					// machine does not have write ownership
					
					final ProjectWriteOwnership ownership = project.getProjectWriteOwnership();
					
					OwnershipControlCallback callback;

					// canUserLiterallySave only selects which of the two messages is shown; both
					// paths show the same dialog afterwards.
					if (project.canUserLiterallySave()) {
						// the user can program can begin a computation, since we
						// can preempt
						callback = new DialogOwnershipControlCallback(project, "If you want to run computations from this application instance,\nre-open the project to take or preempt control",
								"Cannot Start Computation");		
					} else {
						// The user can never start computations until we choose to "steal"
						callback = new DialogOwnershipControlCallback(project, "You do not have sufficient write permission to run computations\non this project",
								"Cannot Start Computation");
					}
					
					ownership.showDialogWhoseInControl(callback);
					
					// Write access is checked again after the ownership dialog, so the computation
					// starts here only if the project is savable by then.
					if (project.canUserSave()) {
						model.startComputation(null);
					}
			}
		} catch (MultiMessageException expected) {
			final String title = resources.getString("START_COMPUTATION_ERROR_TITLE");
			
			final Collection<String> errors = expected.getMessages();
			final String notice = resources.getString("START_COMPUTATION_MULTIPLE_ERRORS");
			final String warningDescription = resources.getString("COMPUTATION_WARNING_DESCRIPTION");
			
			final MultiMessageDialog messageDialog = new MultiMessageDialog();
			messageDialog.setMaximumSize(new Dimension(450, 500));
			messageDialog.showMessageDialog(
				UIUtilities.getFrame(event), 
				notice,
				warningDescription, 
				errors.toArray(new String[0]),
				title, 
				1
			);
			
		} catch (RuntimeException ex) {
			final String title = resources.getString("START_COMPUTATION_ERROR_TITLE");
			
			// The exception is logged, and the user sees only a generic error, not the exception
			// text.
			log.error("Unexpected RuntimeException" + ex);
			
			JOptionPane.showMessageDialog(UIUtilities.getFrame(event), "Unexpected Error", title,
					JOptionPane.ERROR_MESSAGE);	
		}
	}
}
