/*
 * Immutable holder for one CliMessage: the constructor stores its four values as given, and the
 * final getters return them unchanged.
 */
package com.melsato.amplicons.cli.engine;

public class CliMessageImpl implements CliMessage {
	private final String _formattedMessage;
	private final InputDescription _inputDescription;
	private final String _message;
	private final CliMessageClass _messageClass;

	/**
	 * No value is checked, so a null message or description passes through to readers.
	 */
	public CliMessageImpl(CliMessageClass messageClass, InputDescription inputDescription, String message,
			String formattedMessage) {
		_messageClass = messageClass;
		_inputDescription = inputDescription;
		_message = message;
		_formattedMessage = formattedMessage;
	}

	@Override
	public final String getFormattedMessage() {
		return _formattedMessage;
	}

	@Override
	public final InputDescription getInputDescription() {
		return _inputDescription;
	}

	@Override
	public final String getMessage() {
		return _message;
	}

	@Override
	public final CliMessageClass getMessageClass() {
		return _messageClass;
	}
}
