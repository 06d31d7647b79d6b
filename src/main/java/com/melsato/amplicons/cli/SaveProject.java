/*
 * Handles the save command: it accepts only the optional -withParameters flag and no positional
 * arguments, then saves the current project through a CLI save callback that reports to the
 * command's feedback. The flag decides whether computation parameters are written and defaults to
 * false.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgPredicates;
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
import com.melsato.amplicons.cli.engine.HasArgSpec;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.SaveCallback;

import java.util.List;
import java.util.Map;

public final class SaveProject  extends AbstractProjectHandler
		implements HasArgSpec {
	public SaveProject(Context context) {
		super(context, "save");
	}
	
	private static final String OPT_WITHPARAMETERS = "-withParameters";
	private static final boolean DEFAULT_WITHPARAMETERS = false;
	
	@Override
	public ArgSpec getArgSpec() {
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();
		// The spec built here holds this single option, which is checked with the WITHPARAMETERS
		// predicate and accepts any value.
		spec.addOption(OPT_WITHPARAMETERS, ArgPredicates.WITHPARAMETERS_OPTION_P, ArgValidators.ANY);
		return spec;
	}

	@Override
	protected HandlerResult execute(Map<String, String> options,
			AmpliconProject project, Command command) {
		List<String> args = command.getArguments();
		int numArgs = args.size();
		CliFeedback feedback = command.getFeedback();
		// Any positional argument, as in "save extra", fails with "The 'save' command takes no
		// arguments" before anything is written.
		if (0 == numArgs) {
			SaveCallback callback = new CliSaveCallback(project, feedback);
			// When the flag is absent the default false applies, so computation parameters are
			// left out of the save.
			boolean saveComputationParameters = _cliUtils.getBooleanOption(options, OPT_WITHPARAMETERS, DEFAULT_WITHPARAMETERS);
			project.userSave(callback, saveComputationParameters);
			return new HandlerResultImpl();
		} 
		else {
			throw new CommandException("The '" + _commandName + "' command takes no arguments");	
		}
	}
}
