package com.melsato;

/**
 * Follows one task of a {@link MultiProgressModel}, identified by its key. The model drops the
 * listener when that task finishes or is cancelled.
 */
public interface MultiProgressListener {

    /**
     * The key of the followed task.
     */
    Object getKey();

    /**
     * Someone (usually the user) asked to cancel the task. The task itself is expected to stop
     * and then call {@link MultiProgressModel#cancel(Object)}.
     */
    void cancelRequested();
}
