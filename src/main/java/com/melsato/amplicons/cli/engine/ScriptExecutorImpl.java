package com.melsato.amplicons.cli.engine;

import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.Predicate;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Dispatches each command to the first registered handler whose matcher accepts the command name.
 */
public final class ScriptExecutorImpl implements ScriptExecutor {

  private final CliUtils _cliUtils;

  // List of handlers. We simply try each one in turn until we find a match
  private final Collection<Pair<Predicate<String>, CommandHandler>> _handlers;

  /**
   * Initialize a ScriptExector
   *
   * @param cliUtils A valid {@link CliUtils} instance to use when building command matchers.
   * @precond cliUtils is not null
   */
  public ScriptExecutorImpl(final CliUtils cliUtils) {
    _cliUtils = cliUtils;
    _handlers = new LinkedList<Pair<Predicate<String>, CommandHandler>>();
  }

  /**
   * Handlers are tried in registration order, so when two matchers accept the same name the one
   * registered first wins.
   */
  private CommandHandler getHandler(final String name) {
    for (final Pair<Predicate<String>, CommandHandler> p : _handlers) {
      if (p.getFirst().evaluate(name)) {
        return p.getSecond();
      }
    }

    // Reached when no matcher accepts the name, including when nothing has been registered.
    throw new CommandException("Unknown command '" + name + "'");
  }

  @Override
  public HandlerResult execute(final Command command) {
    final String name = command.getName();
    final CommandHandler handler = getHandler(name);

    // This should throw an exception if problems occur
    return handler.execute(command);
  }

  @Override
  public void register(final Predicate<String> commandMatcher, final CommandHandler handler) {
    // Appends to the end, so a later registration never overrides an earlier one for the same
    // name.
    _handlers.add(new PairImpl<Predicate<String>, CommandHandler>(commandMatcher, handler));
  }

  @Override
  public void register(final String commandName, final CommandHandler handler) {
    // Wraps the plain name in the matcher built by CliUtils, then registers as with any other
    // matcher.
    register(_cliUtils.getPlainMatcher(commandName), handler);
  }
}
