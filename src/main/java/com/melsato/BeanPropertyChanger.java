package com.melsato;

import java.lang.reflect.Field;

/**
 * Changes the observable properties of a bean and reports each change. The value is stored in the
 * bean field named after the property constant ({@link Utilities#beanName(Enum)}, e.g.
 * {@code MidSelectedList} is stored in {@code midSelectedList}); the field may be private or
 * final. Subclasses pass the change on, normally to the bean's {@code firePropertyChange}.
 *
 * @param <P> the enum naming the bean's properties
 */
public abstract class BeanPropertyChanger<P extends Enum<P>> {

    private final Object bean;

    /**
     * @param bean the bean whose fields are changed
     */
    public BeanPropertyChanger(final Object bean) {
        this.bean = bean;
    }

    /**
     * Stores the new value in the property's field, then calls {@link #fire} with the old and new
     * values.
     *
     * @param property the property to change
     * @param newValue its new value
     * @throws IllegalArgumentException when the bean has no such field or the value does not fit it
     */
    public void change(final P property, final Object newValue) {
        final String name = Utilities.beanName(property);
        final Field field = findField(name);
        final Object oldValue;
        try {
            // The old value is read first so listeners get both values.
            oldValue = field.get(bean);
            // Final instance fields can be set only because setAccessible(true) was called. A
            // value of the wrong type throws IllegalArgumentException here.
            field.set(bean, newValue);
        } catch (final IllegalAccessException e) {
            // Wrapped unchecked, because change declares no checked exceptions.
            throw new IllegalStateException("Cannot set field '" + name + "' of " + bean.getClass().getName(), e);
        }
        // Fired only after the store, so listeners that read the bean see the new value.
        fire(property, name, oldValue, newValue);
    }

    private Field findField(final String name) {
        // Walks up from the runtime class, so fields declared in superclasses are found. A
        // subclass field with the same name is taken first.
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (final NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the hierarchy declares the field.
        throw new IllegalArgumentException("No field '" + name + "' in " + bean.getClass().getName());
    }

    /**
     * Reports a change that has been stored.
     *
     * @param propertyEnum the property changed
     * @param propertyName its bean property name
     * @param oldValue the value before the change
     * @param newValue the value after the change
     */
    protected abstract void fire(P propertyEnum, String propertyName, Object oldValue, Object newValue);
}
