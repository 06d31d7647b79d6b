/*
 * Declares detection of out-of-memory throwables and their reporting, with GUI and abort flags.
 */
package com.melsato.amplicons;

public interface OutOfMemoryNotifier {

    public boolean isOutOfMemoryError(Throwable t);

    public void notifyOnOutOfMemoryError(Throwable t, boolean isGUI, boolean abort);
}
