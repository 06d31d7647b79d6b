/*
 * Keeps a counting multiset as a LinkedHashMap from each distinct element to a one-slot int array
 * holding its count, plus a running total size and a modification counter. add and remove change a
 * count in place and drop the key when it falls to zero, so contains and uniqueSet see only
 * elements still present. The iterator walks the map entries and repeats each key as often as its
 * count, and it shares modCount with the outer methods to notice changes made behind its back.
 */
package com.melsato;

import java.util.AbstractCollection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A counting multiset in insertion order of its distinct elements. Null elements are allowed.
 */
public class BagImpl<T> extends AbstractCollection<T> implements Bag<T> {

    /** Count per distinct element; a count is never zero. */
    private final Map<T, int[]> counts = new LinkedHashMap<T, int[]>();
    /**
     * Sum of all counts, kept up to date so size() never has to add up the map.
     */
    private int size = 0;
    private int modCount = 0;

    public BagImpl() {
    }

    @Override
    public boolean add(T t) {
        // The one-slot array lets an existing count be raised in place without a second put;
        // adding "a" twice leaves {a=[2]} and size 2.
        int[] count = counts.get(t);
        if (count == null) {
            counts.put(t, new int[] {1});
        } else {
            count[0]++;
        }
        size++;
        modCount++;
        return true;
    }

    @Override
    public boolean remove(Object o) {
        int[] count = counts.get(o);
        if (count == null) {
            return false;
        }
        // Removing the key at zero keeps the rule that no stored count is zero, which contains and
        // uniqueSet rely on.
        if (--count[0] == 0) {
            counts.remove(o);
        }
        size--;
        modCount++;
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return counts.containsKey(o);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        counts.clear();
        size = 0;
        modCount++;
    }

    @Override
    public Set<T> uniqueSet() {
        return new LinkedHashSet<T>(counts.keySet());
    }

    /**
     * Yields each element as often as it is counted.
     */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private final Iterator<Map.Entry<T, int[]>> entries = counts.entrySet().iterator();
            private Map.Entry<T, int[]> current = null;
            // How many more times the current entry's key is still to be returned.
            private int leftOfCurrent = 0;
            private boolean canRemove = false;
            private int expectedModCount = modCount;

            @Override
            public boolean hasNext() {
                return leftOfCurrent > 0 || entries.hasNext();
            }

            @Override
            public T next() {
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                // A new entry is fetched only once the current one is used up, so {a=[2], b=[1]}
                // yields a, a, b.
                if (leftOfCurrent == 0) {
                    if (!entries.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    current = entries.next();
                    leftOfCurrent = current.getValue()[0];
                }
                leftOfCurrent--;
                canRemove = true;
                return current.getKey();
            }

            @Override
            public void remove() {
                if (!canRemove) {
                    throw new IllegalStateException();
                }
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                canRemove = false;
                int[] count = current.getValue();
                // The last occurrence is removed through the entry iterator so the map walk stays
                // valid, and expectedModCount is then brought level so the iterator's own removals
                // do not trip the check.
                if (--count[0] == 0) {
                    entries.remove();
                }
                size--;
                modCount++;
                expectedModCount = modCount;
            }
        };
    }
}
