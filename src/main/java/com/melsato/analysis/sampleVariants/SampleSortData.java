package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.Sample;

import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representing sort data for a given sample: the sample itself, its global
 * {@link SampleMetaData}, and a cache of {@link SampleMetaData} per {@link DataFilter}.
 *
 */
public class SampleSortData {
    
    private static final Log log = LogFactory.getLog(SampleSortData.class);
    
    private Sample sample = null;

    /** Non-filtered (global) sampleMetaData for this sample. Will be updated as things go. */
    private SampleMetaData sampleMetaData = new SampleMetaData();

    /**
     * Map from DataFilters to the SampleMetaData (least recently used entries are dropped).
     *
     * @see SampleSortData#getSampleMetaData(DataFilter)
     * @see SampleSortData#saveSampleMetaData(DataFilter, com.melsato.analysis.sampleVariants.SampleMetaData)
     */
    private final Map<DataFilter,SampleMetaData> sampleMetaDataMap =
            new LRUMap(100);

    public final SampleMetaData getSampleMetaData() {
        return sampleMetaData;
    }

    /**
     * Saves the sample metadata but <em>only</em> into {@link #sampleMetaDataMap}.
     * @param df the DataFilter which will be used to generate a sample meta data from current sample.
     * @param smd the new sample metadata to save (if null, will remove existing entry for df).
     */
    public final synchronized void saveSampleMetaData(DataFilter df, SampleMetaData smd) {
        if (smd == null) {
            if (log.isInfoEnabled()) {
                log.info(" SSD put null SMD for ssd:"+getSampleId()+" df:"+df);
            }
            // A null smd removes the entry instead of storing null, so a get returning null always
            // means there is no entry.
            sampleMetaDataMap.remove(df);
            return;
        }
        sampleMetaDataMap.put(df,smd);
    }

    /**
     * Sets for df and (if smd is non-null) caches <em>AND</em> directly assigns the given <tt>smd</tt> to current
     * <tt>sampleMetaData</tt>.
     * If smd is null then clear cache of sample data for df and (re)init the current <tt>sampleMetaData</tt> to empty sampleMetaData.
     *
     * @param df the DataFilter which will be used to generate a sample meta data from current sample.
     * @param smd the new sample metadata to save (if null, will remove existing entry for df).
     * @see #saveSampleMetaData(DataFilter, com.melsato.analysis.sampleVariants.SampleMetaData)
     * @see #sampleMetaData
     */
    public final synchronized void setSampleMetaData(DataFilter df, SampleMetaData smd) {

        if (smd == null) {
            // A null smd resets the global metadata to zero counts rather than leaving it null, so
            // getSampleMetaData() never returns null.
            sampleMetaData = new SampleMetaData();
        } else {
            sampleMetaData = smd;
        }

        // Runs under the same lock held by this method, since synchronized locks can be
        // re-entered.
        saveSampleMetaData(df, smd);
    }

    /**
     * Returns the cached metadata for filter df.
     *
     * @param df the DataFilter to get metadata for
     * @return the cached metadata, or null if this df is not in the map
     * @see #getSampleMetaData()
     * @see #saveSampleMetaData(DataFilter, SampleMetaData)
     */
    public final synchronized SampleMetaData getSampleMetaData(DataFilter df) {
        
        return sampleMetaDataMap.get(df);
    }
    
    /**
     * Describe the sample
     */
    @Override
    public final String toString() {
        if (sample == null) {
            return "";
        }
        
        return "sampleId:"+sample.getRecordId();
    }

    public final String getSampleId() {
        // An empty string stands for no sample yet, so callers like logging never get a null.
        if (sample == null) {
            return "";
        }
        
        return sample.getRecordId();
    }
    
    public final void setSample(Sample s) {
        sample = s;
    }
    
    public final Sample getSample() {
        return sample;
    }
}
