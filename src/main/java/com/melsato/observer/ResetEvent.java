package com.melsato.observer;

/**
 * The content of the source was replaced as a whole.
 */
public class ResetEvent<T> extends ModelEvent<T> {

    /**
     * Carries only the source; a listener must re-read the whole content.
     */
    ResetEvent(T model, Object source) {
        super(model, source);
    }
}
