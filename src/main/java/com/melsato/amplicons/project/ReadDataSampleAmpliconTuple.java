/*
 * Persisted record for one (ReadData, Sample, Amplicon) association. Its add effect makes sure the
 * ReadData-to-Sample link exists and files the tuple under both (ReadData, Sample) and (Sample,
 * Amplicon). Its remove effect takes the tuple out of both indexes and drops the
 * ReadData-to-Sample link once no other amplicon for that pair remains.
 */
package com.melsato.amplicons.project;

import java.util.HashSet;
import java.util.Set;

@Persists("RD_Samp_Amp")
public class ReadDataSampleAmpliconTuple extends ProjectDataRecord {

    @Persists 
    private Amplicon amplicon;
    
    @Persists
    private ReadData readData;
    
    @Persists
    private Sample sample;
    
    public ReadDataSampleAmpliconTuple(AmpliconProject ps) {
        this(ps, null);
    }
    
    public ReadDataSampleAmpliconTuple(AmpliconProject ps, String recId) {
        super(ps, recId);
    }
    
    public final Amplicon getAmplicon() {
        return amplicon;
    }

    public final void setAmplicon(final Amplicon amplicon) {
        this.amplicon = amplicon;
    }

    public final ReadData getReadData() {
        return readData;
    }

    public final void setReadData(final ReadData readData) {
        this.readData = readData;
    }

    public final Sample getSample() {
        return sample;
    }

    public final void setSample(final Sample sample) {
        this.sample = sample;
    }

    @Override
    public final void doAddEffect() {
        final AmpliconProject ap = getAmpliconProject();
        
        // The link is added only when it is missing, so several tuples for the same ReadData and
        // Sample with different amplicons share one link.
        if (ap.getReadDataToSample().getSamples(getReadData()).contains(getSample()) == false) {
            ap.getReadDataToSample().add(getReadData(), getSample());
        }
        ap.getReadDataSampleToReadDataSampleAmpliconTuple().add(getReadData(), getSample(), this);
        ap.getSampleAmpliconToReadDataSampleAmpliconTuple().add(getSample(), getAmplicon(), this);
    }

    @Override
    public final void doRemoveEffect() {
        final AmpliconProject ap = getAmpliconProject();
        // Works on a copy so that removing this amplicon does not change the set held by the
        // index. For example, with amplicons {A, B} for the pair, removing A leaves {B} and the
        // link stays; with only {A}, the copy becomes empty and the link is removed.
        final Set<Amplicon> currentAmps = new HashSet<Amplicon>(ap.getReadDataSampleToReadDataSampleAmpliconTuple().getAmplicons(getReadData(), getSample()));
        currentAmps.remove(getAmplicon());
        if (currentAmps.isEmpty()) {
            ap.getReadDataToSample().remove(getReadData(), getSample());
        }
        
        // The tuple is taken out of the index after the amplicon set has been read, so the lookup
        // above still sees this tuple's amplicon.
        ap.getReadDataSampleToReadDataSampleAmpliconTuple().remove(getReadData(), getSample(), this);
        ap.getSampleAmpliconToReadDataSampleAmpliconTuple().remove(getSample(), getAmplicon(), this);
    }
}
