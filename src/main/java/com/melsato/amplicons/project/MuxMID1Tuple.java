/*
 * Links one Mux to one MIDSequence in the first-MID role and keeps the project's two reverse
 * indexes, mux-to-tuple and first-MID-to-tuple, in step with that link. Adding the record
 * registers it in both indexes and announces a MuxMID1 change on the mux. Removing it unregisters
 * it, announces again and deletes the project's map tuples that pair this mux with this MID in the
 * first position. While the record is active, setAssociation moves it between index entries so the
 * indexes follow the fields.
 */
package com.melsato.amplicons.project;

import com.melsato.observer.EventHubAdapter;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persists("Mux_Mid1")
public class MuxMID1Tuple extends ProjectDataRecord {
  private static final Log log = LogFactory.getLog(MuxMID1Tuple.class);

  @Persists
  private Mux mux;

  @Persists("mid")
  private MIDSequence mid;

  /**
   * 
   * @param ps
   */
  public MuxMID1Tuple(final AmpliconProject ps) {
    this(ps, null);
  }

  /**
   * 
   * @param ps
   * @param recId
   */
  public MuxMID1Tuple(final AmpliconProject ps, String recId) {
    super(ps, recId);
  }

  /**
   * Each step checks its own field for null, so a tuple with only a mux or only a MID is indexed
   * under the part it has, while the change event needs both.
   */
  @Override
  public final void doAddEffect() {
    doAddEffectMID();
    doAddEffectMux();
    doAddEffectMuxMID1();
  }

  public final void doAddEffectMux() {
    final Mux m = getMux();
    if (m != null) {
      getAmpliconProject().getMuxToMuxMID1Tuple().add(m, this);
    }
  }

  public final void doAddEffectMuxMID1() {
    final Mux m = getMux();
    if (m != null) {
      final MIDSequence uid = getMID();
      if (uid != null) {
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        // The event carries false and true as the old and new values.
        eventHub.fireChange(eventHub.createChange(m, ProjectProperty.MuxMID1, false, true));
      }
    }
  }

  public final void doAddEffectMID() {
    final MIDSequence uid = getMID();
    if (uid != null) {
      getAmpliconProject().getMID1ToMuxMID1Tuple().add(uid, this);
    }
  }

  @Override
  public final void doRemoveEffect() {
    doRemoveEffectMID();
    doRemoveEffectMux();
    doRemoveEffectMuxMID1();
    // Map tuples are removed last, after the tuple has left both indexes.
    doRemoveEffectMuxMapTuple();
  }
  
  public final void doRemoveEffectMux() {
    final Mux m = getMux();
    if (m != null) {
      getAmpliconProject().getMuxToMuxMID1Tuple().remove(m, this);
    }
  }

  public final void doRemoveEffectMuxMID1() {
    final Mux m = getMux();
    if (m != null) {
      final MIDSequence uid = getMID();
      if (uid != null) {
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(m, ProjectProperty.MuxMID1, false, true));
      }
    }
  }

  public final void doRemoveEffectMuxMapTuple() {
    final MIDSequence uid = getMID();
    final Mux mux = getMux();
    if ((uid != null) && (mux != null)) {
      final AmpliconProject ap = getAmpliconProject();
      // The matching map tuples are copied into a new list before removal, so the removal works
      // from a snapshot rather than the collection the index returned; null is passed in the
      // second-MID position.
      ap.remove(new ArrayList(ap.getMuxToMuxMapTuple().getMuxMapTuples(mux, uid, null)));
    }
  }

  public final void doRemoveEffectMID() {
    final MIDSequence uid = getMID();
    if (uid != null) {
      getAmpliconProject().getMID1ToMuxMID1Tuple().remove(uid, this);
    }
  }
  
  /**
   * 
   * @return <code>Mux</code>
   */
  public final Mux getMux() {
    return mux;
  }

  /**
   * 
   * @return <code>MIDSequence</code>
   */
  public final MIDSequence getMID() {
    return mid;
  }

  /**
   * Sets the mux first and then the MID, each updating only its own index.
   */
  public final void setAssociation(final Mux mux, final MIDSequence uid) {
    setMux(mux);
    setMID(uid);
  }

  /**
   * The old index entry must be removed before the field changes, since doRemoveEffectMux reads
   * the current mux. An inactive record, or the same mux instance, only updates the field. A null
   * new mux is not re-added because of doAddEffectMux's null check, and no change event fires
   * here.
   */
  private void setMux(final Mux mux) {
    boolean doAddEffect = false;
    if(isActiveRecord() && this.mux != mux) {
     doRemoveEffectMux(); 
     doAddEffect = true;
    }
    this.mux = mux;
    if(doAddEffect) {
      doAddEffectMux();
    }
  }

  /**
   * Same remove, assign, re-add order as setMux, applied to the first-MID index.
   */
  private void setMID(final MIDSequence uid) {
    boolean doAddEffect = false;
    if(isActiveRecord() && this.mid != uid) {
      doRemoveEffectMID(); 
      doAddEffect = true;
    }
    this.mid = uid;
    if(doAddEffect) {
      doAddEffectMID();
    }
  }
}
