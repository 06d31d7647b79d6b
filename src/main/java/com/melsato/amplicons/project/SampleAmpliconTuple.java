package com.melsato.amplicons.project;

import com.melsato.Pair;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a Sample/Amplicon association, used to indicate that
 * a sample is associated with an amplicon.
 */
@Persists(value="Samp_Amp")
public class SampleAmpliconTuple extends ProjectDataRecord implements Pair<Sample,Amplicon> {
    private static final Log log = LogFactory.getLog(SampleAmpliconTuple.class);
    
    /**
     * An association with either end null is never indexed. The add and remove effects skip it.
     */
    @Persists private Amplicon amplicon;
    @Persists private Sample sample;

    /**
     * @param project the owning project
     */
    public SampleAmpliconTuple(AmpliconProject project) {
        this(project, null);
    }

    /**
     * @param project the owning project
     * @param recId the record identifier
     */
    public SampleAmpliconTuple(AmpliconProject project, String recId) {
        super(project, recId);
    }

    /**
     * The sample is set before the amplicon. Each setter updates its own index separately.
     */
    public final void setAssociation(Sample sample, Amplicon amplicon) {
        setSample(sample);
        setAmplicon(amplicon);
    }
    
    /**
     * @return the amplicon
     */
    public final Amplicon getAmplicon() {
        return amplicon;
    }

    /**
     * @param amplicon the amplicon to set
     */
    private void setAmplicon(Amplicon amplicon) {
      boolean doAddEffect = false;
      // On an active record, the tuple is removed from the old amplicon's index while the field
      // still holds the old value, because that removal looks it up through getAmplicon().
      // Reference comparison, so setting the same object does nothing. An inactive record only
      // changes the field.
      if (isActiveRecord() && this.amplicon != amplicon) {
        doRemoveEffectAmplicon();
        doAddEffect = true;
      }
      this.amplicon = amplicon;
      if (doAddEffect) {
        // Re-registered under the new amplicon only after the field changes.
        doAddEffectAmplicon();
      }
    }

    /**
     * @return the sample
     */
    public final Sample getSample() {
        return sample;
    }

    /**
     * @param sample the sample to set
     */
    private void setSample(Sample sample) {
      boolean doAddEffect = false;
      // Same pattern as setAmplicon, for the sample index.
      if (isActiveRecord() && this.sample != sample) {
        doRemoveEffectSample();

        doAddEffect = true;
      }
      this.sample = sample;

      if (doAddEffect) {
        doAddEffectSample();
      }
    }

    public final void doAddEffectSample() {
      Sample s = getSample();
      if (s != null) {
        getAmpliconProject().getSampleToSampleAmpliconTuple().add(s,this);
      }
    }

    public final void doAddEffectAmplicon() {
      Amplicon a = getAmplicon();
      if (a != null) {
        getAmpliconProject().getAmpliconToSampleAmpliconTuple().add(a,this);
      }
    }

    /**
     * Record Addition effect on a SampleAmpliconTuple involves adding
     * this sample-amplicon tuple to its associated Sample and Amplicons, 
     * if any exist.
     * 
     * {@inheritDoc}
     */
    @Override
    public final void doAddEffect() {
      doAddEffectSample();
      doAddEffectAmplicon();
    }

    public final void doRemoveEffectSample() {
      Sample s = getSample();
      if (s != null) {
        getAmpliconProject().getSampleToSampleAmpliconTuple().remove(s,this);
      }
    }

    public final void doRemoveEffectAmplicon() {
      Amplicon a = getAmplicon();
      if (a != null) {
        getAmpliconProject().getAmpliconToSampleAmpliconTuple().remove(a,this);
      }
    }

    public final void doRemoveEffectReadDataSampleAmplicon() {
      AmpliconProject ap = getAmpliconProject();
      Amplicon a = getAmplicon();
      Sample s = getSample();
      // Only runs when both ends are set, because the lookup is by the (sample, amplicon) pair.
      if (a != null && s != null) {
        Set<ReadDataSampleAmpliconTuple> rdsT = ap.getSampleAmpliconToReadDataSampleAmpliconTuple().getReadDataSampleAmpliconTuples(s, a);
        ap.remove(rdsT);
      }
    }
    
    public final void doRemoveEffectReadDataMuxAmplicon() {
      AmpliconProject ap = getAmpliconProject();
      Amplicon a = getAmplicon();
      Sample s = getSample();
      if (a != null && s != null) {
        // Removes the amplicon from every read data of every mux holding this sample.
        Set<Mux> muxes = ap.getSampleToMuxMapTuple().getMuxes(s);
        for (Mux mux : muxes) {
          for (ReadData readData : mux.getReadDatas()) {
            mux.removeAssociation(readData, a);
          }
        }
      }
    }

      /**
     * {@inheritDoc}
     * 
     * In addition to the default record removal computation, 
     * this method also removes this sample-amplicon tuple 
     * from its associated Sample and Amplicon, if any exists.
     */
    @Override
    public final void doRemoveEffect() {
      // The index entries are removed first, then the dependent read-data tuples and mux
      // associations. Both of those still need the sample and amplicon fields, which are left in
      // place.
      doRemoveEffectSample();
      doRemoveEffectAmplicon();
      doRemoveEffectReadDataSampleAmplicon();
      doRemoveEffectReadDataMuxAmplicon();
    }

    /**
     * Returns the value associated with the first element in the pair.
     * @return The first element in the pair
     */
    @Override
    public final Sample getFirst() {
      return getSample();
    }

    /**
     * Returns the value associated with the second element in the pair.
     * @return The second element in the pair
     */
    @Override
    public final Amplicon getSecond() {
      return getAmplicon();
    }

}
