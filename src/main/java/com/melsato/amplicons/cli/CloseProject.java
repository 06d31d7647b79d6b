/*
 * Handles "close". It accepts no options and no arguments, and clears the project from the context
 * through CliUtils, passing the command's user input and feedback.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.project.AmpliconProject;

import java.util.List;
import java.util.Map;

/**
 * Handler for closing a project.
 */
public final class CloseProject extends AbstractProjectHandler {

    public CloseProject(final Context context) {
        super(context, "close");
    }

    @Override
    protected ArgSpec getArgSpec() {
        // An empty spec, so no options are accepted.
        return new ArgSpecBuilderImpl();
    }

    @Override
    protected HandlerResult execute(final Map<String, String> options,
                                    final AmpliconProject project,
                                    final Command command) {
        List<String> args = command.getArguments();
        int numArgs = args.size();
        // Extra arguments are rejected instead of ignored. For example, "close foo" fails with a
        // message naming the command.
        if (numArgs == 0) {
            // Passing user input and feedback lets the clearing step interact with the user or
            // report through the command's feedback.
            _cliUtils.safeClearProject(_context, command.getUserInput(),
                                       command.getFeedback());
            return new HandlerResultImpl();
        } else {
            throw new CommandException("The '" + _commandName 
                        + "' command takes no arguments");
        }
    }

}
