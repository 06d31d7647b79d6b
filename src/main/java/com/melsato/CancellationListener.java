package com.melsato;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an action when cancellation of one task of a {@link MultiProgressModel} is requested. The
 * action runs at most once.
 */
public class CancellationListener implements MultiProgressListener {

    private static final Log LOG = LogFactory.getLog(CancellationListener.class);

    private final MultiProgressModel model;
    private final Object key;
    private final Runnable onCancel;
    private boolean done = false;

    public CancellationListener(MultiProgressModel model, Object key, Runnable onCancel) {
        this.model = model;
        this.key = key;
        this.onCancel = onCancel;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public void cancelRequested() {
        // Checking and setting the flag under the lock makes the action run only once, even with
        // concurrent requests.
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
        }
        // The action runs outside the lock, so a slow or reentrant action does not block other
        // requests.
        LOG.debug("Cancel requested for task " + key + " of " + model);
        onCancel.run();
    }
}
