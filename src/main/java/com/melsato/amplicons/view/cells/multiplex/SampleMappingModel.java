/*
 * Tracks how many sample mappings are defined out of a total, and publishes a progress text to
 * property change listeners. Setting the count or the total rebuilds the text and passes it to
 * setFillProgress, which hands it to a BeanPropertyChanger. The changer's overridden fire hook
 * forwards the change into this model's PropertyChangeSupport, which notifies the listeners added
 * through the public methods.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.BeanPropertyChanger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class SampleMappingModel {

    /**
     * Bound properties of this model.
     */
    public static enum SampleModelProperty {

        /**
         * progress text of the mapping
         */
        FillProgress,
        /**
         * whether the mapping can be accepted
         */
        Okable};
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private final BeanPropertyChanger changer;

    private int fillCount = 0;
    private int fillTotal = 0;

    /**
     * Until a count or total setter runs, the text keeps this shorter form rather than the "x / y
     * Mappings Defined" form.
     */
    private String fillProgress = "0/0";
    /**
     * @return the fillProgress
     */
    public final String getFillProgress() {
        return fillProgress;
    }

    /**
     * @param fillProgress the fillProgress to set
     */
    public final void setFillProgress(final String fillProgress) {
        // The value is not stored here directly; it goes through the changer, whose fire hook
        // reports it via firePropertyChange.
        this.changer.change(SampleModelProperty.FillProgress, fillProgress);
    }

    /**
     * @return the fillCount
     */
    public final int getFillCount() {
        return fillCount;
    }

    /**
     * @param fillCount the fillCount to set
     */
    public final void setFillCount(int fillCount) {
        this.fillCount = fillCount;
        // Each setter rebuilds the text, so setting the count and then the total sends two
        // updates.
        updateFillDescription();
    }

    /**
     * @return the fillTotal
     */
    public final int getFillTotal() {
        return fillTotal;
    }

    /**
     * @param fillTotal the fillTotal to set
     */
    public final void setFillTotal(int fillTotal) {
        this.fillTotal = fillTotal;
        updateFillDescription();
    }

    final void updateFillDescription() {
        // For example, a count of 3 and a total of 8 give "3 / 8 Mappings Defined".
        String fp = getFillCount()
                + " / " + getFillTotal();
        fp += " Mappings Defined";
        setFillProgress(fp);
    }

    public SampleMappingModel() {
        // The anonymous subclass binds the changer's events to this model's listener list.
        this.changer = new BeanPropertyChanger(this) {
            @Override
            protected void fire(Enum propertyEnum, String property, Object oldValue, Object newValue) {
                SampleMappingModel.this.firePropertyChange(property, oldValue, newValue);
            }
        };
    }

    public final void addPropertyChangeListener(final PropertyChangeListener listener) {
        this.changeSupport.addPropertyChangeListener(listener);
    }

    public final void removePropertyChangeListener(final PropertyChangeListener listener) {
        this.changeSupport.removePropertyChangeListener(listener);
    }

    private void firePropertyChange(final String propertyName, Object oldValue, Object newValue) {
        this.changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
