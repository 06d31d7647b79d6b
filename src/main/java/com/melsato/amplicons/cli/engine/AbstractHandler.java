/*
 * Base for command handlers. The public execute parses the command's arguments against the
 * subclass's ArgSpec and splits them into an option map and the leftover plain arguments. It hands
 * both to the subclass's protected execute. The command the subclass receives carries only the
 * leftover arguments, so subclasses never see option tokens.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Pair;
import com.melsato.Predicate;
import com.melsato.PredicateUtils;
import com.melsato.PredicateUtilsImpl;

import java.util.List;
import java.util.Map;

public abstract class AbstractHandler implements CommandHandler {

  private final static PredicateUtils PREDICATE_UTILS = new PredicateUtilsImpl();
  /**
   * Relies on PREDICATE_UTILS being set first, since static fields initialize in textual order.
   */
  protected final static Predicate<String> TRUE = PREDICATE_UTILS.getTrue();

  protected final Context _context;
  /**
   * Each handler creates its own CliUtilsImpl, used here for option parsing and by subclasses.
   */
  protected final CliUtils _cliUtils = new CliUtilsImpl();

  protected AbstractHandler(final Context context) {
    _context = context;
  }

  protected abstract ArgSpec getArgSpec();

  protected abstract HandlerResult execute(final Map<String, String> options,
                                           final Command command);

  @Override
  public final HandlerResult execute(final Command command) {
    final List<String> args = command.getArguments();
    final Pair<Map<String, String>, List<String>> result =
      _cliUtils.parseOptions(getArgSpec(), args);
    final Map<String, String> options = result.getFirst();
    final List<String> resultArgs = result.getSecond();
    // Rewraps the original command with the leftover arguments, so subclasses read plain arguments
    // through getArguments as usual.
    final Command newCommand = new CommandImpl(command, resultArgs);
    return execute(options, newCommand);
  }

}
