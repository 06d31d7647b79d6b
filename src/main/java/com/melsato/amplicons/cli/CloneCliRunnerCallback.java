/*
 * Callback for the run nested inside "utility clone". It silences all output with silent feedback
 * and a no-op line function, and reports every input as the clone command itself. Any terminating
 * message becomes a CommandException, which ends the nested run and leaves this callback with
 * nothing accumulated.
 */
package com.melsato.amplicons.cli;

import com.melsato.AccountingReader;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.LineF;
import com.melsato.amplicons.cli.engine.NoOpLineF;
import com.melsato.amplicons.cli.engine.SilentCliFeedback;

import java.util.Collections;
import java.util.List;

final class CloneCliRunnerCallback implements CliRunnerCallback {


    /**
     * The clone command's own input description; errors in the generated script are reported
     * against it.
     */
    private final InputDescription _inputDescription;

    CloneCliRunnerCallback(final InputDescription inputDescription) {
        _inputDescription = inputDescription;
    }

    @Override
    public List<CliMessage> getAccumulated() {
        // Nothing is kept, so a completed clone run returns an empty list.
        return Collections.emptyList();
    }

    @Override
    public CliMessageHandler newHandler(final InputDescription inputDescription,
                                        final String originalInput) {
        // This same instance serves as handler for every input.
        return this;
    }

    @Override
    public CliFeedback getFeedback(final InputDescription inputDescription) {
        return new SilentCliFeedback();
    }

    @Override
    public InputDescription getInputDescription(Context context,
                                                AccountingReader reader) {
        return _inputDescription;
    }

    @Override
    public LineF getLineF(Context context, CliFeedback feedback) {
        return new NoOpLineF();
    }

    @Override
    public void handleMessages(List<CliMessage> messages) { }

    @Override
    public boolean handleTerminatingMessages(final Context context,
                                             final List<CliMessage> messages,
                                             final CliMessage last) {
        // Throwing instead of returning means the runner never continues after an error; the
        // exception leaves CliRunnerImpl.run and reaches the clone command's caller.
        throw new CommandException("Error cloning project: "
                + last.getMessage());
    }

    @Override
    public void notifyUsingStdin(Context context) { }

    @Override
    public void show(final CliMessage message) {
        
    }

}
