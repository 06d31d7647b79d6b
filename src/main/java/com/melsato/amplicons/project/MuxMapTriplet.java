/*
 * Holds a sample with up to two MID sequences as a plain value, and its setters do no checks and
 * fire no events. compareTo sorts triplets first by which MIDs are present, then by the MIDs
 * themselves, and finally by sample, using one shared record comparator and placing null samples
 * first.
 */
package com.melsato.amplicons.project;

/**
 * MuxMapTriplet triplet is for the bare minimal fields of MuxMap item.
 */
public class MuxMapTriplet implements Comparable<MuxMapTriplet> {
  /**
   * One comparator instance, shared by all triplets, compares both MIDs and samples.
   */
  private static final PrimaryProjectDataRecordComparator baseComparator = new PrimaryProjectDataRecordComparator();

  private Sample sample;
  private MIDSequence mid1Sequence;
  private MIDSequence mid2Sequence;

  public final Sample getSample() {
    return sample;
  }

  public final void setSample(final Sample sample) {
    this.sample = sample;
  }

  public final MIDSequence getMID1Sequence() {
    return mid1Sequence;
  }

  public final void setMID1Sequence(final MIDSequence uid1Sequence) {
    this.mid1Sequence = uid1Sequence;
  }

  public final MIDSequence getMID2Sequence() {
    return mid2Sequence;
  }

  public final void setMID2Sequence(final MIDSequence uid2Sequence) {
    this.mid2Sequence = uid2Sequence;
  }

  /**
   * Package-private; leaves all three fields null.
   */
  MuxMapTriplet() {
    this.setMID1Sequence(null);
    this.setMID2Sequence(null);
    this.setSample(null);
  }

  public MuxMapTriplet(final MIDSequence uid1Sequence, final MIDSequence uid2Sequence, final Sample sample) {
    this.setMID1Sequence(uid1Sequence);
    this.setMID2Sequence(uid2Sequence);
    this.setSample(sample);
  }

  @Override
  public final int compareTo(final MuxMapTriplet o) {
    if (o == null)
      return 1;
    if (o == this)
      return 0;

    final MIDSequence otherUid1Sequence = o.getMID1Sequence();
    final MIDSequence otherUid2Sequence = o.getMID2Sequence();
    
    // With no first MID on this side, the case splits on the second MID. When neither MID is
    // present, only the samples are compared, with nulls first.
    if(mid1Sequence == null) {
      if(mid2Sequence == null) {
        Sample otherSample = o.getSample();
        if(sample == null) {
          if(otherSample == null) {
            return 0;
          } else {
            return -1;
          }
        } else {
          if(otherSample == null) {
            return 1;
          } else {
            return baseComparator.compare(sample, otherSample);
          }
        }
      } else {
        // A triplet with only a second MID is compared with another of the same shape by that MID
        // and then by sample; against any other shape it sorts first with -1.
        if(otherUid1Sequence == null && otherUid2Sequence != null) {
          int compare2 = baseComparator.compare(mid2Sequence, otherUid2Sequence);
          return compare2 != 0 ? compare2 : compareSamples(sample, o.getSample());
        }
        return -1;
      }
    } else  if(mid2Sequence == null) {
      // A triplet with only a first MID is compared with one of the same shape by MID and then by
      // sample; otherwise it sorts after with 1. For example, <M1,null,S> against <M1,M2,S>
      // returns 1.
      if(otherUid1Sequence != null && otherUid2Sequence == null) {
        int compare1 = baseComparator.compare(mid1Sequence, otherUid1Sequence);
        return compare1 != 0 ? compare1 : compareSamples(sample, o.getSample());
      }
      return 1;
    } else {
      // neither are null
      int compare1 = baseComparator.compare(mid1Sequence, otherUid1Sequence);
      if(compare1 == 0) {
        int compare2 = baseComparator.compare(mid2Sequence, otherUid2Sequence);
        if(compare2 == 0) {
          Sample otherSample = o.getSample();
          if(sample == null) {
            if(otherSample == null) {
              return 0;
            } else {
              return -1;
            }
          } else {
            if(otherSample == null) {
              return 1;
            } else {
              return baseComparator.compare(sample, otherSample);
            }
          }
        } else {
          return compare2;
        }
      } {
        return compare1;
      }
    }
  }

  /**
   * Nulls sort first: two nulls give 0, and a null against a sample gives -1.
   */
  private static int compareSamples(final Sample a, final Sample b) {
    if (a == null)
      return b == null ? 0 : -1;
    return b == null ? 1 : baseComparator.compare(a, b);
  }

  /**
   * @return String representation of this triplet's key values
   */
  @Override
  public final String toString() {
    // Prints names rather than records; for example, a triplet with only a second MID named A and
    // a sample named S prints "<null,A,S>".
    return "<" + (null == this.mid1Sequence ? "null" : this.mid1Sequence.getName()) + ","
       + (null == this.mid2Sequence ? "null" : this.mid2Sequence.getName()) + ","
       + (null == this.sample ? "null" : this.sample.getName()) + ">";
  }
}
