/*
 * Reports the results of saving a project to the user through Swing dialogs on the main frame.
 * Each warning opens an error dialog whose text starts with the project name, which is fixed when
 * the object is built. The three ownership notifications are passed unchanged to a dialog-based
 * ownership callback that is given a re-open hint and an error title.
 */
package com.melsato.amplicons;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.OwnershipControlCallback;
import com.melsato.amplicons.project.SaveCallback;
import com.melsato.amplicons.view.DialogOwnershipControlCallback;
import com.melsato.analysis.AllGlobal;

import javax.swing.JOptionPane;

public final class GuiSaveCallback implements SaveCallback {
    private final OwnershipControlCallback _ownershipCallback;
    private final String _projectName;

    public GuiSaveCallback(AmpliconProject project) {
        // The delegate receives a hint text and a title, and every ownership notification goes
        // through it.
        _ownershipCallback = new DialogOwnershipControlCallback(
                project,
                "If you want to save updates from this application instance,\n" +
                        "re-open the project to take or preempt control",
                "Error Saving Project");
        // Needs a non-null project that has a description; a null name falls back to "The
        // Project", so a message reads for example "The Project was not saved:".
        String projectName = project.getAmpliconProjectDescription().getName();
        if (projectName == null) {
            _projectName = "The Project";
        } else {
            _projectName = projectName;
        }
    }

    @Override
    public void warnUserCannotSave() {
        JOptionPane.showMessageDialog(
                AllGlobal.mainFrame,
                _projectName + " was not saved:\n" +
                        "You do not have the proper write permission",
                "Error Saving Project",
                JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void warnInvalidSetup() {
        JOptionPane.showMessageDialog(
                AllGlobal.mainFrame,
                _projectName + " was not saved:\n" +
                        "There is an error in the loaded project setup and\n" +
                        "saving might corrupt any previous valid copy of the " + "project",
                "Error Saving Project",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Unlike warnNotSaved, this message blames the definition file being in use rather than
     * permissions or disk space.
     */
    @Override
    public void warnInUse() {
        JOptionPane.showMessageDialog(
                AllGlobal.mainFrame,
                _projectName + " was not successfully saved:\n" +
                        "The project's definition file is currently in use",
                "Error Saving Project",
                JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void warnNotSaved() {
        JOptionPane.showMessageDialog(
                AllGlobal.mainFrame,
                _projectName + " was not successfully saved:\n" +
                        "Check that you have the proper permissions and that " +
                        "the disk is not full",
                "Error Saving Project",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The three notify methods add nothing of their own and rely entirely on the delegate.
     */
    @Override
    public void notifyHasOwnership() {
        _ownershipCallback.notifyHasOwnership();
    }

    @Override
    public void notifyOtherLostOwnership() {
        _ownershipCallback.notifyOtherLostOwnership();
    }

    @Override
    public void notifyDoesNotHaveOwnership() {
        _ownershipCallback.notifyDoesNotHaveOwnership();
    }
}
