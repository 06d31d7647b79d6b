package com.melsato.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * An {@link ActionPerformer} whose work runs after the pending events, so the button press
 * (or menu close) is painted before it starts.
 */
public abstract class ActionPerformerLater extends ActionPerformer {

    private static final long serialVersionUID = 4493580961706287519L;

    public ActionPerformerLater(final ActionInfo actionInfo) {
        super(actionInfo);
    }

    /**
     * Queues {@link #actionPerformedLater(ActionEvent)} on the event dispatch thread.
     */
    public final void actionPerformed(final ActionEvent e) {
        // Queued behind pending events, so the pressed button or closed menu is repainted before
        // the work runs. Final, so subclasses cannot bypass the queuing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                actionPerformedLater(e);
            }
        });
    }

    /**
     * The action's work; runs on the event dispatch thread.
     */
    protected abstract void actionPerformedLater(ActionEvent e);
}
