package com.melsato.amplicons.cli;

import com.melsato.None;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Some;
import com.melsato.SomeImpl;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.CommandHandler;
import com.melsato.amplicons.cli.engine.HandlerResult;

import java.text.MessageFormat;

/**
 * <p>
 * A {@code DisallowedCommandHandler} is an implementation of
 * {@link CommandHandler} that always throws an exception whenever it
 * attempts to handle a command. It does so with a constant error message.
 * </p>
 * 
 **/
public class DisallowedCommandHandler implements CommandHandler {
	
	private final Optional<String> commandName;
	private final String errorMessage;
		
	/**
	 * <p>
	 * Instantiates a new {@code DisallowedCommandHandler} with the given error message.
	 * Argument to the handler includes the command name for error output purposes.
	 * </p>
	 * 
	 * @param commandName The command name to include in exception messages.
	 * @param errorMessage The error message of the message with which an exception
	 * 	is raised upon attempting to handle a command.
	 */
	public DisallowedCommandHandler(Optional<String> commandName, String errorMessage) {
		this.commandName = commandName;
		this.errorMessage = errorMessage;
	}
	
	/**
	 * <p>
	 * Instantiates a new {@code DisallowedCommandHandler} with the given error message.
	 * Argument to the handler includes the command name for error output purposes.
	 * </p>
	 * 
	 * @param commandName The command name to include in exception messages.
	 * @param errorMessage The error message of the message with which an exception
	 * 	is raised upon attempting to handle a command.
	 */
	public DisallowedCommandHandler(String commandName, String errorMessage) {
		this(new SomeImpl<String>(commandName), errorMessage);
	}
	
	/**
	 * <p>
	 * Instantiates a new {@code DisallowedCommandHandler} with the given error message.
	 * The name of the handled command is used in the error output.
	 * </p>
	 * 
	 * @param errorMessage The error message of the message with which an exception
	 * 	is raised upon attempting to handle a command.
	 */
	public DisallowedCommandHandler(String errorMessage) {
		this(new NoneImpl<String>(), errorMessage);
	}
	
	@Override
	public final HandlerResult execute(final Command command) {
		// The visitor picks the stored name if one was given, otherwise the name of the command
		// being run.
		OptionalVisitor<String, String> visitor = new OptionalVisitor<String, String>() {
			@Override
			public String visitNone(None<String> none) {
				return command.getName();
			}
			@Override
			public String visitSome(Some<String> some) {
				return some.object();
			}
		};
		// The error message is a MessageFormat pattern with the command name as argument {0}, so a
		// single quote in it must be doubled to appear.
		throw new CommandException(MessageFormat.format(errorMessage, commandName.accept(visitor)));
	}

}
