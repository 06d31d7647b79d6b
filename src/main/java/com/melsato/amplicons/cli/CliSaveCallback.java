package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.OwnershipControlCallback;
import com.melsato.amplicons.project.SaveCallback;

/**
 * CLI implementation of a callback for warnings to the
 * user regarding the success of project saves.
 */
public final class CliSaveCallback implements SaveCallback {

    private final OwnershipControlCallback _ownershipCallback;
    private final String _projectName;

    private final CliFeedback _feedback;

    public CliSaveCallback(final AmpliconProject project,
                           final CliFeedback feedback) {
        // Ownership notices are delegated to a CLI ownership callback whose custom message tells
        // the user how to regain control.
        _ownershipCallback
                = new CliOwnershipControlCallback(project,
                "If you want to save updates from this application instance,\n"
                 + "re-open the project to take or preempt control",
                                                  feedback);
        _feedback = feedback;
        String projectName
                = project.getAmpliconProjectDescription().getName();
        // A project without a name is called "The Project", so every warning still has a subject.
        if (projectName == null) {
            _projectName = "The Project";
        } else {
            _projectName = projectName;
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void warnUserCannotSave() {
        // All save warnings begin with the project name and go through feedback as warnings, so
        // the command itself does not fail.
        _feedback.warn(_projectName + " was not saved:\n"
                + "You do not have the proper write permission");
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void warnInvalidSetup() {
        _feedback.warn(_projectName + " was not saved:\n"
                + "There is an error in the loaded project setup and\n"
                + "saving might corrupt any previous valid copy of the "
                + "project");
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void warnInUse() {
        _feedback.warn(_projectName + " was not successfully saved:\n"
                + "The project's definition file is currently in use");
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void warnNotSaved() {
        _feedback.warn(_projectName + " was not successfully saved:\n"
                       + "Check that you have the proper permissions and that "
                       + "the disk is not full");
    }

    /**
     * Notifies the callback that it now has ownership of the
     * project. This is for informational purposes.
     */
    @Override
    public void notifyHasOwnership() {
        _ownershipCallback.notifyHasOwnership();
    }

    /**
     * Notifies the callback that the project management was
     * preempted by another program instance.
     */
    @Override
    public void notifyOtherLostOwnership() {
        _ownershipCallback.notifyOtherLostOwnership();
    }

    /**
     * Notifies the callback that it does not have ownership of
     * the project. This occurs if the project is in use by another
     * program instance and this instance did not preempt the other instance.
     */
    @Override
    public void notifyDoesNotHaveOwnership() {
        _ownershipCallback.notifyDoesNotHaveOwnership();
    }

}
