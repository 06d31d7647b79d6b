/*
 * Re-evaluates a boolean function and sets an Action's enabled state from the result each time a
 * list selection change settles.
 */
package com.melsato.amplicons.view;

import com.melsato.F0;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ActionEnablerListSelectionListener implements ListSelectionListener {
    private final Action action;
    private final F0<Boolean> enableF;
    public ActionEnablerListSelectionListener(Action action, F0<Boolean> enableF) {
        this.action = action;
        this.enableF = enableF;
    }

    @Override public void valueChanged(ListSelectionEvent e) {
        // Adjusting events arrive in a series while the selection is still moving, so only the
        // final event of each change re-evaluates the function.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(enableF.call());
        }
    }
}
