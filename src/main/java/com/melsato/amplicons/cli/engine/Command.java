/*
 * Describes one command as handed to a CommandHandler: its name, arguments, two readers, input
 * description and feedback channel.
 */
package com.melsato.amplicons.cli.engine;

import java.io.Reader;
import java.util.List;

public interface Command {
    public String getName();

    public List<String> getArguments();

    public Reader getUserInput();

    public Reader getInput();

    public InputDescription getInputDescription();

    public CliFeedback getFeedback();
}
