package com.melsato.amplicons.cli.engine;

/**
 * Unchecked error raised while running a command; its message is a one-line user error.
 * 
 * An optional formatted message (already laid out, ending with a newline) may give more detail,
 * e.g. a fixed-width pointer at the faulty part of the input.
 */
public class CommandException extends RuntimeException {
	/**
	 * Serialization version for this exception type; only relevant if instances are serialized.
	 */
	private static final long serialVersionUID = -3021569734129657041L;

	/**
	 * Extra, pre-formatted detail; null when none was given.
	 */
	private final String _formattedMessage;

	public CommandException(String message) {
		this(message, null, null);
	}

	public CommandException(String message, Throwable cause) {
		this(message, cause, null);
	}

	/**
	 * Both other constructors end here; a null cause or null formatted message just means none was
	 * given.
	 */
	public CommandException(String message, Throwable cause, String formattedMessage) {
		super(message, cause);
		_formattedMessage = formattedMessage;
	}

	/**
	 * @return the pre-formatted detail message, or null if there is none
	 */
	public String getFormattedMessage() {
		return _formattedMessage;
	}
}
