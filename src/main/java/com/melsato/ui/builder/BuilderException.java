package com.melsato.ui.builder;

/**
 * A user interface component could not be built.
 */
public class BuilderException extends Exception {

    private static final long serialVersionUID = 8297540311706120187L;

    public BuilderException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public BuilderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
