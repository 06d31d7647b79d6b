/*
 * A bindable bean with one boolean property, Available, which starts false. setAvailable hands the
 * change to a BeanPropertyChanger whose fire hook forwards it to Model.firePropertyChange, so
 * listeners bound by property name are notified.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.BeanPropertyChanger;
import com.jgoodies.binding.beans.Model;

public class CoverageChartAvailableBean extends Model {

    public enum Property {
        Available
    }

    private final BeanPropertyChanger<Property> changer;

    public CoverageChartAvailableBean() {
        // The anonymous subclass is needed because firePropertyChange is protected in Model.
        changer = new BeanPropertyChanger<Property>(this) {
            @Override
            protected void fire(Property propertyEnum, String property, Object oldValue, Object newValue) {
                CoverageChartAvailableBean.this.firePropertyChange(property, oldValue, newValue);
            }
        };
    }

    boolean available = false;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        changer.change(Property.Available, available);
    }
}
