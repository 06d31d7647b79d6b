/*
 * Records the link between a Mux and a MIDSequence in the second-MID role, following the same
 * pattern as the first-MID tuple. On add it registers the link in the mux-to-tuple and
 * second-MID-to-tuple indexes, and on remove it unregisters it; both fire MuxMID2 change events on
 * the mux. Removal also deletes map tuples that pair this mux with this MID in the second
 * position. Unregistering from the mux index fires its own event, so changing the mux through
 * setAssociation on an active record also notifies listeners.
 */
package com.melsato.amplicons.project;

import com.melsato.observer.EventHubAdapter;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persists("Mux_Mid2")
public class MuxMID2Tuple extends ProjectDataRecord {
  private static final Log log = LogFactory.getLog(MuxMID2Tuple.class);

  @Persists
  private Mux mux;

  @Persists("mid")
  private MIDSequence mid;

  public MuxMID2Tuple(final AmpliconProject ps) {
    this(ps, null);
  }

  public MuxMID2Tuple(final AmpliconProject ps, String recId) {
    super(ps, recId);
  }

  /**
   * Order: MID index, then mux index, then the event, which fires only when both the mux and the
   * MID are set.
   */
  @Override
  public final void doAddEffect() {
    doAddEffectMID();
    doAddEffectMux();
    doAddEffectMuxMID2();
  }

  public final void doAddEffectMux() {
    final Mux m = getMux();
    if (m != null) {
      getAmpliconProject().getMuxToMuxMID2Tuple().add(m, this);
    }
  }

  public final void doAddEffectMuxMID2() {
    final Mux m = getMux();
    if (m != null) {
      final MIDSequence uid = getMID();
      if (uid != null) {
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(m, ProjectProperty.MuxMID2, false, true));
      }
    }
  }

  public final void doAddEffectMID() {
    final MIDSequence uid = getMID();
    if (uid != null) {
      getAmpliconProject().getMID2ToMuxMID2Tuple().add(uid, this);
    }
  }

  /**
   * When both the mux and the MID are set, a removal fires the MuxMID2 event twice: once in
   * doRemoveEffectMux and once in doRemoveEffectMuxMID2.
   */
  @Override
  public final void doRemoveEffect() {
    doRemoveEffectMID();
    doRemoveEffectMux();
    doRemoveEffectMuxMID2();
    doRemoveEffectMuxMapTuple();
  }

  public final void doRemoveEffectMux() {
    final Mux m = getMux();
    if (m != null) {
      getAmpliconProject().getMuxToMuxMID2Tuple().remove(m, this);
      EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
      // Fires whenever a mux is present, regardless of the MID, so setMux on an active record
      // notifies the old mux.
      eventHub.fireChange(eventHub.createChange(m, ProjectProperty.MuxMID2, false, true));
    }
  }

  public final void doRemoveEffectMuxMapTuple() {
    final MIDSequence uid = getMID();
    final Mux mux = getMux();
    if ((uid != null) && (mux != null)) {
      final AmpliconProject ap = getAmpliconProject();
      // Snapshot copy as in the first-MID tuple, with null in the first-MID position and this MID
      // in the second.
      ap.remove(new ArrayList(ap.getMuxToMuxMapTuple().getMuxMapTuples(mux, null, uid)));
    }
  }

  public final void doRemoveEffectMuxMID2() {
    final Mux m = getMux();
    if (m != null) {
      final MIDSequence uid = getMID();
      if (uid != null) {
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
        eventHub.fireChange(eventHub.createChange(m, ProjectProperty.MuxMID2, false, true));
      }
    }
  }

  public final void doRemoveEffectMID() {
    final MIDSequence uid = getMID();
    if (uid != null) {
      getAmpliconProject().getMID2ToMuxMID2Tuple().remove(uid, this);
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

  public final void setAssociation(final Mux mux, final MIDSequence uid) {
    setMux(mux);
    setMID(uid);
  }

  /**
   * Removes the entry under the old mux before assigning, since doRemoveEffectMux reads the field.
   * It acts only on an active record whose mux instance actually changes.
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
   * Same order for the second-MID index; no event is fired on this path.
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
