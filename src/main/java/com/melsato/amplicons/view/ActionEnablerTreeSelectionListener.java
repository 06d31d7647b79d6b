/*
 * Re-evaluates a boolean function on every tree selection event and sets an Action's enabled state
 * from the result; there is no adjusting filter, so each event triggers it.
 */
package com.melsato.amplicons.view;

import com.melsato.F0;

import javax.swing.Action;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public final class ActionEnablerTreeSelectionListener implements TreeSelectionListener {
    private final Action action;
    private final F0<Boolean> enableF;
    public ActionEnablerTreeSelectionListener(Action action, F0<Boolean> enableF) {
        this.action = action;
        this.enableF = enableF;
    }

    @Override public void valueChanged(TreeSelectionEvent e) {
        action.setEnabled(enableF.call());
    }
}
