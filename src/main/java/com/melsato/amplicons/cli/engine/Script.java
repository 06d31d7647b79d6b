/*
 * Exposes a script as an ordered list of commands.
 */
package com.melsato.amplicons.cli.engine;

import java.util.List;

public interface Script
{
    List<Command> getCommands();
}
