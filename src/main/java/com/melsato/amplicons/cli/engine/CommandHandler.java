/*
 * Contract for handlers: execute one Command and return a HandlerResult.
 */
package com.melsato.amplicons.cli.engine;

public interface CommandHandler {
    public HandlerResult execute(Command cmd);
}
