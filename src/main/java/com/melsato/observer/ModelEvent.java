package com.melsato.observer;

/**
 * Base of the events an {@link EventHub} delivers: the model the hub serves and the object the
 * event is about (its source). Events are immutable.
 */
public abstract class ModelEvent<T> {

    /**
     * The fields are final, but the model and source are held as given and are not copied.
     */
    private final T model;
    private final Object source;

    /**
     * Events refer to the model the hub holds when the event is created; it may be null.
     */
    protected ModelEvent(T model, Object source) {
        this.model = model;
        this.source = source;
    }

    /**
     * The model of the hub that created the event (null if the hub has none).
     */
    public final T getModel() {
        return model;
    }

    /**
     * The object the event is about, e.g. the owner of an added element or a changed record.
     */
    public final Object getSource() {
        return source;
    }
}
