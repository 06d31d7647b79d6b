/*
 * Immutable record of one property change, created only inside this package, where the hub's
 * createChange stamps it with the hub's current model; the final getters keep subclasses from
 * altering what listeners read.
 */
package com.melsato.observer;

/**
 * A property of the source changed from the old to the new value.
 */
public class ChangeEvent<T> extends ModelEvent<T> {

    /**
     * Any enum constant may name the property; no enum type is fixed per model.
     */
    private final Enum<?> property;
    private final Object oldValue;
    private final Object newValue;

    ChangeEvent(T model, Object source, Enum<?> property, Object oldValue, Object newValue) {
        super(model, source);
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public final Enum<?> getProperty() {
        return property;
    }

    public final Object getOldValue() {
        return oldValue;
    }

    public final Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return "ChangeEvent[source=" + getSource() + ", property=" + property + ", old=" + oldValue + ", new="
                + newValue + "]";
    }
}
