package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

/**
 * VariantMetaData is used to gather values related to a Variant
 * for a given aggregated BasicAlignMatch filter. This model container
 * allows us to display a match table of Variant vs. a BasicAlignMatch
 * for the search (and display) of Variant detection metrics.
 *
 */
public class VariantMetaData
{

    /**
     * Count of samples passing the current filter; starts at 0 and is only changed through
     * setSamplesInFilter.
     */
    private int s1Count; // S1 or filter count
    /**
     * Total sample count; isHaveAnySampleData is true only while this is above 0.
     */
    private int allCount; // total sample count

    // current max against current Filter parameter
    private DetectedSampleVariantTuple s1RowMaxDsvt;

    // max is current across all samples over project
    private DetectedSampleVariantTuple unFilterRowMaxDsvt;



    public VariantMetaData()
    {
        s1Count=0;
        allCount=0;

    }



    public final DetectedSampleVariantTuple getFilterRowMaxDsvt()
    {

        return s1RowMaxDsvt;
    }

    public final void setFilterRowMaxDsvt(final DetectedSampleVariantTuple filterRowMaxDsvt)
    {
        s1RowMaxDsvt = filterRowMaxDsvt;
    }


    /**
     * False for a fresh instance, since the constructor sets the total sample count to 0.
     */
    public final boolean isHaveAnySampleData()
    {
        return allCount>0;
    }



    public final int getSampleCount()
    {
        return allCount;
    }

    public final void setSampleCount(int sampleCount)
    {
        this.allCount = sampleCount;
    }

    public final int getSamplesInFilter()
    {
        return s1Count;
    }

    public final void setSamplesInFilter(int s1Count)
    {
        this.s1Count = s1Count;
    }

    public final DetectedSampleVariantTuple getUnFilterRowMaxDsvt()
    {
        return unFilterRowMaxDsvt;
    }

    public final void setUnFilterRowMaxDsvt(DetectedSampleVariantTuple unFilterRowMaxDsvt) {
        this.unFilterRowMaxDsvt = unFilterRowMaxDsvt;
    }

    /**
     * Prefers the filtered max; falls back to the unfiltered max only when no filtered max is set,
     * so it can still return null.
     */
    public final DetectedSampleVariantTuple getRowMaxDsvt() {
        if(s1RowMaxDsvt==null) {
            return unFilterRowMaxDsvt;
        }
        return s1RowMaxDsvt;
    }

}
