package com.melsato.amplicons.view.model;

import java.util.Comparator;

/**
 * Compares arrays element by element with an element comparator; the first unequal pair decides.
 * When one array is a prefix of the other, a flag decides whether the shorter one sorts first.
 * 
 * @param <T> the element type
 */
public final class ArrayComparator<T> implements Comparator<T[]> {

    private final Comparator<? super T> elementComparator;

    /**
     * True when a shorter array sorts before a longer one that starts with the same elements.
     */
    private final boolean shorterFirst;

    /**
     * @param elementComparator compares single elements
     * @param shorterFirst true to sort a prefix before the longer array (an ancestor path before
     *            its descendants), false to sort it after
     */
    public ArrayComparator(final Comparator<? super T> elementComparator, final boolean shorterFirst) {
        this.elementComparator = elementComparator;
        this.shorterFirst = shorterFirst;
    }

    @Override
    public int compare(final T[] a1, final T[] a2) {
        // Only the shared prefix is compared element by element; [a, b] against [a, b, c] ties on
        // both elements and is decided by length.
        final int common = Math.min(a1.length, a2.length);
        for (int i = 0; i < common; i++) {
            final int result = elementComparator.compare(a1[i], a2[i]);
            if (result != 0) {
                return result;
            }
        }
        if (a1.length == a2.length) {
            return 0;
        }
        final int shorterSign = shorterFirst ? -1 : 1;
        // With shorterFirst true, [a] against [a, b] gives -1 and [a, b] against [a] gives 1;
        // false swaps both signs, so the order stays antisymmetric.
        return a1.length < a2.length ? shorterSign : -shorterSign;
    }
}
