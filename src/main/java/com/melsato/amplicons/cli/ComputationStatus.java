/*
 * Answers the "computation status" command by printing whether the open project's computation is
 * running; AbstractProjectHandler supplies the project and calls getArgSpec and execute.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.project.AmpliconProject;

import java.util.Map;

public final class ComputationStatus extends AbstractProjectHandler {
	
	public ComputationStatus(Context context) {
		super(context, "computation status");
	}

	@Override
	protected ArgSpec getArgSpec() {
		// An empty builder, so this command declares no options.
		return new ArgSpecBuilderImpl();
	}

	@Override
	protected HandlerResult execute(Map<String, String> options, 
			AmpliconProject project, Command command) {
		// Only two outcomes are printed, "running" or "stopped", each followed by a newline.
		String status = project.isComputationRunning() ? "running" : "stopped";
		command.getFeedback().notify(status + "\n");
		return new HandlerResultImpl();
	}

}
