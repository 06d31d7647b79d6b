/*
 * Turns the single argument of a set command into a boolean for the subclass. It accepts 'true' or
 * 'false' in any letter case and rejects everything else.
 */
package com.melsato.amplicons.cli.engine;

public abstract class AbstractBooleanSetHandler extends AbstractSetHandler {
  public AbstractBooleanSetHandler(final Context context, final String commandName) {
    super(context, commandName);
  }

  protected abstract void setValue(final boolean value);

  @Override
  protected final void setValue(final CliFeedback feedback, final String value) {
    // 'TRUE' or 'False' reach setValue(true) or setValue(false). 'yes', '1' or an empty string
    // throw CommandException.
    if (value.equalsIgnoreCase("true")) {
      setValue(true);
    } else if (value.equalsIgnoreCase("false")) {
      setValue(false);
    } else {
      throw new CommandException("The only acceptable values are 'true' and 'false'");
    }
  }

}
