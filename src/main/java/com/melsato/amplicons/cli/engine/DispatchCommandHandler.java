package com.melsato.amplicons.cli.engine;

import com.melsato.Pair;
import com.melsato.Predicate;

import java.util.LinkedList;
import java.util.List;

/**
 * Dispatches a command to one of several sub-command handlers, chosen by the first argument.
 * The remaining arguments are passed on to the chosen handler.
 *
 */
public final class DispatchCommandHandler implements CommandHandler {
	private final List<Pair<Predicate<String>, CommandHandler>> _delegates;
	
	public DispatchCommandHandler(List<Pair<Predicate<String>, CommandHandler>> delegates) {
		_delegates = delegates;
	}
	
	/**
	 * Predicates are tried in list order and the first match wins, so overlapping predicates
	 * depend on ordering.
	 */
	private CommandHandler getDelegate(String s) {
		for (Pair<Predicate<String>, CommandHandler> pair : _delegates) {
			if (pair.getFirst().evaluate(s)) {
				return pair.getSecond();
			}
		}
		throw new CommandException("There is no record type/sub-command named '" + s + "'");
	}

	@Override
	public HandlerResult execute(Command command) {
		List<String> args = command.getArguments();
		if (args.size() == 0) {
			throw new CommandException("This command requires an argument");
		}
		// Works on a copy so the original command's argument list is left unmodified.
		List<String> newArgs = new LinkedList<String>(args);
		String dispatchArg = newArgs.remove(0);
		Command newCommand = new CommandImpl(command, newArgs);
		return getDelegate(dispatchArg).execute(newCommand);
	}
}
