/*
 * Read-only view of one reported message, its source and class.
 */
package com.melsato.amplicons.cli.engine;

public interface CliMessage {
	String getFormattedMessage();

	InputDescription getInputDescription();

	String getMessage();

	CliMessageClass getMessageClass();

}
