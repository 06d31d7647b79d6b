package com.melsato.amplicons.view;

import com.melsato.F0;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ProjectLockListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/** Disables an {@link Action} when a read or write lock is taken and, on release, enables it as the enable
 * function decides. The enabled state is changed later on the Swing event thread. */
public final class ActionEnablerLockListener implements ProjectLockListener {
    /** Action to enable or disable depending on read/write lock status */
    private final Action _action;
    /** Whether to enable on read/write lock release. */
    private final F0<Boolean> _enableFunc;

    /**
     * Queues the change on the Swing event thread, since lock callbacks may come from other
     * threads; the value is fixed now, not when run.
     */
    private static void swingSetEnabled(final Action action, final boolean enabled) {
        Runnable runner = new Runnable() {
            @Override public void run() {
                action.setEnabled(enabled);
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    public ActionEnablerLockListener(Action action, F0<Boolean> enableFunc) {
        this._action = action;
        this._enableFunc = enableFunc;
    }

    /**
     * Enables the action on release only if the project can take a write lock at that moment.
     */
    public ActionEnablerLockListener(final Action action, final AmpliconProject project) {
        this._action = action;
        this._enableFunc = new F0<Boolean>() { @Override public Boolean call() { return project.isWriteLockable(); }};
    }

    @Override public void readLockTaken() { swingSetEnabled(_action, false); }
    /**
     * The enable function runs on the calling thread at release time, not on the event thread.
     */
    @Override public void readLockReleased() { swingSetEnabled(_action, _enableFunc.call()); }
    @Override public void writeLockTaken() { swingSetEnabled(_action, false); }
    @Override public void writeLockReleased() { swingSetEnabled(_action, _enableFunc.call()); }
}
