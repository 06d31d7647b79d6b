/*
 * Runner callback for executing CLI scripts from the GUI. Messages are delegated to a deferred
 * handler created with an empty input description and the heading "Script running failed".
 * Feedback goes through GuiCliFeedback, and each input description records the reader's name and
 * line.
 */
package com.melsato.amplicons.view;

import com.melsato.AccountingReader;
import com.melsato.amplicons.cli.CliRunnerCallback;
import com.melsato.amplicons.cli.DeferredCliMessageHandler;
import com.melsato.amplicons.cli.DelegatingCliMessageHandler;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.GuiCliFeedback;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;
import com.melsato.amplicons.cli.engine.LineF;
import com.melsato.amplicons.cli.engine.NoOpLineF;

public final class CliScriptCallback extends DelegatingCliMessageHandler implements CliRunnerCallback {
    private final CliUtils cliUtils;
    
    public CliScriptCallback(CliUtils cliUtils) {
        super(new DeferredCliMessageHandler(cliUtils, new InputDescriptionImpl(), "Script running failed"));
        this.cliUtils = cliUtils;
    }

    /**
     * Both stdin hooks do nothing here: the notification is ignored, and every line-handler
     * request gets a NoOpLineF.
     */
    @Override public void notifyUsingStdin(Context context) {}
    @Override public LineF getLineF(Context context, CliFeedback feedback) { return new NoOpLineF(); }

    @Override
    public CliFeedback getFeedback(InputDescription inputDescription) {
        return new GuiCliFeedback();
    }

    @Override
    public InputDescription getInputDescription(Context context, AccountingReader reader) {
        // Built from the reader's name and its getLine value at the moment of the call.
        return new InputDescriptionImpl(reader.getName(), reader.getLine());
    }
}
