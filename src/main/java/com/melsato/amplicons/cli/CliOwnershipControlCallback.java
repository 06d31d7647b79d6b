/*
 * Routes the ownership-control messages built by the shared base class to the CLI. Each message is
 * shown as a warning through the CliFeedback given to the constructor.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.AbstractOwnershipControlCallback;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.project.AmpliconProject;

/**
 * Ownership control callback for the CLI.
 */
public final class CliOwnershipControlCallback
    extends AbstractOwnershipControlCallback {

    private final CliFeedback _feedback;

    public CliOwnershipControlCallback(final AmpliconProject project,
                                       final String customMessage,
                                       final CliFeedback feedback) {
        super(project, customMessage);
        _feedback = feedback;
    }

    @Override
    protected void show(final String message) {
        // Messages go to the warning channel of the feedback passed at construction, not to
        // standard output.
        _feedback.warn(message);
    }

}
