package com.melsato.analysis;

import com.melsato.BaseException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * History of visited locations for a "Back" action. The last entry is the current location;
 * {@link #backward()} drops it and returns the one before. While disabled, {@link #add(Object)} is
 * ignored, so that moving back does not record the move as a new visit.
 *
 * @param <T> the location key type
 */
public class NavigationHistory<T> {
    /** Name of the property fired whenever the history changes. */
    public static final String HISTORY_PROPERTY = "history";

    private final List<T> entries = new ArrayList<T>();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private boolean enabled = true;

    /**
     * Records a visit to key. Ignored while disabled, for null, or when key is already the current
     * location.
     */
    public synchronized void add(T key) {
        if (!enabled || key == null) {
            return;
        }
        // Only repeats of the current location are dropped: visiting A, B, B records A, B, while
        // A, B, A is kept in full.
        if (!entries.isEmpty() && key.equals(entries.get(entries.size() - 1))) {
            return;
        }
        entries.add(key);
        fireChange();
    }

    public synchronized void clear() {
        // A change is fired even when the history was already empty.
        entries.clear();
        fireChange();
    }

    /**
     * Moves back one location.
     *
     * @return the location before the current one, which becomes the current one
     * @throws BaseException if there is no earlier location
     */
    public synchronized T backward() throws BaseException {
        if (!hasBack()) {
            throw new NoHistoryException();
        }
        // hasBack guarantees at least two entries, so one is left after the removal; [A, B, C]
        // returns B and leaves [A, B].
        entries.remove(entries.size() - 1);
        T key = entries.get(entries.size() - 1);
        fireChange();
        return key;
    }

    /**
     * @return true if there is a location to go back to
     */
    public synchronized boolean hasBack() {
        // A single entry is the current location with nothing before it.
        return entries.size() > 1;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The listener is told of every change of the history; the new value is the current result of
     * {@link #hasBack()}.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * This runs inside synchronized methods, so listeners are called while this history's lock is
     * held.
     */
    private void fireChange() {
        // Old and new values may be equal; a null old value makes sure the event is delivered.
        changeSupport.firePropertyChange(HISTORY_PROPERTY, null, Boolean.valueOf(hasBack()));
    }

    /** Thrown by backward() when there is nothing to go back to. */
    private static final class NoHistoryException extends BaseException {
        private static final long serialVersionUID = 1L;

        NoHistoryException() {
            super("There is no earlier location to go back to");
        }
    }
}
