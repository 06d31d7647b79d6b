/*
 * Command-line entry point that parses options, prepares one shared Context and feeds one or more
 * command sources to a CliRunner. main first answers a version request, then safeMain installs
 * error handlers, builds the writers, callback and context, validates configuration and parses
 * argv. run either prints about/help text or sets the interactive, continue-on-errors, verbose and
 * project state on the context, then runs each reader in order. A CommandException is printed as
 * an ERROR line and yields return code -1, and the project-modified warning is issued in a finally
 * block before the process exits with the code.
 */
package com.melsato.amplicons.cli;

import com.melsato.BaseException;
import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.amplicons.DefaultUncaughtExceptionHandlerCLI;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliConstants;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ContextImpl;
import com.melsato.amplicons.cli.engine.DefaultCliFeedback;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.LoadCallback;
import com.melsato.analysis.gui.util.MemCleaner;
import com.melsato.config.AboutInfo;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.about.EnvironmentModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Cli {
	static final Resources RESOURCES = ResourceFactory.get(Cli.class);
	private static final Log LOG = LogFactory.getLog(Cli.class);

	private static final String OPT_ON_ERRORS = "-onErrors";
	private static final String OPT_INTERACTIVE = "-interactive";
	private static final String OPT_HELP = "-help";
	private static final String OPT_ABOUT = "-about";
	private static final String OPT_VERBOSE = "-verbose";
	private static final String OPT_COMMAND = "-command";
	private static final String OPT_PROJECT = "-project";

	/**
	 * Builds the spec handed to parseOptions; value options carry a validator so later code can
	 * rely on already-checked values, while flag options are only tested by presence in the
	 * options map.
	 */
	private static ArgSpec getArgSpec() {
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();

		spec.addOption(OPT_COMMAND, "-c", "ommand", ArgValidators.ANY_NONEMPTY);
		spec.addOption(OPT_PROJECT, "-p", "roject", ArgValidators.EXISTING_PROJECT);
		spec.addOption(OPT_ON_ERRORS, ArgValidators.ON_ERROR);
		spec.addFlagOption(OPT_INTERACTIVE, "-i", "nteractive");
		spec.addFlagOption(OPT_VERBOSE, "-v", "erbose");
		spec.addFlagOption(OPT_HELP, "-h", "elp");
		spec.addFlagOption(OPT_ABOUT, "-a", "bout");

		return spec;
	}

	/**
	 * Returns true only for "continue" in any case, and an absent option means stop; any other
	 * value throws a plain RuntimeException, which main logs as an unexpected fatal error.
	 */
	private static boolean getContinueOnErrors(Map<String, String> options, Context context) {

		if (options.containsKey(OPT_ON_ERRORS)) {
			String s = options.get(OPT_ON_ERRORS);
			if (s.equalsIgnoreCase("continue")) {
				return true;
			}
			else if (s.equalsIgnoreCase("stop")) {
				return false;
			}
			else {
				// this shouldn't happen, since this should've been validated
				throw new RuntimeException("Value for " + OPT_ON_ERRORS
						+ " wasn't properly validated ="
						+ s);
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Loads the project with a fresh event hub and stores it on the context; an IOException
	 * becomes a CommandException naming the path, so safeMain reports it and exits with -1.
	 */
	private static void handleProjectOption(Map<String, String> options, Context context) {
		String path = options.get(OPT_PROJECT);
		AmpliconProject project = new AmpliconProject(path, new EventHubAdapter<AmpliconProject>());
		try {
			LoadCallback callback = new DefaultLoadCallback();
			project.userLoad(callback);
			context.setProject(project);
		} catch (IOException e) {
			throw new CommandException("Error opening project at '" + path + "'", e);
		}
	}

	/**
	 * Wraps the -command text as a single reader source whose name is the option string itself.
	 */
	private static ReaderFactory getOptCommandReaderFactory(final String s) {
		ReaderFactory factory = new ReaderFactory() {

			@Override
			public Pair<String, Reader> getReader() {
				return new PairImpl<String, Reader>(OPT_COMMAND, new BufferedReader(new StringReader(s)));
			}
		};
		return factory;
	}

	static String getAboutString() {
		StringBuilder sb = new StringBuilder();
		sb.append(RESOURCES.getString("APP_TITLE")).append(", ").append(AboutInfo.getProductVersion()).append('\n');
		sb.append(RESOURCES.getString("APP_CLI")).append('\n');
		sb.append(AboutInfo.getCopyright()).append('\n');
		return sb.toString();
	}
	
	/**
	 * Every getReader call returns the same stdin reader, so listing "-" twice reads on from where
	 * the previous source stopped.
	 */
	private static ReaderFactory getInReaderFactory(final Reader userInput) {
		ReaderFactory factory = new ReaderFactory() {

			@Override
			public Pair<String, Reader> getReader() {
				return new PairImpl<String, Reader>("stdin", userInput);
			}
		};
		return factory;
	}

	/**
	 * Chooses the sources: -command alone, and it rejects file arguments; else stdin when there
	 * are no arguments; else one source per argument in order, with "-" meaning stdin. E.g.
	 * [a.txt, -, b.txt] gives file, stdin, file.
	 */
	private static Collection<ReaderFactory> getCommandReaders(
			CliUtils cliUtils,
			Reader userInput,
			Map<String, String> options,
			List<String> args) {

		int numArgs = args.size();

		Collection<ReaderFactory> c = new LinkedList<ReaderFactory>();
		if (options.containsKey(OPT_COMMAND)) {
			// no args
			if (numArgs > 0) {
				throw new CommandException("The '" + OPT_COMMAND
						+ "' option cannot be used with any file arguments");
			}
			String command = options.get(OPT_COMMAND);
			c.add(getOptCommandReaderFactory(command));
			return c;
		}
		else if (numArgs == 0) {
			c.add(getInReaderFactory(userInput));
			return c;
		}

		for (String arg : args) {
			if (arg.equals("-")) {
				c.add(getInReaderFactory(userInput));
			}
			else {
				c.add(cliUtils.getFileReaderFactory(arg));
			}
		}
		return c;
	}


	private static int run(
			CliUtils cliUtils,
			CliMainRunnerCallback callback,
			Context context,
			Reader userInput,
			Map<String, String> options,
			List<String> args) {
		// Stays 0 when only about or help text is printed.
		int returnCode = 0;
		if (!options.containsKey(OPT_HELP)
				&& !options.containsKey(OPT_ABOUT))
		{
			// Interactive only without -command, and then only with no file arguments or an
			// explicit -interactive; e.g. args [x.txt] with no flags runs non-interactively.
			context.setInteractive(
					!options.containsKey(OPT_COMMAND)
					&& (args.size() == 0
							|| options.containsKey(OPT_INTERACTIVE)));
			context.setContinueOnErrors(getContinueOnErrors(options, context));
			context.setVerbose(options.containsKey(OPT_VERBOSE));
			if (options.containsKey(OPT_PROJECT)) {
				handleProjectOption(options, context);
			}
			Collection<ReaderFactory> readerFactories = getCommandReaders(cliUtils, userInput, options, args);

			for (ReaderFactory readerFactory : readerFactories) {
				Pair<String, Reader> pair = readerFactory.getReader();
				// A new config and runner are made per source, but the context is shared, so the
				// project and settings carry over between sources.
				CliConfig config = new CliConfigImpl(CommandSet.ALL);
				CliRunner cliRunner = new CliRunnerImpl();
				cliRunner.run(callback, config, context, userInput, pair.getFirst(), pair.getSecond());
				// -1 from the callback stops the remaining sources; otherwise the loop goes on and
				// the last source's code is returned.
				returnCode = callback.getReturnCode();
				if (returnCode == -1) {
					break;
				}
			}
		}
		else {
			// need to output single about / help text
			boolean didAbout = false;
			if (options.containsKey(OPT_ABOUT)) {
				System.out.print(getAboutString());
				didAbout = true;
			}
			if (options.containsKey(OPT_HELP)) {
				// A blank line separates the about text from the help when both were asked for.
				if (didAbout) {
					System.out.println();
				}
				System.out.print(Help.getCommandLineHelp());
			}
			System.out.flush();
		}
		return returnCode;
	}

	private static void safeMain(String[] argv) {
		int returnCode = 0;
		// Routes AWT event-thread and uncaught thread exceptions to the CLI handlers before any
		// other work starts.
		System.setProperty(
				"sun.awt.exception.handler",
				"com.melsato.amplicons.AWTExceptionHandlerCLI");

		Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandlerCLI());
		MemCleaner.setDisableCleanup(true);
		// Auto-flushing writers shared by the callback and the feedback object.
		PrintWriter outWriter = new PrintWriter(System.out, true);
		PrintWriter errWriter = new PrintWriter(System.err, true);

		CliUtils cliUtils = new CliUtilsImpl();
		CliMainRunnerCallback callback = new CliMainRunnerCallback(cliUtils, outWriter, errWriter);
		CliFeedback feedback = new DefaultCliFeedback(
				cliUtils,
				outWriter,
				errWriter,
				callback,
				new InputDescriptionImpl());
		// The third argument, CliConstants.DEFAULT_MAX_STACK_DEPTH, is the maximum stack depth (see ContextImpl).
		Context context = new ContextImpl(
				cliUtils.getSysLibDirProperty(),
				cliUtils.getUserDir(),
				CliConstants.DEFAULT_MAX_STACK_DEPTH);


		try {
			try {
				// Configuration problems become CommandException so they get the same ERROR output
				// and -1 code as option parsing errors.
				TransientConfig.validate();
			} catch (BaseException be) {
				throw new CommandException(be.getMessage());
			}

			Pair<Map<String, String>, List<String>> optionsResult = cliUtils.parseOptions(
					getArgSpec(),
					Arrays.asList(argv));

			Map<String, String> options = optionsResult.getFirst();
			List<String> args = optionsResult.getSecond();
			// The only reader over System.in; it is passed down so the runner and every stdin
			// source share one stream.
			Reader userInput = new BufferedReader(new InputStreamReader(System.in));
			returnCode = run(cliUtils, callback, context, userInput, options, args);

		}
		catch (CommandException e) {
			System.err.println("ERROR: " + e.getMessage());
			if (e.getFormattedMessage() != null) {
				System.err.print(e.getFormattedMessage()); // assumes with newline
			}
			LOG.debug(e, e);
			returnCode = -1;
		} finally {
			// Runs whether the commands succeeded or not, so a project loaded onto this context
			// can warn about unsaved changes before exit.
			cliUtils.clearProjectWarnModified(context, feedback);
		}

		System.exit(returnCode);
	}

	public static void main(String[] argv) {
		// A version request is answered and exits with 0 before any setup happens.
		if (EnvironmentModel.checkForVersionRequest(argv, RESOURCES.getString("APP_TITLE"))) {
			System.exit(0);
		}
		try {
			safeMain(argv);
		} catch (RuntimeException e) {
			LOG.error(e, e);
			System.err.println("ERROR: An unexpected fatal error has occurred; please contact support");
		}
	}

}
