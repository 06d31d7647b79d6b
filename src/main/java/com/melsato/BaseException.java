package com.melsato;

/**
 * Checked exception of the application; its message is meant for the user.
 */
public class BaseException extends Exception {

    /**
     * Fixed identifier for the serialised form, which every Throwable has.
     */
    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
