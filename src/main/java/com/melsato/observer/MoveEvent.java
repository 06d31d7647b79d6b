package com.melsato.observer;

/**
 * Elements of a list of the source were reordered.
 */
public class MoveEvent<T> extends ModelEvent<T> {

    /**
     * Carries only the source; a listener must re-read the list to learn the new order.
     */
    MoveEvent(T model, Object source) {
        super(model, source);
    }
}
