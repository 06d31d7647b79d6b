/*
 * Executes a command through handlers registered against either a predicate over command strings
 * or a plain command string.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Predicate;

public interface ScriptExecutor
{
    HandlerResult execute(Command command);

    void register(Predicate<String> commandMatcher,
                  CommandHandler handler);

    void register(String command,
                  CommandHandler handler);
}
