/*
 * Handles the exit command. With zero or one argument, it first asks CliUtils to clear the project
 * safely. Only when that returns true does it terminate the JVM, with code 0 or the parsed
 * argument. When clearing returns false, an empty result is returned and the session continues.
 * More than one argument throws a CommandException.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;

import java.io.Reader;
import java.util.List;
import java.util.Map;

public final class Exit extends AbstractHandler {
    private final CliUtils _cliUtils;
    
    /**
     * Integer.parseInt accepts an optional sign and decimal digits only; inputs such as "abc",
     * "3.5" or " 3" become a CommandException.
     */
    private static int getExitCode(final String s) {
        try {
            return Integer.parseInt(s);
        } catch (final NumberFormatException e) {
            throw new CommandException("The exit code ('" + s + "') must be an integer");
        }
    }
    
    public Exit(final CliUtils cliUtils, final Context context) {
        super(context);
        _cliUtils = cliUtils;
    }
    
    @Override
    protected ArgSpec getArgSpec() {
        // The command takes no options, only positional arguments.
        return new ArgSpecBuilderImpl();
    }
    
    @Override
    protected HandlerResult execute(final Map<String, String> options, final Command command) {
        final List<String> args = command.getArguments();
        final int numArgs = args.size();
        
        final CliFeedback feedback = command.getFeedback();
        final Reader userInput = command.getUserInput();
        
        switch (numArgs) {
        case 0:
            if (_cliUtils.safeClearProject(_context, userInput, feedback)) {
                System.exit(0);
            }
            return new HandlerResultImpl();
        case 1:
            // The exit code argument is parsed only after clearing has returned true.
            if (_cliUtils.safeClearProject(_context, userInput, feedback)) {
                System.exit(getExitCode(args.get(0)));
            }
            return new HandlerResultImpl();
        // Two or more arguments are rejected before any clearing is attempted.
        default:
            throw new CommandException("Exit can only take up to one argument, the exit code");
        }
    }
}
