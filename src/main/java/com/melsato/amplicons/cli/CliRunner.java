package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.Context;

import java.io.Reader;
import java.util.List;

/**
 * Aggregates the components that manage the execution of the CLI.
 * Instances of this class must expose a <code>run</code> method
 * that runs a CLI command module and return a list of messages
 * describing the warnings with which execution terminated.
 */
public interface CliRunner {

    /**
     * Runs the CLI command module. The module will be run until
     * there is no more input. Messages that occur during
     * execution are passed to the callback, and the messages it
     * accumulated are returned when the run is over.
     * 
     * @param callback the callback with which the execution handles 
     * messages, input, and output; must not be null
     * @param config the Command {@link CliConfig configuration}
     * to use for the execution; must not be null
     * @param context the Context to use for the execution; must not
     * be null
     * @param userInput a Reader supplying user input to the
     * execution engine; must not be null
     * @param readerName a String labeling the origin of the input; 
     * this label will be used in error messages.
     * @param reader a Reader supplying the Command module; must not
     * be null
     * @return a list of {@link CliMessage}s accumulated as the
     * CLI command module ran
     */
    public abstract List<CliMessage> run(CliRunnerCallback callback,
                                         CliConfig config, Context context,
                                         Reader userInput,
                                         String readerName, Reader reader);

}
