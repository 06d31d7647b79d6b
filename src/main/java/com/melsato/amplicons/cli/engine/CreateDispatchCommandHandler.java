/*
 * Routes a create command to a handler chosen by its first argument. Delegates are tried in list
 * order, and the first whose predicate accepts the type word handles a copy of the command without
 * that word. An -orUpdate flag may come first; in that case the type word is the next argument,
 * and the flag is put back at the front of what the delegate receives.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Pair;
import com.melsato.Predicate;

import java.util.LinkedList;
import java.util.List;

public final class CreateDispatchCommandHandler implements CommandHandler {
    private final List<Pair<Predicate<String>, CommandHandler>> _delegates;

    public CreateDispatchCommandHandler(List<Pair<Predicate<String>, CommandHandler>> delegates) {
        _delegates = delegates;
    }

    private CommandHandler getDelegate(String forMatching) {
        for (final Pair<Predicate<String>, CommandHandler> pair : _delegates) {
            // The first match wins, so earlier entries take priority when predicates overlap.
            if (pair.getFirst().evaluate(forMatching)) return pair.getSecond();
        }

        // No match, including an empty delegate list, ends in a CommandException.
        throw new CommandException("There is no record type named '" + forMatching + "'");
    }

    public HandlerResult execute(Command command) {
        final List<String> args = command.getArguments();
        if (args.size() == 0) throw new CommandException("This command requires an argument specifying the type of record to create");

        // A fresh copy, so the caller's argument list is left untouched while the first element is
        // removed.
        final List<String> newArgs = new LinkedList<String>(args);
        final String arg0 = newArgs.remove(0);
        final Command newCommand = new CommandImpl(command, newArgs);

        // The flag is matched ignoring case; for example, args [-orUpdate, sample, s1] select a
        // delegate on "sample", and that delegate receives [-orUpdate, s1] with the flag in its
        // original case.
        if (arg0.equalsIgnoreCase("-orUpdate")) {
            if (newArgs.size() == 0) throw new CommandException("This command requires an argument specifying the type of record to create (or update)");

            // newCommand shares newArgs, so the flag is handed on to the delegate in front of the remaining arguments
            final String dispatchArg = newArgs.remove(0);
            newArgs.add(0, arg0);

            return getDelegate(dispatchArg).execute(newCommand);
        } else {
            return getDelegate(arg0).execute(newCommand);
        }
    }
}
