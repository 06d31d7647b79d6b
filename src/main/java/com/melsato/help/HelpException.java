package com.melsato.help;

import com.melsato.BaseException;

/**
 * The help could not be found or shown.
 */
public class HelpException extends BaseException {

    /**
     * Throwable is serializable; a fixed id keeps the serialized form stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public HelpException(final String message) {
        super(message);
    }

    public HelpException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
