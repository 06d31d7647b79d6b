/*
 * Pairs one Variant with the list of detected sample-variant tuples found for it, and toString
 * reports the variant and its tuple count. The list starts empty, and the setter stores whatever
 * list it is given.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * information associated with a variant.
 */

public class VariantData{
    
    /**
     * Both the resources and the logger are looked up with VariantDataSorter.class, not with this
     * class.
     */
    private static final Resources RESOURCES = ResourceFactory.get(VariantDataSorter.class);
    private static final org.apache.commons.logging.Log log =org.apache.commons.logging.LogFactory.getLog(VariantDataSorter.class);
    
    private Variant variant;
    private List <DetectedSampleVariantTuple>dsvTuples =new ArrayList <DetectedSampleVariantTuple> ();
        
    public VariantData(){
        
    }
    
    @Override
    public final String toString(){
        return "Variant:"+variant+":"+dsvTuples.size();
    }

    public final List<DetectedSampleVariantTuple> getDsvTuples() {
        return dsvTuples;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show here. A null list makes toString
     * throw, because toString calls size().
     */
    public final void setDsvTuples(List<DetectedSampleVariantTuple> dsvTuples) {
        this.dsvTuples = dsvTuples;
    }

    public final void setVariant(Variant v) {
        variant = v;
    }

    public final Variant getVariant() {
        return variant;
    }

}
