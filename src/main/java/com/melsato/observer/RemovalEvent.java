package com.melsato.observer;

/**
 * An object was removed from a list of the source. The list category is usually the class of the
 * removed record.
 */
public class RemovalEvent<T> extends ModelEvent<T> {

    private final Object removedObject;
    private final Object listCategory;

    /**
     * The constructor is package-private, so events are made through the hub's createRemoval.
     */
    RemovalEvent(T model, Object source, Object removedObject, Object listCategory) {
        super(model, source);
        this.removedObject = removedObject;
        this.listCategory = listCategory;
    }

    /**
     * The object that was removed, as passed to createRemoval.
     */
    public final Object getRemovedObject() {
        return removedObject;
    }

    public final Object getListCategory() {
        return listCategory;
    }

    @Override
    public String toString() {
        return "RemovalEvent[source=" + getSource() + ", removed=" + removedObject + ", category=" + listCategory + "]";
    }
}
