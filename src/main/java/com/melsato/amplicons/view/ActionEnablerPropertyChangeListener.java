/*
 * Re-evaluates a boolean function on every property change event and enables or disables an Action
 * with the result; the event's property name and values are not read, so any change triggers it.
 */
package com.melsato.amplicons.view;

import com.melsato.F0;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public final class ActionEnablerPropertyChangeListener implements PropertyChangeListener {
    private final Action action;
    private final F0<Boolean> enableF;
    public ActionEnablerPropertyChangeListener(Action action, F0<Boolean> enableF) {
        this.action = action;
        this.enableF = enableF;
    }

    @Override public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(enableF.call());
     }
}
