package com.melsato.ui.action;

import java.util.HashMap;

import javax.swing.Action;

/**
 * The actions of a view or presenter, keyed by their {@link ActionInfo}.
 */
public class ActionInfoMap extends HashMap<ActionInfo, Action> {

    private static final long serialVersionUID = 3920751432861539814L;

    /**
     * @param initialCapacity expected number of actions
     */
    public ActionInfoMap(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Registers the performer under its own {@link ActionInfo}.
     *
     * @return the action previously registered under that info, or null
     */
    public Action put(final ActionPerformer performer) {
        // The performer's info is the key, so a second performer with the same info replaces the
        // first.
        return put(performer.getActionInfo(), performer);
    }
}
