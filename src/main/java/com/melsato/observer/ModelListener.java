package com.melsato.observer;

/**
 * Receives the events of an {@link EventHub} about a model of type T.
 */
public interface ModelListener<T> {

    /**
     * With EventHubAdapter, these are called on the firing thread; wrap the listener in
     * SwingModelListener to receive them on the Swing event thread.
     */
    void receiveAddition(AdditionEvent<T> event);

    void receiveRemoval(RemovalEvent<T> event);

    void receiveChange(ChangeEvent<T> event);

    void receiveMoving(MoveEvent<T> event);

    /**
     * Content was replaced as a whole, so a listener should re-read it rather than apply deltas.
     */
    void receiveReset(ResetEvent<T> event);

    /**
     * A batch of related events begins. Events are still delivered one by one; a listener may
     * buffer them until {@link #batchingStopped()}.
     */
    void batchingStarted();

    /**
     * The batch begun by {@link #batchingStarted()} ended.
     */
    void batchingStopped();
}
