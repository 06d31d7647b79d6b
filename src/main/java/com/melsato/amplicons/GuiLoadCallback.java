/*
 * Answers project-loading questions with Swing dialogs attached to the application's main frame.
 * warnReadOnly shows a warning and warnLockNotTaken shows nothing. trySteal asks whether to take
 * control of a project that another user appears to hold, building its text from the project's
 * write-ownership record.
 */
package com.melsato.amplicons;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.LoadCallback;
import com.melsato.amplicons.project.ProjectWriteOwnership;
import com.melsato.analysis.AllGlobal;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public final class GuiLoadCallback implements LoadCallback {
    private final AmpliconProject _project;

    public GuiLoadCallback(AmpliconProject project) {
        _project = project;
    }

    @Override
    public void warnReadOnly() {
        JOptionPane.showMessageDialog(
                AllGlobal.mainFrame,
                "You will not be able to save changes to this project",
                "Project Read Only",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Empty body: a lock not being taken produces no dialog from this callback.
     */
    public void warnLockNotTaken() {
    }

    @Override
    public boolean trySteal(int tryNum) {
        ProjectWriteOwnership ownership = _project.getProjectWriteOwnership();
        final StringBuilder question = new StringBuilder();
        if (tryNum > 1) {
            question.append(
                    "Unsuccessful attempt to preempt control.  Try Again?\n\n");
        }
        // The header names the project and its owner, and shows getLastUsed as epoch milliseconds
        // in the default locale's date-time style.
        question
                .append("The '")
                .append(_project.getAmpliconProjectDescription().getName())
                .append("' project appears to be in use by ")
                .append(ownership.getUser())
                .append('\n')
                .append("with activity as recent as ")
                .append(DateFormat.getDateTimeInstance().format(new Date(ownership.getLastUsed())))
                .append("\n\n");

        question.append("Only one instance of the application is allowed to save changes\n");
        question.append("to, and start computations on, a specific project at any one time.");
        question.append("\n\n");
        question.append("Do you want to preempt control of the project?");
        question.append("\n\n");
        question.append("If you answer No, you will have read-only access to the\n");
        question.append("project, allowing you to view and export existing results.");
        question.append("\n\n");
        question.append("If you answer Yes, you will have full control of the project. The\n");
        question.append("current controlling instance will immediately be given read-only\n");
        question.append("access. It will not be able to save any outstanding changes.\n");
        question.append("Any currently running computations will continue to completion,\n");
        question.append("unless explicitly stopped");

        String title = "Preempt Project Control?";

        // The modal dialog blocks until the user answers.
        int n = JOptionPane.showConfirmDialog(
                AllGlobal.mainFrame,
                question.toString(),
                title,
                JOptionPane.YES_NO_OPTION
        );
        return n == JOptionPane.YES_OPTION;
    }
}
