package com.melsato.observer;

/**
 * Delivers the events of a model of type T to registered {@link ModelListener}s.
 * <p>
 * While the hub is silent, fired events are dropped. Batches (see {@link #pushBatch()}) nest;
 * listeners are told when the outermost batch starts and stops, and still receive each event
 * as it is fired.
 */
public interface EventHub<T> {

    /**
     * With EventHubAdapter, listeners are called in the order they were added.
     */
    void addListener(ModelListener<T> listener);

    void removeListener(ModelListener<T> listener);

    /**
     * Opens a (possibly nested) batch. Every push must be matched by a {@link #popBatch()},
     * normally in a finally block.
     */
    void pushBatch();

    /**
     * Closes the innermost batch.
     */
    void popBatch();

    /**
     * True while fired events are being dropped.
     */
    boolean isSilent();

    /**
     * While silent, fired events reach no listener. Callers usually save the previous value and
     * restore it afterwards.
     */
    void setSilent(boolean silent);

    /**
     * The create methods only build an event; nothing is delivered until the matching fire method
     * is called.
     */
    AdditionEvent<T> createAddition(Object source, Object addedObject, Object listCategory, int index);

    void fireAddition(AdditionEvent<T> event);

    RemovalEvent<T> createRemoval(Object source, Object removedObject, Object listCategory, int index);

    void fireRemoval(RemovalEvent<T> event);

    ChangeEvent<T> createChange(Object source, Enum<?> property, Object oldValue, Object newValue);

    void fireChange(ChangeEvent<T> event);
}
