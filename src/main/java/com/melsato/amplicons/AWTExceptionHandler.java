/*
 * Passes each throwable given to handle either to the out-of-memory notifier, with the GUI flag
 * fixed at construction, or to the error log.
 */
package com.melsato.amplicons;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWTExceptionHandler {

  private final static Log LOG = LogFactory.getLog(AWTExceptionHandler.class);
  private boolean isGUI;
  private final OutOfMemoryNotifier oomNotifier = new OutOfMemoryNotifierImpl();

  public AWTExceptionHandler() {
    // The no-argument form runs in GUI mode.
    this(true);
  }

  public AWTExceptionHandler(boolean isGUI) {
    this.isGUI = isGUI;
  }

  public final void handle(Throwable parThrowable) {
    if (oomNotifier.isOutOfMemoryError(parThrowable)) {
      oomNotifier.notifyOnOutOfMemoryError(parThrowable, isGUI, true);
    } else {
      // Any failure while logging is swallowed, so it does not propagate out of handle.
      try {
        LOG.error("Exception caught in AWT " + parThrowable, parThrowable);
      } catch (Throwable ignore) {
        // empty
      }
    }
  }
}
