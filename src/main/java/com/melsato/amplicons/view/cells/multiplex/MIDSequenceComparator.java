/*
 * Orders MIDSequences with ungrouped ones first, then by group name, then by MID name, comparing
 * all names with NumericalStringComparator.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;

import java.util.Comparator;

public class MIDSequenceComparator implements Comparator<MIDSequence> {

    private final static NumericalStringComparator NSC = new NumericalStringComparator();

    public final int compare(MIDSequence o1, MIDSequence o2) {

        MIDGroup g1 = o1.getMIDGroup();
        MIDGroup g2 = o2.getMIDGroup();

        String name1 = o1.getName();
        String name2 = o2.getName();

        // A null group sorts before any group, and two ungrouped MIDs are compared by name.
        if (g1 == null) {
            if (g2 == null) return NSC.compare(name1, name2);
            else return -1;
        } else if (g2 == null) return 1;

        // Groups are compared by name only, so distinct groups with equal names mix their MIDs by
        // name.
        int groupCompare = NSC.compare(g1.getName(), g2.getName());
        if (groupCompare == 0) return NSC.compare(name1, name2);
        else return groupCompare;
    }
}
