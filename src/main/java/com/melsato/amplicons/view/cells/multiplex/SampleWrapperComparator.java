package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.NumericalStringComparator;

import java.util.Comparator;

/**
 * Orders sample wrappers by name in numerical string order; wrappers without a name come first.
 */
public class SampleWrapperComparator implements Comparator<SampleWrapper> {

    private static final NumericalStringComparator nsc = new NumericalStringComparator();

    @Override
    public final int compare(SampleWrapper o1, SampleWrapper o2) {
        String name1 = o1.getName();
        String name2 = o2.getName();
        // Nulls are handled here so the numerical comparator never sees one; two unnamed wrappers
        // compare equal.
        if (name1 == null) {
            return name2 == null ? 0 : -1;
        } else if (name2 == null) {
            return 1;
        }
        return nsc.compare(name1, name2);
    }
}
