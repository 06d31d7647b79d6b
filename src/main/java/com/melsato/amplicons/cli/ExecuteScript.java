/*
 * Handles the command that runs a script file. It takes exactly one argument, the script path
 * resolved against the current context, and optional -onMissingScript and -withCurrDir options.
 * The script is opened through a reader factory, and a context is pushed with the working
 * directory. The reader is run by a fresh CliRunnerImpl with an ExecuteScriptRunnerCallback. The
 * messages the runner returns become the handler result. A missing script under ignore or warn
 * gives an empty result instead of a run, and nesting stops at the context's maximum stack depth.
 */
package com.melsato.amplicons.cli;

import com.melsato.FileUtilsImpl;
import com.melsato.None;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Pair;
import com.melsato.Some;
import com.melsato.SomeImpl;
import com.melsato.amplicons.cli.engine.AbstractHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.cli.engine.InputDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ExecuteScript extends AbstractHandler {
    private static final String OPT_ON_MISSING_SCRIPT = "-onMissingScript";
    private static final String OPT_WITH_CURR_DIR = "-withCurrDir";
    
    private final CliConfig _config;
    private final CliMessageHandlerFactory _handlerFactory;
    
    /**
     * With -withCurrDir the given path is resolved against the current context; otherwise the
     * script's own parent directory is used.
     */
    private File getWorkingDir(final Map<String, String> options, final File scriptFile) {
        if (options.containsKey(OPT_WITH_CURR_DIR)) {
            return _cliUtils.resolvePath(_context, options.get(OPT_WITH_CURR_DIR));
        } else {
            return scriptFile.getParentFile();
        }
    }
    
    /**
     * Without the option, a missing script is an error.
     */
    private ErrorBehavior getErrorBehavior(final Map<String, String> options) {
        if (options.containsKey(OPT_ON_MISSING_SCRIPT)) {
            return _cliUtils.getErrorBehaviorOption(options.get(OPT_ON_MISSING_SCRIPT));
        } else {
            return ErrorBehavior.ERROR;
        }
    }
    
    /**
     * Only a CommandException caused by FileNotFoundException is subject to errorBehavior; any
     * other failure is rethrown unchanged, so unreadable but existing files always fail.
     */
    private Optional<Pair<String, Reader>> getReader(final CliUtils cliUtils, final CliFeedback feedback, final ErrorBehavior errorBehavior, final File scriptFile) {
        try {
            final ReaderFactory factory = cliUtils.getFileReaderFactory(scriptFile);
            return new SomeImpl<Pair<String, Reader>>(factory.getReader());
        } catch (final CommandException e) {
            if (e.getCause() instanceof FileNotFoundException) {
                switch (errorBehavior) {
                case IGNORE:
                    // IGNORE: the script is skipped silently and produces no messages.
                    return new NoneImpl<Pair<String, Reader>>();
                case WARN:
                    // WARN: the exception text is reported through feedback, then the script is
                    // skipped.
                    feedback.warn(e.getMessage());
                    return new NoneImpl<Pair<String, Reader>>();
                case ERROR:
                    throw e;
                default:
                    // All three constants are handled above; this branch fails the assertion when
                    // assertions are enabled and otherwise skips the script.
                    assert(false) : "Unkown error behavior type";
                    return new NoneImpl<Pair<String, Reader>>();
                }
            } else {
                throw e;
            }
        }
    }
    
    private HandlerResult execute(final InputDescription parentInputDescription, final CliFeedback feedback, final Reader userInput, final int maxStackDepth, final int stackDepth, final File workingDir, final ErrorBehavior errorBehavior, final File scriptFile) {
        // The check runs before anything is opened; e.g. with a maximum of 10 and a current depth
        // of 10, the command throws.
        if (stackDepth >= maxStackDepth) {
            throw new CommandException("Exceeded maximum stack depth of " + maxStackDepth);
        }
        
        // This CliUtils instance is shared by the reader lookup and the runner callback for this
        // one script run.
        final CliUtils cliUtils = new CliUtilsImpl();
        
        // The pushed context carries the working directory and is the one the nested runner
        // executes in.
        final Context context = _context.push(workingDir);
        
        // None means the script was skipped, so an empty message list is returned; Some runs the
        // script.
        final OptionalVisitor<List<CliMessage>, Pair<String, Reader>> visitor = new OptionalVisitor<List<CliMessage>, Pair<String, Reader>>() {
            @Override
            public List<CliMessage> visitNone(None<Pair<String, Reader>> none) {
                return new LinkedList<CliMessage>();
            }

            @Override
            public List<CliMessage> visitSome(Some<Pair<String, Reader>> some) {
                final Pair<String, Reader> pair = some.object();

                // The canonical absolute path is used only to build the error text shown if the
                // script fails.
                final File canonical = new FileUtilsImpl().getCanonicalIfPossible(scriptFile);
                final String scriptDescription = canonical.getAbsolutePath();
                
                final String errorText = "Execution of '" + scriptDescription + "' failed";
                final CliMessageHandler handler = _handlerFactory.newHandler(parentInputDescription, errorText);
                final CliRunnerCallback callback = new ExecuteScriptRunnerCallback(cliUtils, parentInputDescription, handler, feedback, scriptFile);
                final CliRunner cliRunner = new CliRunnerImpl();
                // The pair gives the script's name and its reader; the command's user input is
                // passed through unchanged to the nested run.
                return cliRunner.run(callback, _config, context, userInput, pair.getFirst(), pair.getSecond());
            }
        };

        // The reader is opened only after the depth check and context push, and the visitor runs
        // only through accept.
        final Optional<Pair<String, Reader>> optionalNameReader = getReader(cliUtils, feedback, errorBehavior, scriptFile);
        final List<CliMessage> exceptions = optionalNameReader.accept(visitor);
        return new HandlerResultImpl(exceptions);
    }
    
    public ExecuteScript(final CliConfig config, final CliMessageHandlerFactory handlerFactory, final Context context) {
        super(context);
        _config = config;
        _handlerFactory = handlerFactory;
    }
    
    protected HandlerResult execute(final Map<String, String> options, final Command command) {
        final List<String> args = command.getArguments();
        // Exactly one argument is accepted; zero or several throw the usage error below.
        if (args.size() == 1) {
            final File scriptFile = _cliUtils.resolvePath(_context, args.get(0));
            final File workingDir = getWorkingDir(options, scriptFile);
            final ErrorBehavior errorBehavior = getErrorBehavior(options);
            return execute(command.getInputDescription(), command.getFeedback(), command.getUserInput(), _context.getMaxStackDepth(), _context.getStackDepth(), workingDir, errorBehavior, scriptFile);
        } else {
            throw new CommandException("The 'utility execute' command takes one argument, the path to the script file to execute");
        }
    }

    @Override
    protected ArgSpec getArgSpec() {
        final ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        // -onMissingScript is limited to ignore, warn or error values, and -withCurrDir accepts
        // any path text.
        spec.addOption(OPT_ON_MISSING_SCRIPT, ArgValidators.IGNORE_WARN_ERROR);
        spec.addOption(OPT_WITH_CURR_DIR, ArgValidators.ANY);
        return spec;
    }
}
