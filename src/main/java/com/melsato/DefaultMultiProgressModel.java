package com.melsato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link MultiProgressModel} without a display (used by the command line): it keeps track of
 * the running tasks and their listeners and logs the progress at debug level. Cancellation can be
 * asked for with {@link #requestCancel(Object)}; a graphical model may extend this class and call
 * it from its cancel button. Thread-safe.
 */
public class DefaultMultiProgressModel implements MultiProgressModel {

    private static final Log LOG = LogFactory.getLog(DefaultMultiProgressModel.class);

    /** Running tasks: key to whether the task may be cancelled. */
    private final Map<Object, Boolean> tasks = new HashMap<Object, Boolean>();
    private final Map<Object, List<MultiProgressListener>> listeners =
            new HashMap<Object, List<MultiProgressListener>>();

    public DefaultMultiProgressModel() {
    }

    @Override
    public synchronized void start(Object key, boolean enableCancel) {
        // Starting a running key again replaces its cancel flag and keeps its listeners.
        tasks.put(key, Boolean.valueOf(enableCancel));
        LOG.debug("Task started: " + key);
    }

    @Override
    public void setText(Object key, String text) {
        // Not synchronised because it only logs and touches no shared state.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Task " + key + ": " + text);
        }
    }

    @Override
    public void setProgress(Object key, double fraction) {
        if (LOG.isTraceEnabled()) {
            // For example, a fraction of 0.456 is logged as 46%.
            LOG.trace("Task " + key + ": " + Math.round(fraction * 100.0) + "%");
        }
    }

    @Override
    public synchronized void finish(Object key) {
        end(key);
        LOG.debug("Task finished: " + key);
    }

    @Override
    public synchronized void cancel(Object key) {
        end(key);
        LOG.debug("Task cancelled: " + key);
    }

    @Override
    public synchronized void addMultiProgressListener(MultiProgressListener listener) {
        // Listeners are kept by key even before the task starts. They are told of requests only
        // while the task runs with cancel enabled.
        List<MultiProgressListener> list = listeners.get(listener.getKey());
        if (list == null) {
            list = new ArrayList<MultiProgressListener>(1);
            listeners.put(listener.getKey(), list);
        }
        list.add(listener);
    }

    /**
     * Asks the running task with this key to stop by telling its listeners. Only tasks started
     * with enableCancel can be cancelled; returns whether the request was passed on.
     */
    public boolean requestCancel(Object key) {
        List<MultiProgressListener> toTell;
        synchronized (this) {
            // An unknown key, or a task started without enableCancel, gives false here.
            if (!Boolean.TRUE.equals(tasks.get(key))) {
                return false;
            }
            List<MultiProgressListener> list = listeners.get(key);
            // Copied under the lock, so the listener list can change while the listeners run.
            toTell = list == null ? new ArrayList<MultiProgressListener>(0)
                    : new ArrayList<MultiProgressListener>(list);
        }
        // Listeners run outside the lock, because the task may call back into the model.
        for (MultiProgressListener listener : toTell) {
            listener.cancelRequested();
        }
        // The task is not ended here; it stays registered until it calls finish or cancel.
        return true;
    }

    /**
     * Listeners are dropped with the task, so a task started again under the same key needs new
     * listeners.
     */
    private void end(Object key) {
        tasks.remove(key);
        listeners.remove(key);
    }
}
