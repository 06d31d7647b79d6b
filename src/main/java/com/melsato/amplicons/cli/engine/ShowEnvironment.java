/*
 * Prints the CLI session's settings as name=value lines through the command's feedback. It reads
 * the directories, verbosity, error policy and overwrite policy from the shared context. The open
 * project is shown by its name and absolute directory, with placeholders when no project is open
 * or it has no name. It declares an empty argument spec.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;

import java.util.Map;

public class ShowEnvironment extends AbstractHandler {

  /**
   * Maps the context's continue-on-errors flag to the word printed for onErrors: true gives
   * continue and false gives stop.
   */
  static private String getContinueOnErrorsString(final boolean continueOnErrors) {
    return continueOnErrors ? "continue" : "stop";
  }

  public ShowEnvironment(final Context context) {
    super(context);
  }

  @Override
  protected final HandlerResult execute(final Map<String, String> options, final Command command) {
    final AmpliconProject project = _context.getProject();
    final String projectString;
    if (project == null) {
      projectString = "<no project open>";
    } else {
      final AmpliconProjectDescription apd = project.getAmpliconProjectDescription();
      if (apd == null) {
        // With assertions enabled this case fails at once; with them off, the project shows as <no
        // name> instead.
        assert false : "The amplicon project description should never be null";
        projectString = "<no name>";
      } else {
        final String apdName = apd.getName();
        final String name = apdName == null ? "<no name>" : apdName;
        // For example, a project named demo prints as demo followed by its absolute project
        // directory in parentheses.
        projectString = name + " (" + project.getProjectDir().getAbsolutePath() + ")";
      }
    }
    final String[][] env = {
        {"libDir", _context.getSysLibDir().getAbsolutePath()},
        {"currDir", _context.getWorkingDir().getAbsolutePath()},
        {"homeDir", System.getProperty("user.home")},
        {"verbose", _cliUtils.getBooleanOptionValue(_context.getVerbose())},
        {"onErrors", getContinueOnErrorsString(_context.getContinueOnErrors())},
        {
            CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY.getEnvironmentVarName(),
            _context.getOutputFileOverwritePolicy().toString()
        },
        {"project", projectString}
    };
    final CliFeedback feedback = command.getFeedback();
    // Each pair prints as one line, such as onErrors=stop, in the order listed above.
    for (final String[] e : env) {
      feedback.notify(e[0] + "=" + e[1] + "\n");
    }

    return new HandlerResultImpl();
  }

  @Override
  protected final ArgSpec getArgSpec() {
    return new ArgSpecBuilderImpl();
  }

}
