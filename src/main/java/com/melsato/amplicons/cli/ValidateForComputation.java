/*
 * Implements "utility validateForComputation": it asks ProjectUtilsImpl for the project's
 * computation warnings and prints each one as a warning unless -silent is true. Any warning then
 * fails the command with a CommandException. An empty list yields a plain HandlerResultImpl.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.ProjectUtils;
import com.melsato.amplicons.ProjectUtilsImpl;
import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.project.AmpliconProject;

import java.util.Collection;
import java.util.Map;

public final class ValidateForComputation extends AbstractProjectHandler {

	/**
	 * When this boolean option is true the warnings are not printed, but they still decide whether
	 * the command succeeds.
	 */
	private final String OPT_SILENT = "-silent";
	
	public ValidateForComputation(Context context) {
		super(context, "utility validateForComputation");
	}
	
	@Override
	protected ArgSpec getArgSpec() {
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();
		spec.addOption(OPT_SILENT, ArgValidators.BOOLEAN);
		return spec;
	}

	@Override
	protected HandlerResult execute(Map<String, String> options, AmpliconProject project, Command command) {

		CliFeedback feedback = command.getFeedback();
		
		ProjectUtils projectUtils = new ProjectUtilsImpl();
		
		Collection<String> warnings = projectUtils.getComputationWarnings(project);
		
		// Defaults to false, so warnings are shown unless the option is given as true.
		boolean silent = _cliUtils.getBooleanOption(options, OPT_SILENT, false);

		if (!silent) {
			for (String warning : warnings) {
				feedback.warn(warning);
			}
		}

		// Silence only hides the messages: with -silent true an invalid project still throws, just
		// without the list of reasons.
		if (warnings.isEmpty()) {		
			return new HandlerResultImpl();
		} else {
			throw new CommandException("Project is not valid for computation; fix this project before running a computation");
		}

	}

}
