package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.InputDescription;

/**
 * Creates a {@link CliMessageHandler} to handle {@link CliMessage}s
 * from the script execution engine that arise from the execution of
 * a {@link Command}.
 */
public interface CliMessageHandlerFactory {

    /**
     * Creates a handler for script messages.
     *
     * @param inputDescription a description of the input to the
     * command, which may be a line in the script or in the 
     * interactive mode
     * @param originalInput the <code>String</code> representation
     * of the original input
     *
     * @return the handler instance
     */
    public CliMessageHandler newHandler(InputDescription inputDescription,
                                        String originalInput);

}
