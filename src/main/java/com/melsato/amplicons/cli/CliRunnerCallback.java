package com.melsato.amplicons.cli;

import com.melsato.AccountingReader;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.LineF;

/**
 * Callback for the execution of the CLI.
 */
public interface CliRunnerCallback
    extends CliMessageHandlerFactory, CliMessageHandler {

    /**
     * Gets the feedback for the execution.
     *
     * @param inputDescription a description of the input;
     * must not be null
     * @return the feedback for the current script
     */
    public CliFeedback getFeedback(final InputDescription inputDescription);

    /**
     * Gets a description of the current input, which
     * will be included in error messages.
     *
     * @param context the Context of the execution; must not
     * be null
     * @param reader the reader through which the input comes;
     * must not be null
     *
     * @return the input description
     */
    public InputDescription getInputDescription(final Context context,
                                                final AccountingReader reader);

    /**
     * Gets the function to apply to each input line, e.g.,
     * echo statements, to provide an informative session history.
     *
     * @param context the contextual information for the execution
     * @param feedback for the current execution
     * @return the function to execute on each line of input
     */
    public LineF getLineF(final Context context,
                          final CliFeedback feedback);

    /**
     * Notifies the callback that the execution reads from
     * stdin rather than an actual script file. It is called
     * once, at the start of a run, and only if stdin is used.
     *
     * @param context the contextual information for the execution
     */
    public void notifyUsingStdin(final Context context);

}
