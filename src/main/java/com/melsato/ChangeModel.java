package com.melsato;

import com.jgoodies.binding.beans.Model;

/**
 * Base of the bound beans whose observable properties are all changed through {@link #changer},
 * which stores the value in the field named after the property and fires the property change.
 *
 * @param <P> the enum naming the bean's properties
 */
public abstract class ChangeModel<P extends Enum<P>> extends Model {

    private static final long serialVersionUID = 1L;

    /** Changes a property of this bean and notifies its property change listeners. */
    protected final transient BeanPropertyChanger<P> changer = new BeanPropertyChanger<P>(this) {
        @Override
        protected void fire(final P propertyEnum, final String propertyName, final Object oldValue,
                final Object newValue) {
            // The bean's own listeners receive the change with the bean as its source.
            firePropertyChange(propertyName, oldValue, newValue);
        }
    };

    protected ChangeModel() {
        super();
    }
}
