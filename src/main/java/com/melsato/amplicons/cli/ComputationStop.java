/*
 * Handles "computation stop" by creating the project's computation kill file, but only after
 * checking that this session holds control of the project. The handler returns as soon as the file
 * exists and does not wait for the computation to end.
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

import java.io.IOException;
import java.util.Map;

public final class ComputationStop extends AbstractProjectHandler {

	public ComputationStop(Context context) {
		super(context, "computation stop");
	}

	@Override
	protected ArgSpec getArgSpec() {
		return new ArgSpecBuilderImpl();
	}

	@Override
	protected HandlerResult execute(Map<String, String> options, AmpliconProject project, Command command) {
		try {
			// Without control the request is refused, and canUserLiterallySave picks the message:
			// control held elsewhere, or a project that cannot be saved at all.
			if (!project.hasControl()) {
				if (project.canUserLiterallySave()) {
					throw new CommandException("Cannot stop computation: not in control of project");
				} else {
					throw new CommandException("Cannot stop computation: project is read only");
				}
			}
			// createNewFile returns false if the kill file already exists; that result is ignored,
			// so repeating the command is not an error.
			project.getComputationKillFile().createNewFile();
		} catch (IOException ioEx) {
			throw new CommandException("Encountered I/O problem generating kill file to stop computation: "
					+ ioEx.getMessage(), ioEx);
		}
		return new HandlerResultImpl();
	}

}
