package com.melsato.amplicons.cli;

import com.melsato.Optional;

/**
 * Helper class for handlers for commands that are disallowed when running in conjunction with
 * the graphical user interfaces.
 */
public final class DisallowedInGuiHandler extends DisallowedCommandHandler {

    /**
     * The doubled quotes are MessageFormat escaping, so the rendered message shows the command
     * name in single quotes; a single quote here would instead suppress the {0} substitution.
     */
    private static final String ERROR_MESSAGE = "The ''{0}'' command is not allowed when the "
        + "command line interpreter running in conjunction with the graphical user interface";

    /**
     * Constructor with an optional command name substitution value.
     * 
     * @param commandName
     *            the command name substitution value; if present, then it is substituted into the
     *            <code>'{0}'</code> slot name within the error message, and the first character is
     *            capitalized
     */
    public DisallowedInGuiHandler(final Optional<String> commandName) {
        super(commandName, ERROR_MESSAGE);
    }

    /**
     * Constructor with a command name substitution value.
     * 
     * @param commandName
     *            the command name substitution value
     */
    public DisallowedInGuiHandler(final String commandName) {
        super(commandName, ERROR_MESSAGE);
    }

    /**
     * Constructor without a command name substitution value.
     */
    public DisallowedInGuiHandler() {
        super(ERROR_MESSAGE);
    }
}
