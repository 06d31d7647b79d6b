/*
 * Holds one variant's row state for a variant/sample table: the variant, its canonical form,
 * reference sequence, a sample tuple and metadata counts. A current VariantMetaData is kept
 * alongside a bounded cache keyed by DataFilter. setVariantMetaData updates both at once, while
 * saveVariantMetaData touches only the cache. The variant must be set before
 * getFilteredSampleCount is called, since that method reads its global status without a null
 * check.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.Predicate;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.Variant.VariantStatus;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.gui.align.StatusPredicates;

import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VariantSortData {

    private static final Log log = LogFactory
            .getLog(VariantSortData.class);

    private Variant variant;
    private CanonicalVariant _cVariant;
    private VariantMetaData varMetaData=new VariantMetaData();
    private ReferenceSequence refSeq;
    /**
     * Holds at most 100 filters, and once full, adding another evicts the least recently used
     * entry, so getVariantMetaData(df) can return null for a filter saved earlier. Lookups rely on
     * DataFilter's equals and hashCode.
     */
    private final Map<DataFilter,VariantMetaData> varMetaDataMap=new LRUMap(100);

    private DetectedSampleVariantTuple sampleDsvt;
            
 
    /**
     * Predicates are compared by identity against the StatusPredicates constants, so an equivalent
     * but distinct predicate falls through to 0. ALL returns the current samples-in-filter count
     * whatever the status. Each other constant returns it only when the global status matches,
     * e.g. ACCEPTED_AND_PUTATIVE with a REJECTED variant gives 0.
     */
    public final int getFilteredSampleCount(Predicate<Variant> variantStatusType) {
 
        VariantStatus vStatus=variant.getGlobalStatus();
        if(variantStatusType==StatusPredicates.ALL) {
            return varMetaData.getSamplesInFilter();
        } else if (variantStatusType==StatusPredicates.ACCEPTED_AND_PUTATIVE){
            if(vStatus==VariantStatus.ACCEPTED ) {
                return varMetaData.getSamplesInFilter();
            }  else if(vStatus==(Variant.VariantStatus.PUTATIVE)) {
                return varMetaData.getSamplesInFilter();
            } else {
                return 0;
            }
            
        } else if (variantStatusType==StatusPredicates.ACCEPTED){
            if(vStatus==VariantStatus.ACCEPTED ) {
                return varMetaData.getSamplesInFilter();
            } else {
                return 0;
            }
        } else if (variantStatusType==StatusPredicates.PUTATIVE){
            if(vStatus==VariantStatus.PUTATIVE ) {
                return varMetaData.getSamplesInFilter();
            } else {
                return 0;
            }
        } else if (variantStatusType==StatusPredicates.REJECTED){
            if(vStatus==VariantStatus.REJECTED ) {
                return varMetaData.getSamplesInFilter();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
        
    }


    public final VariantMetaData getVariantMetaData()
    {
        return varMetaData;
    }

    /**
     * Null removes df from the cache instead of storing a null value, so a later lookup returns
     * null just as for an unknown filter.
     */
    public final void saveVariantMetaData(DataFilter df,VariantMetaData vmd)
    {
        if(vmd==null) {
            if(log.isInfoEnabled()) {
                log.info(" VSD put null VMD for vsd:"+variant.getRecordId()+" df:"+df);
            }
            varMetaDataMap.remove(df);
            return;
        }
        varMetaDataMap.put(df, vmd);
    }

    /**
     * A null vmd resets the current metadata to a fresh instance with zero counts, so
     * isHaveAnySampleData becomes false, and also drops the filter's cached entry. A non-null vmd
     * becomes current and is cached under df.
     */
    public final void setVariantMetaData(DataFilter df,final VariantMetaData vmd)
    {
        if(vmd==null) {
            varMetaData=new VariantMetaData();
        } else {
            varMetaData=vmd;
        }
        saveVariantMetaData(df,vmd);
    }

    public final VariantMetaData getVariantMetaData(DataFilter df)
    {
        return varMetaDataMap.get(df);
    }

    public final ReferenceSequence getRefSeq()
    {
        return refSeq;
    }

    public final void setRefSeq(final ReferenceSequence refSeq)
    {
        this.refSeq = refSeq;
    }

    public final void setVariant(final Variant v)
    {
        this.variant = v;
    }

    public final Variant getVariant()
    {
        return variant;
    }

    /**
     * Returns an empty string rather than failing when no variant has been set.
     */
    public final String getName()
    {
        if(variant==null) { return ""; }
        return variant.getName();
    }

    @Override
    public final String toString()
    {
        return "Variant "+variant+" cv:"+_cVariant;
    }



    public final void setCanonicalVariant(final CanonicalVariant cv)
    {
        _cVariant=cv;
    }

    public final CanonicalVariant getCanonicalVariant()
    {
        return _cVariant;
    }


    public final DetectedSampleVariantTuple getSampleDsvt()
    {
        return sampleDsvt;
    }

    public final void setSampleDsvt(final DetectedSampleVariantTuple dsvt)
    {
        sampleDsvt=dsvt;
    }


}
