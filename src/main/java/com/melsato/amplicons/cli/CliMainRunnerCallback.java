/*
 * Runner callback that writes each message straight to the output and error writers through
 * CliUtils and never accumulates anything. It decides whether a run continues after a terminating
 * message, and sets a return code of -1 whenever an error is not ignored. In non-interactive runs
 * it builds input descriptions from the reader's name and line. It prints the about banner at most
 * once, on the first stdin notification, and only if that context is interactive.
 */
package com.melsato.amplicons.cli;

import com.melsato.AccountingReader;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.CliMessageClass;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.DefaultCliFeedback;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;
import com.melsato.amplicons.cli.engine.LineF;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

public final class CliMainRunnerCallback implements CliRunnerCallback {
    private final CliUtils cliUtils;
    private final PrintWriter errWriter;
    private final PrintWriter outWriter;
    /**
     * Starts at 0 and can only change to -1. Nothing resets it, so one unignored terminating error
     * marks the whole run as failed.
     */
    private int returnCode;
    private boolean seenFirstStdin;

    public CliMainRunnerCallback(final CliUtils cliUtils,
                                 final PrintWriter outWriter,
                                 final PrintWriter errWriter) {
        this.cliUtils = cliUtils;
        this.outWriter = outWriter;
        this.errWriter = errWriter;
        this.returnCode = 0;
        this.seenFirstStdin = false;
    }

    private void showMessage(final CliMessage message) {
        cliUtils.showMessage(outWriter, errWriter, message);
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Messages are shown as they arrive, so there is never anything accumulated to return.
     */
    @Override
    public List<CliMessage> getAccumulated() {
        return Collections.emptyList();
    }

    @Override
    public CliFeedback getFeedback(final InputDescription inputDescription) {
        return new DefaultCliFeedback(cliUtils, outWriter, errWriter,
                                      this,
                                      inputDescription);
    }

    @Override
    public InputDescription getInputDescription(final Context context,
                                                final AccountingReader reader) {
        // Interactive input gets a description with no source; script input records the reader's
        // name and its current line.
        if (context.isInteractive()) {
            return new InputDescriptionImpl();
        } else {
            return new InputDescriptionImpl(reader.getName(), reader.getLine());
        }
    }

    @Override
    public LineF getLineF(final Context context,
                          final CliFeedback feedback) {
        return new VerboseClosure(cliUtils, context, feedback);
    }

    @Override
    public void handleMessages(List<CliMessage> messages) {
        for (final CliMessage message : messages) {
            cliUtils.showMessage(outWriter, errWriter, message);
        }
    }

    @Override
    public boolean handleTerminatingMessages(final Context context,
                                             final List<CliMessage> messages,
                                             final CliMessage last) {
        for (final CliMessage message : messages) {
            showMessage(message);
        }

        // With continue-on-errors, the last message is shown as rewritten by ignoreError and the
        // return code is left alone. Otherwise it is shown unless its class is PROPAGATED_ERROR,
        // and the return code becomes -1. Example: a non-interactive run without
        // continue-on-errors returns false with code -1, while an interactive one also sets -1 but
        // returns true.
        if (context.getContinueOnErrors()) {
            showMessage(cliUtils.ignoreError(last));
        } else {
            final CliMessageClass clazz = last.getMessageClass();
            if (!clazz.equals(CliMessageClass.PROPAGATED_ERROR)) {
                showMessage(last);
            }
            returnCode = -1;
        }

        return context.isInteractive() || context.getContinueOnErrors();
    }

    @Override
    public CliMessageHandler newHandler(final InputDescription inputDescription,
                                        final String errorText) {
        return new ImmediateCliMessageHandler(cliUtils, outWriter, errWriter,
                                              inputDescription, errorText);
    }

    @Override
    public void notifyUsingStdin(final Context context) {
        // The flag is set even for a non-interactive context, so a later interactive call never
        // prints the banner.
        if (!seenFirstStdin) {
            if (context.isInteractive()) {
                outWriter.print(Cli.getAboutString());
                outWriter.println(Cli.RESOURCES.getString("APP_CLI_HELP_ADVICE"));
                // Flushes so the banner and advice are written out before any input is read.
                outWriter.flush();
            }
            seenFirstStdin = true;
        }
    }

    @Override
    public void show(final CliMessage message) {
        showMessage(message);
    }
}
