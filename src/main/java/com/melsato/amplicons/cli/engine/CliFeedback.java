package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.cli.CliMessageHandler;

import java.io.Writer;

/**
 * Messages generated while handling a command are reported via this interface.
 */
public interface CliFeedback {
	void warn(String message);

	void info(String message);

	void notify(String message);

	Writer getOutWriter();

	/**
	 * Returns feedback whose messages are tagged with the given input description, as used for
	 * per-row messages in tables.
	 */
	CliFeedback withInputDescription(InputDescription inputDescription);

	CliFeedback withInputDescription(InputDescription inputDescription, CliMessageHandler handler);
}
