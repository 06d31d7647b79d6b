/*
 * Builds the user-facing message for each of the three project ownership notifications and hands
 * it to the subclass's show method. Each message is assembled in a StringBuilder. The owner name
 * and last-activity time come from the project's write-ownership record. Every message is passed
 * through finishAndShow, which adds the custom text given at construction after a blank line.
 */
package com.melsato.amplicons;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.OwnershipControlCallback;
import com.melsato.amplicons.project.ProjectWriteOwnership;

import java.text.DateFormat;
import java.util.Date;

public abstract class AbstractOwnershipControlCallback implements OwnershipControlCallback {
  private final AmpliconProject _project;
  private final String _customMessage;

  protected AbstractOwnershipControlCallback(
      AmpliconProject parAmpliconProject, String parCustomMessage) {
    _project = parAmpliconProject;
    _customMessage = parCustomMessage;
  }

  /**
   * String concatenation means a null custom message is appended as the literal text "null".
   */
  private void finishAndShow(StringBuilder parStringBuilder) {
    parStringBuilder.append("\n\n" + _customMessage);
    show(parStringBuilder.toString());
  }

  /**
   * Report an important message
   */
  protected abstract void show(String parMessage);

  @Override
  public void notifyHasOwnership() {
    StringBuilder sb = new StringBuilder();
    sb.append("This instance of the application has control of the project");

    finishAndShow(sb);
  }

  @Override
  public void notifyOtherLostOwnership() {
    ProjectWriteOwnership pWritOwn = _project.getProjectWriteOwnership();

    StringBuilder sb = new StringBuilder();
    // The paragraph about the previous user appears only when that user is known. The closing
    // sentence about no instance having control is always added.
    if (pWritOwn.isUserKnown()) {
      sb.append("The '");
      sb.append(_project.getAmpliconProjectDescription().getName());
      sb.append("' project was previously in use by ");
      sb.append(pWritOwn.getUser());
      sb.append('\n');
      sb.append("with activity as recent as ");
      // getLastUsed is treated as epoch milliseconds and formatted in the default locale's
      // date-time style.
      sb.append(DateFormat.getDateTimeInstance().format(new Date(pWritOwn.getLastUsed())));
      sb.append("\nusing a different instance of this application.");
      sb.append("\n\n");
    }

    sb.append("Currently no instance of the application has ");
    sb.append("control of the project");

    finishAndShow(sb);
  }

  @Override
  public void notifyDoesNotHaveOwnership() {
    // Unlike notifyOtherLostOwnership, this method does not check whether the user is known, so
    // the user is appended exactly as returned.
    ProjectWriteOwnership pWritOwn = _project.getProjectWriteOwnership();

    StringBuilder sb = new StringBuilder();
    sb.append("The '");
    sb.append(_project.getAmpliconProjectDescription().getName());
    sb.append("' project appears to be in use by ");
    sb.append(pWritOwn.getUser());
    sb.append('\n');
    sb.append("with activity as recent as ");
    sb.append(DateFormat.getDateTimeInstance().format(new Date(pWritOwn.getLastUsed())));
    sb.append("\nusing a different instance of this application.");

    finishAndShow(sb);
  }
}
