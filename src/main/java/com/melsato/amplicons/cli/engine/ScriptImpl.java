/*
 * Holds a script's commands in a list; getCommands returns that same list, so any change a caller
 * makes to it changes the script.
 */
package com.melsato.amplicons.cli.engine;

import java.util.LinkedList;
import java.util.List;

public final class ScriptImpl implements Script {

  private final List<Command> _commands;

  public ScriptImpl(final List<Command> commands) {
    _commands = commands;
  }

  public ScriptImpl() {
    this(new LinkedList<Command>());
  }

  @Override
  public List<Command> getCommands() {
    return _commands;
  }
}
