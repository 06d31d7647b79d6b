/*
 * Handles commands that set one value. No options are accepted, and exactly one plain argument
 * must remain, which goes to the subclass's setValue along with the command's feedback.
 */
package com.melsato.amplicons.cli.engine;

import java.util.List;
import java.util.Map;

public abstract class AbstractSetHandler extends AbstractHandler {

  private final String _commandName;

  protected AbstractSetHandler(final Context context, final String commandName) {
    super(context);
    _commandName = commandName;
  }

  protected abstract void setValue(final CliFeedback feedback, final String value);

  @Override
  protected final ArgSpec getArgSpec() {
    return new ArgSpecBuilderImpl();
  }

  @Override
  protected final HandlerResult execute(final Map<String, String> options,
                                        final Command command) {
    final List<String> args = command.getArguments();
    // Zero arguments, or two or more such as ['a', 'b'], throw a CommandException that names the
    // command.
    if (args.size() == 1) {
      setValue(command.getFeedback(), args.get(0));
      return new HandlerResultImpl();
    }
    throw new CommandException("'" + _commandName + "' takes only one argument, " +
      "the value");
  }
}
