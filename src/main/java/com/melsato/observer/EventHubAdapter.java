package com.melsato.observer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The standard {@link EventHub}. Listeners are called in the order they were added, on the
 * thread that fires the event. A listener that throws is logged and the others are still told.
 * <p>
 * Batches: the first {@link #pushBatch()} tells the listeners batchingStarted (unless the hub is
 * silent then), and the matching last {@link #popBatch()} tells batchingStopped to those same
 * listeners that are still registered, so every listener sees balanced calls.
 */
public class EventHubAdapter<T> implements EventHub<T> {

    private static final Log LOG = LogFactory.getLog(EventHubAdapter.class);

    /**
     * Delivery iterates over a snapshot, so a listener may add or remove listeners while being
     * called; one removed during delivery still gets the current event.
     */
    private final List<ModelListener<T>> listeners = new CopyOnWriteArrayList<ModelListener<T>>();
    /**
     * This is volatile so that a change made on one thread is seen by threads that fire events.
     */
    private volatile boolean silent = false;
    private volatile T model;

    /**
     * The lock guards batchDepth and batchListeners. Listeners are called after the lock is
     * released, so no foreign code runs while it is held.
     */
    private final Object batchLock = new Object();
    private int batchDepth = 0;
    /** The listeners told batchingStarted for the open batch (empty if none were told). */
    private List<ModelListener<T>> batchListeners = new ArrayList<ModelListener<T>>(0);

    public EventHubAdapter() {
    }

    /**
     * The model the events are about; it is handed to every event created afterwards.
     */
    public void setModel(T model) {
        this.model = model;
    }

    @Override
    public void addListener(ModelListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ModelListener<T> listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public void pushBatch() {
        List<ModelListener<T>> toTell = null;
        synchronized (batchLock) {
            batchDepth++;
            // Only the outermost push tells listeners. If the hub is silent then, nobody is told
            // and batchListeners stays empty, so the matching pop tells nobody either.
            if (batchDepth == 1 && !silent) {
                // This snapshot means a listener added during the batch never gets batchingStopped
                // without batchingStarted.
                batchListeners = new ArrayList<ModelListener<T>>(listeners);
                toTell = batchListeners;
            }
        }
        if (toTell != null) {
            for (ModelListener<T> listener : toTell) {
                try {
                    listener.batchingStarted();
                } catch (RuntimeException e) {
                    LOG.error("Listener " + listener + " failed on batchingStarted", e);
                }
            }
        }
    }

    @Override
    public void popBatch() {
        List<ModelListener<T>> toTell = null;
        synchronized (batchLock) {
            // An unmatched pop is logged and ignored, so the depth never goes below zero.
            if (batchDepth == 0) {
                LOG.warn("popBatch without a matching pushBatch");
                return;
            }
            batchDepth--;
            if (batchDepth == 0) {
                toTell = batchListeners;
                // Cleared here so the next outermost batch starts with a fresh snapshot.
                batchListeners = new ArrayList<ModelListener<T>>(0);
            }
        }
        if (toTell != null) {
            for (ModelListener<T> listener : toTell) {
                // Listeners removed during the batch are skipped.
                if (!listeners.contains(listener)) {
                    continue;
                }
                try {
                    listener.batchingStopped();
                } catch (RuntimeException e) {
                    LOG.error("Listener " + listener + " failed on batchingStopped", e);
                }
            }
        }
    }

    @Override
    public AdditionEvent<T> createAddition(Object source, Object addedObject, Object listCategory, int index) {
        // The model is read at creation time, so setModel only affects events created later.
        return new AdditionEvent<T>(model, source, addedObject, listCategory);
    }

    @Override
    public void fireAddition(AdditionEvent<T> event) {
        // Silence is checked once per event; a setSilent call made during delivery does not stop
        // it.
        if (silent) {
            return;
        }
        for (ModelListener<T> listener : listeners) {
            try {
                listener.receiveAddition(event);
            } catch (RuntimeException e) {
                LOG.error("Listener " + listener + " failed on " + event, e);
            }
        }
    }

    @Override
    public RemovalEvent<T> createRemoval(Object source, Object removedObject, Object listCategory, int index) {
        return new RemovalEvent<T>(model, source, removedObject, listCategory);
    }

    @Override
    public void fireRemoval(RemovalEvent<T> event) {
        if (silent) {
            return;
        }
        for (ModelListener<T> listener : listeners) {
            try {
                listener.receiveRemoval(event);
            } catch (RuntimeException e) {
                LOG.error("Listener " + listener + " failed on " + event, e);
            }
        }
    }

    @Override
    public ChangeEvent<T> createChange(Object source, Enum<?> property, Object oldValue, Object newValue) {
        return new ChangeEvent<T>(model, source, property, oldValue, newValue);
    }

    @Override
    public void fireChange(ChangeEvent<T> event) {
        if (silent) {
            return;
        }
        for (ModelListener<T> listener : listeners) {
            try {
                listener.receiveChange(event);
            } catch (RuntimeException e) {
                LOG.error("Listener " + listener + " failed on " + event, e);
            }
        }
    }
}
