/*
 * Handles the 'open' command. It accepts exactly one path and resolves it against the context to
 * an absolute path. It then picks a load callback, and whether to request the write lock, from the
 * -control option or, without that option, from whether the context is interactive. The current
 * project is cleared through the CLI utilities first. Only when that succeeds is the path
 * validated as an existing project, loaded and set on the context.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractHandler;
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
import com.melsato.amplicons.project.DummyLoadCallback;
import com.melsato.amplicons.project.LoadCallback;
import com.melsato.observer.EventHubAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Handler for the 'open' command.<br/>
 * It clears the current Project (if allowed), loads the Project at the given
 * path and makes it the current Project of the Context.
 */
public final class OpenProject extends AbstractHandler {

	private static final String OPT_CONTROL = "-control";

	public OpenProject(Context context) {
		super(context);
	}

	@Override
	protected ArgSpec getArgSpec() {
		ArgSpecBuilder builder = new ArgSpecBuilderImpl();
		// The option value is checked again in execute, which accepts only 'preempt' or 'readOnly'
		// in any letter case and throws a CommandException for anything else.
		builder.addOption(OPT_CONTROL, ArgValidators.PROJECT_CONTROL);
		return builder;
	}

	@Override
	protected HandlerResult execute(Map<String, String> options, Command command) {
		List<String> args = command.getArguments();
		final int numArgs = args.size();
		CliFeedback feedback = command.getFeedback();
		if (numArgs == 1) {

			String path = _cliUtils.resolvePath(_context, args.get(0))
					.getAbsolutePath();

			LoadCallback callback = null;
			boolean wantInteractiveCallback = false;
			boolean shouldGetWriteLock = false;
			if (options.containsKey(OPT_CONTROL)) {
				String lockMode = options.get(OPT_CONTROL);
				// 'preempt' requests the write lock and reports through the command's feedback,
				// while 'readOnly' loads without the write lock using a DummyLoadCallback.
				if (lockMode.equalsIgnoreCase("preempt")) {
					callback = new StealLoadCallback(feedback);
					shouldGetWriteLock = true;

				} else if (lockMode.equalsIgnoreCase("readOnly")) {
					callback = new DummyLoadCallback();
				} else {
					throw new CommandException("Invalid control mode '" + lockMode + "'; use " +
							"'preempt' or 'readOnly'");
				}
			} else
			{if(_context.isInteractive())
				{
					// The interactive callback needs the project object, so it is built after the
					// project exists; without -control the write lock is requested in both
					// branches.
					wantInteractiveCallback = true;

				}else{
					callback = new DefaultLoadCallback();

				}
				shouldGetWriteLock = true;

			}
			try {
				if (_cliUtils.safeClearProject(_context,
						command.getUserInput(), feedback)) {
					ArgValidators.EXISTING_PROJECT.validate("project path", path);
					AmpliconProject project = new AmpliconProject(path,new EventHubAdapter<AmpliconProject>());
					// the interactive callback needs the Project, so it is created here
					if (wantInteractiveCallback)
					{
						callback = new AskLoadCallback(_cliUtils,project,command.getUserInput(),feedback);
					}
						
					project.load(true,shouldGetWriteLock,callback);

					// The project becomes current only when load returns normally; an IOException
					// in this block becomes a CommandException naming the path.
					_context.setProject(project);
					return new HandlerResultImpl();

				}
				// Reached when clearing is declined, so nothing is loaded or set on the context.
				return new HandlerResultImpl();
			} catch (IOException e) {
				throw new CommandException("Error opening project at '" + path
						+ "'", e);
			}

		} else if (numArgs > 1) {
			throw new CommandException(_cliUtils.getExtraNonKeywordsErrorMessage(
					"open", "project path", args));
		} else {
			throw new CommandException(
					"You must supply an argument to the 'open' command which is the path to the project to open");
		}
	}

}
