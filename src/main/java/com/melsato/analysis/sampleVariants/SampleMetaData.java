package com.melsato.analysis.sampleVariants;

import com.melsato.Predicate;
import com.melsato.amplicons.project.Variant;
import com.melsato.analysis.gui.align.StatusPredicates;

/**
 * Class representing extra sample metadata for a given sample (used as values of sampleMetaDataMap)
 * in {@link SampleSortData}.
 *
 */
public class SampleMetaData {
    
    /**
     * Only the three filtered counts are changed by updateCounts; variantCount and the
     * unsuppressed count are set directly.
     */
    private int variantCount = 0;
    private int unsuppressedVariantCount = 0;
    private int filteredAcceptedCount = 0;
    private int filteredPutativeCount = 0;
    private int filteredRejectedCount = 0;
    
    /**
     * Adjust global VariantStatus counts: the count for the old status is decremented
     * and the count for the new status is incremented.
     *
     * @param oldStatus VariantStatus of canonical variant before change;
     *          if not ACCEPTED, PUTATIVE or REJECTED, it is not counted
     * @param newStatus VariantStatus of canonical variant after change;
     *          if not ACCEPTED, PUTATIVE or REJECTED, it is not counted
     *
     * @see #getFilteredAcceptedCount()
     * @see #getFilteredPutativeCount()
     * @see #getFilteredRejectedCount()
     */
    public final void updateCounts(Variant.VariantStatus oldStatus, Variant.VariantStatus newStatus) {

        // A null or other status leaves the counts alone. Moving ACCEPTED to REJECTED gives
        // accepted -1 and rejected +1, so the total stays the same. Nothing stops a count from
        // going negative.
        if (oldStatus == Variant.VariantStatus.ACCEPTED) {
            int ac = getFilteredAcceptedCount();
            ac--;
            setFilteredAcceptedCount(ac);
        } else if (oldStatus == Variant.VariantStatus.PUTATIVE) {
            int pc = getFilteredPutativeCount();
            pc--;
            setFilteredPutativeCount(pc);
        } else if (oldStatus == Variant.VariantStatus.REJECTED) {
            int rc = getFilteredRejectedCount();
            rc--;
            setFilteredRejectedCount(rc);
        }

        // If old and new are the same status, the decrement and increment cancel out.
        if (newStatus == Variant.VariantStatus.ACCEPTED) {
            int ac = getFilteredAcceptedCount();
            ac++;
            setFilteredAcceptedCount(ac);
        } else if (newStatus == Variant.VariantStatus.PUTATIVE) {
            int pc = getFilteredPutativeCount();
            pc++;
            setFilteredPutativeCount(pc);
        } else if (newStatus == Variant.VariantStatus.REJECTED) {
            int rc = getFilteredRejectedCount();
            rc++;
            setFilteredRejectedCount(rc);
        }
    }

    public final int getFilteredAcceptedCount() {
        return filteredAcceptedCount;
    }
    public final void setFilteredAcceptedCount(int filteredAcceptedCount) {
        this.filteredAcceptedCount = filteredAcceptedCount;
    }
    public final int getFilteredPutativeCount() {
        return filteredPutativeCount;
    }
    public final void setFilteredPutativeCount(int filteredPutativeCount) {
        this.filteredPutativeCount = filteredPutativeCount;
    }
    public final int getFilteredRejectedCount() {
        return filteredRejectedCount;
    }
    public final void setFilteredRejectedCount(int filteredRejectedCount) {
        this.filteredRejectedCount = filteredRejectedCount;
    }

    /**
     * Returns sum of all filtered variant counts for <tt>variantStatusType</tt>.
     *
     * @param variantStatusType one of {@link StatusPredicates#ALL}, {@link StatusPredicates#ACCEPTED_AND_PUTATIVE},
     *          {@link StatusPredicates#ACCEPTED}, {@link StatusPredicates#PUTATIVE}, {@link StatusPredicates#REJECTED},
     *          and everything else will return zero.
     *
     * @return zero for invalid <tt>variantStatusType</tt> or actual sum total
     */
    public final int getFilteredVariantCount(Predicate<Variant> variantStatusType) {

        // Comparison is by reference, so only these shared predicate instances match; an equal but
        // different predicate gets 0.
        if (variantStatusType == StatusPredicates.ALL) {
            return filteredAcceptedCount + filteredPutativeCount + filteredRejectedCount;
        } else if (variantStatusType == StatusPredicates.ACCEPTED_AND_PUTATIVE) {
            return filteredAcceptedCount + filteredPutativeCount;
        } else if (variantStatusType == StatusPredicates.ACCEPTED) {
            return filteredAcceptedCount;
        } else if (variantStatusType == StatusPredicates.PUTATIVE) {
            return filteredPutativeCount;
        } else if (variantStatusType == StatusPredicates.REJECTED) {
            return filteredRejectedCount;
        }

        return 0;
    }

    public final int getUnsuppressedVariantCount() {
        return unsuppressedVariantCount;
    }
    public final void setUnsuppressedVariantCount(int unsuppressedVariantCount) {
        this.unsuppressedVariantCount = unsuppressedVariantCount;
    }
    /**
     * Returns a count of how many "variants" there are.
     */
    public final int getVariantCount() {
        return variantCount;
    }
    public final void setVariantCount(int variantCount) {
        this.variantCount = variantCount;
    }
    /**
     * If true, this sample data has anything to show in sample variant table section.
     */
    public final boolean isHaveAnyVariantData() {
        // Based only on variantCount, not on the filtered counts.
        return (variantCount > 0);
    }

    /**
    * Clears counts back to zero, except the unsuppressed variant count.
    */
    public final void clearCounts() {
        // unsuppressedVariantCount is left as it is on purpose; only setUnsuppressedVariantCount
        // changes it.
        variantCount = 0;
        filteredAcceptedCount = 0;
        filteredPutativeCount = 0;
        filteredRejectedCount = 0;
    }

    /**
     * Describe the sample
     */
    @Override
    public final String toString() {

        String s = " vc:"+variantCount;
        s += " usc:"+unsuppressedVariantCount;
        s += " ac:"+filteredAcceptedCount;
        s += " pc:"+filteredPutativeCount;
        s += " rc:"+filteredRejectedCount;

        return s;
    }
}
