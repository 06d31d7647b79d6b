package com.melsato.ui.table;

/**
 * A status message with a severity, shown by a {@link StatusMessageComponentInterface}.
 */
public interface StatusMessageInterface {

    /** Severity of a status message. */
    enum Level {
        /**
         * Declared from most to least severe.
         */
        Error,
        Warning,
        Info
    }

    String getMessage();

    Level getLevel();

    void setLevel(Level level);
}
