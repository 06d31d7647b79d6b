/*
 * Gives every ModelListener callback an empty body, so a subclass overrides only the callbacks it
 * needs and ignores the rest.
 */
package com.melsato.observer;

/**
 * A {@link ModelListener} that ignores every event; subclasses override what they need.
 */
public class ModelListenerAdapter<T> implements ModelListener<T> {

    public ModelListenerAdapter() {
    }

    @Override
    public void receiveAddition(AdditionEvent<T> event) {
    }

    @Override
    public void receiveRemoval(RemovalEvent<T> event) {
    }

    @Override
    public void receiveChange(ChangeEvent<T> event) {
    }

    @Override
    public void receiveMoving(MoveEvent<T> event) {
    }

    @Override
    public void receiveReset(ResetEvent<T> event) {
    }

    /**
     * Left empty, so any buffering of events between the batch calls is up to subclasses.
     */
    @Override
    public void batchingStarted() {
    }

    @Override
    public void batchingStopped() {
    }
}
