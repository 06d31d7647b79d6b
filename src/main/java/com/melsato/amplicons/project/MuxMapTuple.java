/*
 * Persisted project record that ties one Mux, up to two MID sequences and one Sample together, and
 * mirrors that link into three project-level lookups: Mux to tuples, (Mux, MID1, MID2) to tuple,
 * and Sample to tuples. While the record is active, each setter first removes the record's entries
 * under the current values, then assigns the new value, then re-adds the entries, so the lookups
 * hold no keys from old values. doAddEffect and doRemoveEffect apply or withdraw all three lookups
 * at once. isValidForComputation checks the MIDs against the encoding of the mux's design.
 */
package com.melsato.amplicons.project;

import com.melsato.observer.EventHubAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persists("Mux_Mid12_Samp")
public class MuxMapTuple extends ProjectDataRecord
    implements
      ComputationElement {
  private static final Log log = LogFactory
      .getLog(MuxMapTuple.class);

  @Persists
  private Mux mux;

  @Persists("mid1")
  private MIDSequence mid1;

  @Persists("mid2")
  private MIDSequence mid2;

  @Persists
  private Sample sample;

  public final Mux getMux() {
    return mux;
  }

  public final void setMux(Mux mux) {
    // Removal must run before the field is assigned: the remove methods read the key through
    // getMux(), so assigning first would try to remove under the new mux and leave the old entries
    // in place. The refresh happens only when the record is active and the reference actually
    // changes.
    boolean doAddEffect = false;
    if (isActiveRecord() && this.mux != mux) {
      doRemoveEffectMux();
      doRemoveEffectMuxMIDs();
      // The Sample entry is withdrawn and re-added as well, even though the sample itself does not
      // change here.
      doRemoveEffectSample();
      doAddEffect = true;
    }
    this.mux = mux;
    if (doAddEffect) {
      doAddEffectMux();
      doAddEffectMuxMIDs();
      doAddEffectSample();
    }
    // Do NOT fire a change event.
  }

  public final void setMid1(MIDSequence uid1) {
    boolean doAddEffect = false;
    // Only the (Mux, MID1, MID2) lookup depends on the MIDs, so only it is refreshed; with no mux
    // set, both remove and add do nothing.
    if (isActiveRecord() && mid1 != uid1) {
      doRemoveEffectMuxMIDs();
      doAddEffect = true;
    }
    mid1 = uid1;
    if (doAddEffect) {
      doAddEffectMuxMIDs();
    }
    // Do NOT fire a change event.
  }

  public final void setMid2(MIDSequence uid2) {
    boolean doAddEffect = false;
    if (isActiveRecord() && mid2 != uid2) {
      doRemoveEffectMuxMIDs();
      doAddEffect = true;
    }
    mid2 = uid2;
    if (doAddEffect) {
      doAddEffectMuxMIDs();
    }
    // Do NOT fire a change event.
  }

  public final void doAddEffectMux() {
    Mux m = getMux();
    if (m != null) {
      // The Mux lookup is a multimap, so several tuples can share one mux; the change event fired
      // afterwards names the mux itself as its source.
      getAmpliconProject().getMuxToMuxMapTuple().add(m, this);
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject()
          .getEventHub();
      eventHub.fireChange(eventHub.createChange(m, ProjectProperty.MuxMap, false,
          true));
    }
  }

  public final void doRemoveEffectMux() {
    Mux m = getMux();
    if (m != null) {
      getAmpliconProject().getMuxToMuxMapTuple().remove(m, this);
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject()
          .getEventHub();
      eventHub.fireChange(eventHub.createChange(m, ProjectProperty.MuxMap, false,
          true));
    }
  }

  public final void doAddEffectMuxMIDs() {
    Mux m = getMux();
    if (m != null) {
      // Keyed by the whole triple, so a change to any of the three values requires removing under
      // the old triple first, as the setters do.
      getAmpliconProject().getMuxMIDsToMuxMapTuple().putMuxMapTuple(
          m, getMid1(), getMid2(), this);
    }
  }

  public final void doRemoveEffectMuxMIDs() {
    Mux m = getMux();
    if (m != null) {
      getAmpliconProject().getMuxMIDsToMuxMapTuple().removeMuxMapTuple(
          m, getMid1(), getMid2());
    }
  }

  public final void doAddEffectSample() {
    Sample sample = getSample();
    if (sample != null) {
      getAmpliconProject().getSampleToMuxMapTuple().add(
          sample, this);
    }
  }

  public final void doRemoveEffectSample() {
    Sample sample = getSample();
    if (sample != null) {
      getAmpliconProject().getSampleToMuxMapTuple().remove(
          sample, this);
    }
  }

  public final Sample getSample() {
    return sample;
  }

  public final void setSample(Sample sample) {
    // Captured before assignment so the change event can report the previous sample.
    Sample oldSample = this.sample;
    boolean doAddEffect = false;
    if (isActiveRecord() && this.sample != sample) {
      doRemoveEffectSample();
      doAddEffect = true;
    }
    this.sample = sample;
    if (doAddEffect) {
      doAddEffectSample();
    }
    // Unlike the other setters, this fires a change event whenever the record is active, even when
    // the same sample is set again.
    if (isActiveRecord()) {
      // Notify listeners of the sample change
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject()
          .getEventHub();
      eventHub.fireChange(eventHub.createChange(this,
          ProjectProperty.MuxMapTupleSample, oldSample, sample));
    }
  }

  public final MIDSequence getMid1() {
    return mid1;
  }

  public final MIDSequence getMid2() {
    return mid2;
  }

  /**
   * Creates a MuxMapTuple instance without a record ID.
   * 
   * @param project
   */
  public MuxMapTuple(AmpliconProject project) {
    this(project, null);
  }

  /**
   * Creates a <code>MuxMapTuple</code> instance with the given record ID.
   * 
   * @param project
   * @param recordId
   */
  public MuxMapTuple(AmpliconProject project, String recordId) {
    super(project, recordId);
  }

  public final ProjectDataRecordType getType() {
    return ProjectDataRecordType.PdrMuxMapTuple;
  }

  @Override
  public final void doAddEffect() {
    doAddEffectMux();
    doAddEffectMuxMIDs();
    doAddEffectSample();
  }

  @Override
  public final void doRemoveEffect() {
    doRemoveEffectMux();
    doRemoveEffectMuxMIDs();
    doRemoveEffectSample();
  }

  @Override
  public final boolean isValidForComputation() {
    // Validity needs a mux with a design, MIDs that match the design's encoding, and a sample.
    // Example: PRIMER1 with mid1 set and mid2 null passes the MID check, but the tuple is still
    // invalid if sample is null.
    boolean valid = mux != null;
    if (valid) {
      final MuxDesign muxDesign = mux.getMuxDesign();
      valid = muxDesign != null;
      if (valid) {
        final MuxDesign.MuxDesignEncoding encoding = muxDesign.getEncoding();
        if (encoding == MuxDesign.MuxDesignEncoding.BOTH) {
          valid = mid1 != null && mid2 != null;
        } else if (encoding == MuxDesign.MuxDesignEncoding.EITHER) {
          valid = mid1 != null || mid2 != null;
        } else if (encoding == MuxDesign.MuxDesignEncoding.PRIMER1) {
          valid = mid1 != null && mid2 == null;
        } else if (encoding == MuxDesign.MuxDesignEncoding.PRIMER2) {
          valid = mid1 == null && mid2 != null;
        } else {
          // An encoding other than the four handled, including null, makes the tuple invalid.
          valid = false;
        }
      }
      valid = valid && sample != null;
    }
    return valid;
  }

  @Override
  public final String toString() {
    // "+" marks an active record and "-" an inactive one; each missing part is printed as a
    // placeholder.
    return "[MM "
        + getRecordId()
        + " "
        + (isActiveRecord() ? "+" : "-")
        + " Mux="
        + (mux == null ? "<no mux>" : mux)
        + " ENC="
        + (mux == null || mux.getMuxDesignEncoding() == null ? "<no ENC>"
            : mux.getMuxDesignEncoding()) + " UID1= "
        + (mid1 == null ? "<no uid1>" : mid1) + " UID2= "
        + (mid2 == null ? "<no uid2>" : mid2) + " SAMP="
        + (sample == null ? "<no samp>" : sample) + "]";
  }
}
