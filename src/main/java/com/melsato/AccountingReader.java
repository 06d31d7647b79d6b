package com.melsato;

/**
 * A reader that knows its name and the line it has reached, for messages about the input.
 */
public interface AccountingReader {

    /**
     * @return the name of the input, e.g. a script file name or "stdin"
     */
    String getName();

    /**
     * @return the number (from 0, as the CLI's input descriptions store it) of the line the next character read belongs to
     */
    int getLine();
}
