package com.melsato.amplicons.view.cells.multiplex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted by a comparator; each added element goes to its
 * sorted position, after any elements that compare equal to it.
 * 
 * @param <T> the element type
 */
public class SortedListModel<T> extends AbstractListModel<T> {

    private static final long serialVersionUID = 1L;

    private final Comparator<? super T> comparator;

    private final List<T> elements = new ArrayList<T>();

    /**
     * @param comparator decides the order of the elements
     */
    public SortedListModel(Comparator<? super T> comparator) {
        super();
        this.comparator = comparator;
    }

    @Override
    public int getSize() {
        return elements.size();
    }

    @Override
    public T getElementAt(int index) {
        return elements.get(index);
    }

    /**
     * Inserts the element at its sorted position.
     */
    public void add(T element) {
        int low = 0;
        int high = elements.size();
        // Finds the first position whose element sorts after the new one.
        while (low < high) {
            // The unsigned shift halves the sum correctly even if low + high overflowed int.
            int mid = (low + high) >>> 1;
            // Using <= skips past equal elements, so a newcomer lands after them and keeps
            // insertion order. For example, adding 3 to [1, 3, 3, 5] inserts at index 3.
            if (comparator.compare(elements.get(mid), element) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        elements.add(low, element);
        // Fired after the list changed, for the single inserted index.
        fireIntervalAdded(this, low, low);
    }

    /**
     * Removes the first occurrence of the element (by equals).
     * 
     * @return true when the element was found and removed
     */
    public boolean removeElement(Object element) {
        // Uses equals; a null argument matches a null element.
        int index = elements.indexOf(element);
        if (index < 0) {
            return false;
        }
        // Removed by index so the event names exactly the slot that went.
        elements.remove(index);
        fireIntervalRemoved(this, index, index);
        return true;
    }

    /**
     * Removes every element.
     */
    public void clear() {
        int size = elements.size();
        if (size > 0) {
            elements.clear();
            // One event covers the whole former range 0 to size - 1; an empty model fires nothing.
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    /**
     * @return the last element
     * @throws java.util.NoSuchElementException when the model is empty
     */
    public T lastElement() {
        if (elements.isEmpty()) {
            throw new java.util.NoSuchElementException();
        }
        return elements.get(elements.size() - 1);
    }
}
