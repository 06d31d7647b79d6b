package com.melsato.observer;

/**
 * An object was added to a list of the source. The list category is usually the class of the
 * added record.
 */
public class AdditionEvent<T> extends ModelEvent<T> {

    private final Object addedObject;
    private final Object listCategory;

    /**
     * The constructor is package-private, so events are made through the hub's createAddition.
     */
    AdditionEvent(T model, Object source, Object addedObject, Object listCategory) {
        super(model, source);
        this.addedObject = addedObject;
        this.listCategory = listCategory;
    }

    /**
     * The object that was added, as passed to createAddition.
     */
    public final Object getAddedObject() {
        return addedObject;
    }

    public final Object getListCategory() {
        return listCategory;
    }

    @Override
    public String toString() {
        return "AdditionEvent[source=" + getSource() + ", added=" + addedObject + ", category=" + listCategory + "]";
    }
}
