package com.melsato.ui.action;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Makes the buttons of a dialog's button bar from its actions, and wires the default button
 * (Enter) and the Escape key on the dialog's root pane.
 */
public final class ActionBarFactory {

    /**
     * One key per root pane, so a later create() on the same root pane replaces the Escape
     * binding.
     */
    private static final String ESCAPE_ACTION_KEY = "ActionBarFactory.escape";

    /**
     * Kinds of button bar; they give the meaning of the actions passed to
     * {@link ActionBarFactory#create(BarType, Action[], JRootPane)}.
     */
    public enum BarType {
        /** One action, closing the dialog; it is the default button and also bound to Escape. */
        Close,
        /** Two actions, OK (the default button) then Cancel (bound to Escape). */
        OkCancel
    }

    private ActionBarFactory() {
    }

    /**
     * @param type     kind of bar
     * @param actions  the bar's actions, in the order the type expects
     * @param rootPane root pane of the dialog; may be null, then no keys are bound
     * @return one button per action, in order, ready to be laid out right-aligned
     */
    public static Component[] create(final BarType type, final Action[] actions, final JRootPane rootPane) {
        // An empty action array gives no buttons and binds no keys.
        final JButton[] buttons = new JButton[actions.length];
        for (int i = 0; i < actions.length; i++) {
            buttons[i] = new JButton(actions[i]);
        }
        if (rootPane != null && actions.length > 0) {
            final Action escapeAction;
            switch (type) {
                case Close:
                    escapeAction = actions[0];
                    break;
                case OkCancel:
                // OkCancel and any other type bind Escape to the last action.
                default:
                    escapeAction = actions[actions.length - 1];
                    break;
            }
            // The first button is always the default (Enter), whatever the type.
            rootPane.setDefaultButton(buttons[0]);
            // Bound for the whole window, so Escape works from any field.
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_ACTION_KEY);
            rootPane.getActionMap().put(ESCAPE_ACTION_KEY, escapeAction);
        }
        return buttons;
    }
}
