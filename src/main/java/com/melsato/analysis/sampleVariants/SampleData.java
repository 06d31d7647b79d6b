package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

import java.util.HashMap;
import java.util.Map;

/**
 * Class representing data for a given sample.  It encapsulates the sample id and its DSV tuples.
 * Users of this class may extend it (via composition), if they need to.  Other classes should
 * reference the internals of this class only through the accessors.  Also, all accessors should be public.
 *
 */
public class SampleData {

    /**
     * Stays null until setId is called; toString then prints "null".
     */
    private String sampleId = null;
    /**
     * Keyed by String; the setter replaces the map reference and does not copy it.
     */
    private Map<String,DetectedSampleVariantTuple> dsvTuples = new HashMap<String,DetectedSampleVariantTuple>();

    /**
     * Describe the sample
     */
    @Override
    public final String toString() {
        return sampleId + ":" + dsvTuples.size();
    }

    public final String getId() {
        return sampleId;
    }

    public final void setId(String sId) {
        this.sampleId = sId;
    }

    public final Map<String,DetectedSampleVariantTuple> getDsvTuples() {
        return dsvTuples;
    }
    public final void setDsvTuples(Map<String,DetectedSampleVariantTuple> dsvTuples) {
        this.dsvTuples = dsvTuples;
    }
}
