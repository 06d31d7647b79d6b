/*
 * Gives MIDSequenceWrapper lists the same order as MIDSequenceComparator: ungrouped first, then by
 * group name, then by name.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.MIDGroup;

import java.util.Comparator;

public class MIDSequenceWrapperComparator implements Comparator<MIDSequenceWrapper> {

    private static final NumericalStringComparator nsc = new NumericalStringComparator();

    public final int compare(MIDSequenceWrapper o1, MIDSequenceWrapper o2) {

        // Both wrappers need a non-null delegate, or this throws NullPointerException.
        MIDGroup g1 = o1.getDelegate().getMIDGroup();
        MIDGroup g2 = o2.getDelegate().getMIDGroup();

        String name1 = o1.getName();
        String name2 = o2.getName();

        if (g1 == null) {
            if (g2 == null) return nsc.compare(name1, name2);
            else return -1;
        } else if (g2 == null) return 1;

        // Equal group names fall back to the wrapper names, so the MIDs of same-named groups
        // interleave.
        int groupCompare = nsc.compare(g1.getName(), g2.getName());
        if (groupCompare == 0) return nsc.compare(name1, name2);
        else return groupCompare;
    }
}
