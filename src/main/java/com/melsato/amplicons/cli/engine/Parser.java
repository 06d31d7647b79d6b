/*
 * Contract for reading the next logical command line from a reader, running it through the
 * supplied executor, and returning the outcome; ParserImpl implements it.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.F1;
import com.melsato.Pair;

import java.io.File;
import java.io.Reader;
import java.util.Collection;

public interface Parser
{
    ExecutionResult executeNext(
        final File workingDir,
        final Collection<Pair<String,String>> variableMappings,
        final Reader inputReader,
        final Reader r,
        final InputDescription inputDescription,
        final CliFeedback feedback,
        LineF lineClosure,
        F1<Command,HandlerResult> executor
    );

}
