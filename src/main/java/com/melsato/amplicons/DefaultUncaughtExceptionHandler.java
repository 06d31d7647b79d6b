/*
 * Thread-level handler for otherwise uncaught throwables: each is logged with the thread's name,
 * then passed to an out-of-memory notifier together with the GUI-mode flag.
 */
package com.melsato.amplicons;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultUncaughtExceptionHandler implements
        Thread.UncaughtExceptionHandler {
    private final Log log = LogFactory.getLog(this.getClass());
    private final OutOfMemoryNotifier oomNotifier = new OutOfMemoryNotifierImpl();
    private final boolean guiMode;

    /**
     * The no-argument form assumes GUI mode.
     */
    public DefaultUncaughtExceptionHandler() {
        this(true);
    }

    public DefaultUncaughtExceptionHandler(final boolean guiMode) {
        this.guiMode = guiMode;
    }

    public void uncaughtException(final Thread t, final Throwable throwable) {
        this.log.error("Uncaught exception Thread=[" + t.getName() + ']',
                throwable);
        this.oomNotifier.notifyOnOutOfMemoryError(throwable, this.guiMode, true);
    }
}
