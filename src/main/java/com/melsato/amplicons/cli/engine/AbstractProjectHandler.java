/*
 * Inserts a project lookup between option parsing and the subclass's work. After AbstractHandler
 * strips the options, the current project is fetched from the context through CliUtils and passed
 * to the three-argument execute.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;

import java.util.Map;

public abstract class AbstractProjectHandler extends AbstractHandler {

  protected final String _commandName;

  protected AbstractProjectHandler(final Context context, final String commandName) {
    super(context);
    _commandName = commandName;
  }

  protected abstract HandlerResult execute(final Map<String, String> options,
                                           final AmpliconProject project,
                                           final Command command);

  @Override
  protected final HandlerResult execute(final Map<String, String> options, final Command command) {
    // Fetched on every call rather than held in the handler.
    final AmpliconProject project = _cliUtils.getProject(_context);
    return execute(options, project, command);
  }
}
