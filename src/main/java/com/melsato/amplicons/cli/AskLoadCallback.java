/*
 * LoadCallback that reports project loading events on the console. A read-only load produces a
 * warning, and the lock-not-taken event is ignored. For a lock conflict, it prints the project
 * name, directory, current owner and last activity time, then reads a yes/no answer from the given
 * Reader.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.ResponseSpec;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.LoadCallback;
import com.melsato.amplicons.project.ProjectWriteOwnership;

import java.io.Reader;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;

public final class AskLoadCallback implements LoadCallback {

  private final CliUtils _cliUtils;
  private final AmpliconProject _project;
  private final Reader _input;
  private final CliFeedback _feedback;

  public AskLoadCallback(CliUtils cliUtils,
                         AmpliconProject project,
                         Reader input,
                         CliFeedback feedback) {
    _cliUtils = cliUtils;
    _project = project;
    _input = input;
    _feedback = feedback;
  }

  public void warnReadOnly() {
    _feedback.warn("You will not be able to save changes to this project");
  }

  public void warnLockNotTaken() {

  }

  // Query user if they want to retake the project lock.
  // If the answer is "Yes" then return "true".
  // If the answer is "No" then return "false" and proceed with Read-Only status.
  // If there are multiple attempts to take the lock, then tryNum is incremented.
  // If tryNum is greater than one, then it indicates that previous attempts to
  // take the lock were unsuccessful.
  public boolean trySteal(int tryNum) {
    // The owner and last-use time shown in the prompt both come from this ownership record.
    ProjectWriteOwnership ownership = _project.getProjectWriteOwnership();

    StringBuilder question = new StringBuilder();
    if (tryNum > 1) {
      question.append("Unsuccessful attempt to preempt control.  Try Again?\n\n");
    }
    question.append("The '");
    question.append(_project.getAmpliconProjectDescription().getName());
    question.append("' project located at:\n");
    question.append("  ");
    question.append(_project.getProjectDirPath());
    question.append("\n");
    question.append("appears to be in use by ");
    question.append(ownership.getUser());
    question.append(" with activity as recent as:\n");
    question.append("  ");
    // getLastUsed is passed to new Date, so it is taken as milliseconds since the epoch. It is
    // formatted with the default locale's date-time style.
    question.append(DateFormat.getDateTimeInstance().format(new Date(ownership.getLastUsed())));
    question.append("\n\n");

    String restQuestion = "Only one instance of the application is allowed to save changes\n" +
                       "to, and start computations on, a specific project at any one time.\n\n" +
                       "Do you want to preempt control of the project?\n\n" +
                       "If you answer No, you will have read-only access to the\n" +
                       "project, allowing you to view and export existing results.\n\n" +
                       "If you answer Yes, you will have full control of the project. The\n" +
                       "current controlling instance will immediately be given read-only\n" +
                       "access. It will not be able to save any outstanding changes.\n" +
                       "Any currently running computations will continue to completion,\n" +
                       "unless explicitly stopped\n\n" +
                       "Preempt control? ";

    question.append(restQuestion);
    // The full question is sent through feedback before any answer is read, so the user sees it
    // first.
    _feedback.notify(question.toString());

    Collection<ResponseSpec<Boolean>> specs = _cliUtils.getYesNoResponseSpecs();
    // getValidResponse takes its answer from _input and writes through the feedback's out writer.
    // The result is returned as the Boolean that the yes/no specs map the answer to.
    return _cliUtils.getValidResponse(specs, _input, _feedback.getOutWriter());
  }
}
