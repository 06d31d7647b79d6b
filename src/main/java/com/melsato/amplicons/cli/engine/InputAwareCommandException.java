/*
 * Lets an error raised while running a command carry the input position it came from, so it can be
 * reported through the same CliMessage path as warnings and info. Its message class is always
 * ERROR. A Behavior is present only when the five-argument constructor is used, and every other
 * constructor stores an empty NoneImpl.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.SomeImpl;

/**
 * This exception represents an error which is associated with a position in the input.
 * 
 * This class extends {@link CommandException}; it adds the {@link InputDescription} of
 * the input and an optional behavior.
 * 
 */
public class InputAwareCommandException extends CommandException implements CliMessage {
	private final Optional<Behavior> behavior;
	private final InputDescription inputDescription;
	
	public InputAwareCommandException(String message,
			InputDescription inputDescription) {
		super(message);
		this.inputDescription = inputDescription;
		this.behavior = new NoneImpl<Behavior>();
	}

	public InputAwareCommandException(String message,
			InputDescription inputDescription, Throwable t) {
		super(message, t);
		this.inputDescription = inputDescription;
		this.behavior = new NoneImpl<Behavior>();
	}
	
	public InputAwareCommandException(String message, 
			InputDescription inputDescription, 
			Throwable t,
			String formattedMessage) {
		super(message, t, formattedMessage);
		this.inputDescription = inputDescription;
		this.behavior = new NoneImpl<Behavior>();
	}
	
	public InputAwareCommandException(String message,
			InputDescription inputDescription,
			Throwable t,
			String formattedMessage,
			Behavior behavior) {
		super(message, t, formattedMessage);
		this.inputDescription = inputDescription;
		this.behavior = new SomeImpl<Behavior>(behavior);
	}

	/**
	 * Callers must check whether the Optional holds a value, since three of the four constructors
	 * leave it empty.
	 */
	public final Optional<Behavior> getBehavior() {
		return behavior;
	}

	@Override
	public final InputDescription getInputDescription() {
		return inputDescription;
	}

	@Override
	public CliMessageClass getMessageClass() {
		return CliMessageClass.ERROR;
	}
}
