/*
 * Holds per-reference sample counts: a total sample count plus five filtered counts, one for each
 * variant status filter, each set and read through plain accessors. getFilteredSampleCount maps a
 * status predicate to its counter by reference identity, so callers must pass one of the shared
 * StatusPredicates constants.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.Predicate;
import com.melsato.amplicons.project.Variant;
import com.melsato.analysis.gui.align.StatusPredicates;

public class RefSampleMetaData {
    private int sampleCount = 0;

    /**
     * The filtered counters are independent fields; nothing here keeps them consistent with each
     * other or with sampleCount, so callers set each one.
     */
    private int filteredAllCount = 0;
    private int filteredAPCount = 0;
    private int filteredAcceptedCount = 0;
    private int filteredPutativeCount = 0;
    private int filteredRejectedCount = 0;

    public final int getFilteredAcceptedCount() {
        return filteredAcceptedCount;
    }

    public final void setFilteredAcceptedCount(final int filteredAcceptedCount) {
        this.filteredAcceptedCount = filteredAcceptedCount;
    }

    public final int getFilteredPutativeCount() {
        return filteredPutativeCount;
    }

    public final void setFilteredPutativeCount(final int filteredPutativeCount) {
        this.filteredPutativeCount = filteredPutativeCount;
    }

    public final int getFilteredRejectedCount() {
        return filteredRejectedCount;
    }

    public final void setFilteredRejectedCount(final int filteredRejectedCount) {
        this.filteredRejectedCount = filteredRejectedCount;
    }

    public final int getFilteredSampleCount(final Predicate<Variant> variantStatusType) {
        // The checks use == rather than equals, so an equal but distinct predicate object matches
        // none of the branches.
        if (variantStatusType == StatusPredicates.ALL) {
            return filteredAllCount;
        } else if (variantStatusType == StatusPredicates.ACCEPTED_AND_PUTATIVE) {
            return filteredAPCount;
        } else if (variantStatusType == StatusPredicates.ACCEPTED) {
            return filteredAcceptedCount;
        } else if (variantStatusType == StatusPredicates.PUTATIVE) {
            return filteredPutativeCount;
        } else if (variantStatusType == StatusPredicates.REJECTED) {
            return filteredRejectedCount;
        }
        // Any predicate other than the five constants gives 0 rather than an error.
        return 0;
    }

    @Override
    public final String toString() {
        // The text lists the five filtered counts under short labels and leaves out sampleCount.
        String s = "RefSampleMetaData ";
        s += " ac:" + filteredAcceptedCount;
        s += " pc:" + filteredPutativeCount;
        s += " rc:" + filteredRejectedCount;
        s += " ap:" + filteredAPCount;
        s += " all:" + filteredAllCount;
        return s;
    }

    public final int getSampleCount() {
        return sampleCount;
    }

    public final void setSampleCount(final int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public final int getFilteredAllCount() {
        return filteredAllCount;
    }

    public final void setFilteredAllCount(final int filteredAllCount) {
        this.filteredAllCount = filteredAllCount;
    }

    public final int getFilteredAPCount() {
        return filteredAPCount;
    }

    public final void setFilteredAPCount(final int filteredAPCount) {
        this.filteredAPCount = filteredAPCount;
    }
}
