/*
 * Handles "computation start". It checks, in order, that the project is unmodified, that no
 * computation is running and that this instance holds control, and only then starts the
 * computation. Each failed check raises a CommandException with its own message.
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

import java.util.Map;

/**
 * Starts the project computation.
 */
public class ComputationStart extends AbstractProjectHandler {

    public ComputationStart(final Context context) {
        super(context, "computation start");
    }

    @Override
    protected ArgSpec getArgSpec() {
        return new ArgSpecBuilderImpl();
    }

    @Override
    protected HandlerResult execute(final Map<String, String> options,
                                    final AmpliconProject project,
                                    final Command command) {
        // Unsaved changes block the start, and the message suggests saving first.
        if (project.isModified()) {
            throw new CommandException("The project must be unmodified"
                    + " in order to start a computation; try saving first");
        }
        if (project.isComputationRunning()) {
            throw new CommandException("A computation on the project"
                    +" already appears to be running");
        }
        if (project.hasControl()) {
            try {
                // Runs with a null first argument and false as the flag.
                UpdateComputations.startComputation(null, project, false);
                return new HandlerResultImpl();
            } catch (Throwable t) {
                throw new CommandException("The computation terminated"
                        + " prematurely");
            }
        } else {
            // Without control, the message depends on whether the user could save: if so, the
            // problem is control; otherwise the project is read only.
            if (project.canUserLiterallySave()) {
                throw new CommandException("Cannot start computation: not"
                        + " in control of project");
            } else {
                throw new CommandException("Cannot start computation:"
                        + " project is read only");
            }
        }
    }

}
