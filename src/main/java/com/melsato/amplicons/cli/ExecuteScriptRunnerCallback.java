/*
 * Runner callback used while a script executes. Feedback and messages are routed to the wrapped
 * message handler. Each input position is described as nested inside the description of the
 * command that invoked the script. Stdin notification does nothing, and each line is processed by
 * a VerboseClosure.
 */
package com.melsato.amplicons.cli;

import com.melsato.AccountingReader;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;
import com.melsato.amplicons.cli.engine.LineF;

import java.io.File;

final class ExecuteScriptRunnerCallback extends DelegatingCliMessageHandler implements CliRunnerCallback {
    private final CliFeedback _baseFeedback;
    private final CliUtils _cliUtils;
    private final InputDescription _inputDescription;
    
    ExecuteScriptRunnerCallback(final CliUtils cliUtils, final InputDescription inputDescription, final CliMessageHandler messageHandler, final CliFeedback baseFeedback, final File scriptFile) {
        super(messageHandler);
        
        _cliUtils = cliUtils;
        _inputDescription = inputDescription;
        _baseFeedback = baseFeedback;
    }
    
    @Override
    public void notifyUsingStdin(final Context context) {
        return;
    }
    
    @Override
    public CliFeedback getFeedback(final InputDescription inputDescription) {
        // Feedback is bound to the given description and reports through the wrapped handler.
        return _baseFeedback.withInputDescription(inputDescription, _delegate);
    }

    @Override
    public InputDescription getInputDescription(final Context context, final AccountingReader reader) {
        // The child description takes the reader's name and current line; wrapping it in the
        // parent lets messages show both the calling location and the script line.
        final InputDescription childInputDescription = new InputDescriptionImpl(reader.getName(), reader.getLine());
        return new InputDescriptionImpl(_inputDescription, childInputDescription);
    }

    @Override
    public LineF getLineF(final Context context, final CliFeedback feedback) {
        return new VerboseClosure(_cliUtils, context, feedback);
    }
}
