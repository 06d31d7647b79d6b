package com.melsato;

/**
 * Progress of several concurrent tasks, each named by a key (any object, usually a fresh
 * {@code new Object()}).
 */
public interface MultiProgressModel {

    /**
     * The task with this key begins; enableCancel tells whether the user may cancel it.
     */
    void start(Object key, boolean enableCancel);

    /**
     * A short description of the current step of the task.
     */
    void setText(Object key, String text);

    /**
     * Progress of the task as a fraction from 0 to 1.
     */
    void setProgress(Object key, double fraction);

    /**
     * The task completed.
     */
    void finish(Object key);

    /**
     * The task stopped because it was cancelled.
     */
    void cancel(Object key);

    /**
     * Registers a listener for the task named by {@link MultiProgressListener#getKey()}; it is
     * told when cancellation of that task is requested, and dropped when the task finishes or is
     * cancelled.
     */
    void addMultiProgressListener(MultiProgressListener listener);
}
