package com.melsato.observer;

/**
 * An object was added to a list of the source. The list category is usually the class of the
 * added record.
 */
public class AdditionEvent<T> extends ModelEvent<T> {

    private final Object addedObject;
    private final Object listCategory;
    private final int index;

    AdditionEvent(T model, Object source, Object addedObject, Object listCategory, int index) {
        super(model, source);
        this.addedObject = addedObject;
        this.listCategory = listCategory;
        this.index = index;
    }

    public final Object getAddedObject() {
        return addedObject;
    }

    public final Object getListCategory() {
        return listCategory;
    }

    /**
     * Position in the list, or -1 when not known.
     */
    public final int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "AdditionEvent[source=" + getSource() + ", added=" + addedObject + ", category=" + listCategory
                + ", index=" + index + "]";
    }
}
