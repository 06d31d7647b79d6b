/*
 * Supplies the GUI side of a project initialization run. Feedback goes through GuiCliFeedback,
 * messages are deferred under the title "Project initialization failed", and inputs are described
 * by the reader's name and current line.
 */
package com.melsato.amplicons.view;

import com.melsato.AccountingReader;
import com.melsato.amplicons.cli.AbstractProjectInitializationCallback;
import com.melsato.amplicons.cli.DeferredCliMessageHandler;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.GuiCliFeedback;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;

class NewProjectInitializationCallback extends AbstractProjectInitializationCallback {
    public NewProjectInitializationCallback(final CliUtils cliUtils) {
        super(
                cliUtils,
                new InputDescriptionImpl(),
                new DeferredCliMessageHandler(
                        cliUtils,
                        new InputDescriptionImpl(),
                        "Project initialization failed")
        );
    }
    
    /**
     * Returns a new GUI feedback object on each call and ignores the input description.
     */
    public CliFeedback getFeedback(InputDescription inputDescription) {
        return new GuiCliFeedback();
    }
    
    @Override
    public InputDescription getInputDescription(Context context, AccountingReader reader) {
        // Locates each input by the reader's name and current line, so reported messages can point
        // to where they arose.
        return new InputDescriptionImpl(reader.getName(), reader.getLine());
    }
}
