package com.melsato.amplicons.cli;

import com.melsato.Optional;

/**
 * Helper class for handlers for commands that are disallowed when running the command line
 * interpreter for project initialization.
 */
public final class DisallowedInInitializationHandler extends DisallowedCommandHandler {

    /**
     * Doubled quotes are MessageFormat escapes: the output shows the name in single quotes, while
     * a lone quote would leave {0} unreplaced.
     */
    private static final String ERROR_MESSAGE = "The ''{0}'' command is not allowed when the "
        + "command line interpreter is invoked for project initialization";

    /**
     * Constructor with an optional command name substitution value.
     * 
     * @param commandName
     *            the command name substitution value; if present, then it is substituted into the
     *            <code>'{0}'</code> slot name within the error message, and the first character is
     *            capitalized
     */
    public DisallowedInInitializationHandler(final Optional<String> commandName) {
        super(commandName, ERROR_MESSAGE);
    }

    /**
     * Constructor with a command name substitution value.
     * 
     * @param commandName
     *            the command name substitution value
     */
    public DisallowedInInitializationHandler(final String commandName) {
        super(commandName, ERROR_MESSAGE);
    }

    /**
     * Constructor without a command name substitution value.
     */
    public DisallowedInInitializationHandler() {
        // Without a name, the {0} slot is left to the superclass to fill or drop.
        super(ERROR_MESSAGE);
    }
}
