package com.melsato.amplicons.view.cells.multiplex;

import java.util.Comparator;

/**
 * Orders mapping cells by the number of unique samples they show, then by the number of
 * non-empty mappings.
 */
public class MuxMappingRecordComparator implements Comparator<MuxMappingRecord> {

    @Override
    public final int compare(MuxMappingRecord o1, MuxMappingRecord o2) {
        // Sample counts decide first, ascending; for example, 3 samples sort before 4. Only a tie
        // falls through to non-null mapping counts.
        int startSign = sign(o1.getMux().getSamples().size(), o2.getMux().getSamples().size());
        if (startSign == 0) {
            return sign(o1.getNonNullMappingCount(), o2.getNonNullMappingCount());
        }
        return startSign;
    }

    /**
     * Returns -1, 0 or 1 without subtracting; for example, 2 against 5 gives -1.
     */
    private int sign(int x, int y) {
        return x == y ? 0 : (x < y ? -1 : 1);
    }
}
