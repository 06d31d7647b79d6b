package com.melsato.analysis.gui.util;

/**
 * An object with an explicit cleanup hook. Callers invoke {@link #finalize()} themselves when the
 * object is dropped, so it releases listeners and references that would otherwise keep large
 * structures alive.
 */
public interface Finalizable {

    /**
     * Releases references and listeners. Must be safe to call more than once.
     */
    void finalize();
}
