/*
 * Sets up the base uncaught-exception handler by passing false to its constructor.
 */
package com.melsato.amplicons;

public class DefaultUncaughtExceptionHandlerCLI extends DefaultUncaughtExceptionHandler {

    public DefaultUncaughtExceptionHandlerCLI() {
        super(false);
    }
}
