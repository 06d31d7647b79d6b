package com.melsato.ui;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs {@link #construct()} on a background thread and then {@link #finished()} on the event
 * dispatch thread, where {@link #getValue()} gives the value construct returned (null when it
 * failed with an exception).
 */
public abstract class SwingWorker {

    private static final Log LOG = LogFactory.getLog(SwingWorker.class);

    /**
     * Volatile, so finished() on the event dispatch thread sees the value written on the worker
     * thread.
     */
    private volatile Object value;
    private Thread thread;

    public SwingWorker() {
    }

    /**
     * Computes the value; runs on the worker thread.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread after {@link #construct()} has returned. Does nothing
     * by default.
     */
    public void finished() {
    }

    /**
     * @return the value produced by {@link #construct()}, null before it returned or if it failed
     */
    protected Object getValue() {
        return this.value;
    }

    /**
     * Starts the worker thread. A worker runs once; later calls do nothing.
     */
    public synchronized void start() {
        // Synchronized together with this check, so two concurrent calls still start only one
        // thread.
        if (this.thread != null) {
            return;
        }
        final Runnable doFinished = new Runnable() {
            public void run() {
                finished();
            }
        };
        this.thread = new Thread(new Runnable() {
            public void run() {
                try {
                    SwingWorker.this.value = construct();
                } catch (RuntimeException e) {
                    LOG.error("Background work failed", e);
                } catch (Error e) {
                    LOG.error("Background work failed", e);
                    // OutOfMemoryError is only logged. Other errors are rethrown after the finally
                    // block has already queued finished().
                    if (!(e instanceof OutOfMemoryError)) {
                        throw e;
                    }
                } finally {
                    // finished() is queued on every path, including failures, and getValue() is
                    // then null.
                    SwingUtilities.invokeLater(doFinished);
                }
            }
        }, "SwingWorker-" + getClass().getName());
        // Daemon, so an unfinished worker never keeps the JVM from exiting.
        this.thread.setDaemon(true);
        this.thread.start();
    }
}
