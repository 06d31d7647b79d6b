/*
 * Keeps counts, for each reference sequence, of how often each sample has been added, in six maps:
 * a total and five in-filter maps (all, accepted, putative, rejected, and accepted plus putative).
 * A sample stays in a map only while its count is positive, so a map's size is the number of
 * distinct samples. summarize turns those sizes into a RefSampleMetaData per reference sequence,
 * which get returns. The add, rm and change calls do not update the metadata, so summarize must
 * run again for get to reflect them.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant.VariantStatus;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the total and filtered sample count
 */
public class RefSampleData {
    private static final Log log = LogFactory.getLog(RefSampleData.class);

    /**
     * A counter held as the map value, so a change alters it in place without putting a new value
     * into the map.
     */
    private class MutableInteger {

        private int value;

        public MutableInteger(int value) {
            this.value = value;
        }

        public int incr() {
            return ++value;
        }

        public int incr(int amount) {
            value += amount;
            return value;
        }

        public int decr() {
            return --value;
        }

        public int decr(int amount) {
            value -= amount;
            return value;
        }

        public int intValue() {
            return value;
        }
    }

    /** Master list of samples and counts */
    private final Map<ReferenceSequence, Map<Sample, MutableInteger>> refSampleCountMap = new HashMap<ReferenceSequence, Map<Sample, MutableInteger>>();
    /**
     * Incremented on every addToInFilter call, whatever the variant status.
     */
    private final Map<ReferenceSequence, Map<Sample, MutableInteger>> refSampleInFilterAllCountMap = new HashMap<ReferenceSequence, Map<Sample, MutableInteger>>();
    /**
     * Combined accepted and putative count; a change between those two statuses leaves it
     * unchanged.
     */
    private final Map<ReferenceSequence, Map<Sample, MutableInteger>> refSampleInFilterAPCountMap = new HashMap<ReferenceSequence, Map<Sample, MutableInteger>>();
    private final Map<ReferenceSequence, Map<Sample, MutableInteger>> refSampleInFilterAcceptedCountMap = new HashMap<ReferenceSequence, Map<Sample, MutableInteger>>();
    private final Map<ReferenceSequence, Map<Sample, MutableInteger>> refSampleInFilterPutativeCountMap = new HashMap<ReferenceSequence, Map<Sample, MutableInteger>>();
    private final Map<ReferenceSequence, Map<Sample, MutableInteger>> refSampleInFilterRejectedCountMap = new HashMap<ReferenceSequence, Map<Sample, MutableInteger>>();

    /**
     * Rebuilt only by summarize; get reads from it.
     */
    private final Map<ReferenceSequence, RefSampleMetaData> refMetaData = new HashMap<ReferenceSequence, RefSampleMetaData>();

    /**
     * Clears the total and in-filter sample counts of all reference sequences.
     */
    public final void clear() {
        // refMetaData is not cleared here, so get keeps returning the last summary until summarize
        // runs again.
        this.refSampleCountMap.clear();
        this.refSampleInFilterAllCountMap.clear();
        this.refSampleInFilterAPCountMap.clear();
        this.refSampleInFilterAcceptedCountMap.clear();
        this.refSampleInFilterPutativeCountMap.clear();
        this.refSampleInFilterRejectedCountMap.clear();
    }

    /**
     * @param rs
     * @return metadata for the reference sequence or null
     */
    public final RefSampleMetaData get(ReferenceSequence rs) {
        return refMetaData.get(rs);
    }

    /**
     * Summarizes the counts of every reference sequence into RefSampleMetaData
     */
    public final void summarize() {
        // Cleared first so that reference sequences no longer in the total map lose their entries.
        // A reference sequence whose total map has been emptied is still a key, and is summarized
        // with a count of 0.
        this.refMetaData.clear();
        for (ReferenceSequence rs : refSampleCountMap.keySet()) {
            summarize(rs);
        }
    }

    /**
     * Summarizes the counts of the reference sequence into RefSampleMetaData
     */
    public final void summarize(ReferenceSequence rs) {
        RefSampleMetaData refSampleMetaData = new RefSampleMetaData();
        // Each count is a map size, that is, the number of distinct samples, not the sum of their
        // counts. Example: sample S added three times and T once gives 2. A missing map leaves
        // that field as RefSampleMetaData sets it by default.
        Map<Sample, MutableInteger> sTotal = refSampleCountMap.get(rs);
        if (sTotal != null) {
            refSampleMetaData.setSampleCount(sTotal.size());
        }
        Map<Sample, MutableInteger> sAccepted = refSampleInFilterAcceptedCountMap.get(rs);
        if (sAccepted != null) {
            refSampleMetaData.setFilteredAcceptedCount(sAccepted.size());
        }
        Map<Sample, MutableInteger> sPutative = refSampleInFilterPutativeCountMap.get(rs);
        if (sPutative != null) {
            refSampleMetaData.setFilteredPutativeCount(sPutative.size());
        }
        Map<Sample, MutableInteger> sRejected = refSampleInFilterRejectedCountMap.get(rs);
        if (sRejected != null) {
            refSampleMetaData.setFilteredRejectedCount(sRejected.size());
        }
        Map<Sample, MutableInteger> sAP = refSampleInFilterAPCountMap.get(rs);
        if (sAP != null) {
            refSampleMetaData.setFilteredAPCount(sAP.size());
        }
        Map<Sample, MutableInteger> sAll = refSampleInFilterAllCountMap.get(rs);
        if (sAll != null) {
            refSampleMetaData.setFilteredAllCount(sAll.size());
        }
        // refSampleMetaData should be complete
        this.refMetaData.put(rs, refSampleMetaData);
    }

    /**
     * Ref sample total data
     *
     * @param rs
     * @param s  sample
     */
    public final void addToTotal(ReferenceSequence rs, Sample s) {
        // The per-sample map for a reference sequence is created on first use.
        Map<Sample, MutableInteger> sCount = refSampleCountMap.get(rs);
        if (sCount == null) {
            sCount = new HashMap<Sample, MutableInteger>();
            refSampleCountMap.put(rs, sCount);
        }
        incrementCount(sCount, s);
    }

    public final void rmFromTotal(ReferenceSequence rs, Sample s) {
        // A null reference sequence is logged and ignored here; addToTotal has no such check, and
        // a HashMap accepts a null key.
        if (rs == null) {
            log.error("Called rmFromTotal with rs == null");
        } else {
            Map<Sample, MutableInteger> sCount = refSampleCountMap.get(rs);
            if (sCount == null) {
                if (log.isDebugEnabled()) {
                    log.debug(" rmTotal - no total count for rs:" + rs.getRecordId());
                }
            } else {
                decrementCount(sCount, s);
            }
        }

    }

    private void incrementCount(Map<Sample, MutableInteger> sCount, Sample s) {
        // A sample not yet in the map starts at a count of 1.
        MutableInteger mi = sCount.get(s);
        if (mi != null) {
            mi.incr();
        } else {
            sCount.put(s, new MutableInteger(1));
        }
    }

    private void decrementCount(Map<Sample, MutableInteger> sCount, Sample s) {
        // Decrementing a sample that is absent does nothing, so counts never go negative. A sample
        // is removed when its count reaches 0, so map sizes only count samples that are still
        // present. Example: count 2 becomes 1 and stays; count 1 becomes 0 and is removed.
        MutableInteger mi = sCount.get(s);
        if (mi != null) {
            int c = mi.decr();
            if (c <= 0) {
                sCount.remove(s);
            }
        }
    }

    /**
     * Adds the sample to the in-filter counts for the variant status
     *
     * @param rs
     * @param s       Sample
     * @param vStatus
     */
    public final void addToInFilter(ReferenceSequence rs, Sample s, VariantStatus vStatus) {
        Map<Sample, MutableInteger> sAllCount = refSampleInFilterAllCountMap.get(rs);
        if (sAllCount == null) {
            sAllCount = new HashMap<Sample, MutableInteger>();
            refSampleInFilterAllCountMap.put(rs, sAllCount);
        }
        incrementCount(sAllCount, s);
        // All four status maps are created even if this status does not use them, because
        // changeFromInFilter only updates maps that already exist.
        Map<Sample, MutableInteger> sifPCount = refSampleInFilterPutativeCountMap.get(rs);
        if (sifPCount == null) {
            sifPCount = new HashMap<Sample, MutableInteger>();
            refSampleInFilterPutativeCountMap.put(rs, sifPCount);
        }
        Map<Sample, MutableInteger> sifACount = refSampleInFilterAcceptedCountMap.get(rs);
        if (sifACount == null) {
            sifACount = new HashMap<Sample, MutableInteger>();
            refSampleInFilterAcceptedCountMap.put(rs, sifACount);
        }
        Map<Sample, MutableInteger> sifRCount = refSampleInFilterRejectedCountMap.get(rs);
        if (sifRCount == null) {
            sifRCount = new HashMap<Sample, MutableInteger>();
            refSampleInFilterRejectedCountMap.put(rs, sifRCount);
        }
        Map<Sample, MutableInteger> sifAPCount = refSampleInFilterAPCountMap.get(rs);
        if (sifAPCount == null) {
            sifAPCount = new HashMap<Sample, MutableInteger>();
            refSampleInFilterAPCountMap.put(rs, sifAPCount);
        }
        // Example: ACCEPTED increments All, Accepted and AP; PUTATIVE increments All, Putative and
        // AP; REJECTED increments All and Rejected; any other status increments only All.
        if (vStatus == VariantStatus.ACCEPTED) {
            incrementCount(sifACount, s);
            incrementCount(sifAPCount, s);
        } else if (vStatus == VariantStatus.PUTATIVE) {
            incrementCount(sifPCount, s);
            incrementCount(sifAPCount, s);
        } else if (vStatus == VariantStatus.REJECTED) {
            incrementCount(sifRCount, s);
        }

    }

    public final void rmFromInFilter(ReferenceSequence rs, Sample s, VariantStatus vStatus) {
        // Mirrors addToInFilter, so the status must be the one used when the sample was added; a
        // map that lacks the sample is left unchanged.
        Map<Sample, MutableInteger> sAllCount = refSampleInFilterAllCountMap.get(rs);
        if (sAllCount != null) {
            decrementCount(sAllCount, s);
        }
        if (vStatus == VariantStatus.ACCEPTED) {
            Map<Sample, MutableInteger> sifACount = refSampleInFilterAcceptedCountMap.get(rs);
            if (sifACount != null) {
                decrementCount(sifACount, s);
            }
            Map<Sample, MutableInteger> sifAPCount = refSampleInFilterAPCountMap.get(rs);
            if (sifAPCount != null) {
                decrementCount(sifAPCount, s);
            }
        } else if (vStatus == VariantStatus.PUTATIVE) {
            Map<Sample, MutableInteger> sifPCount = refSampleInFilterPutativeCountMap.get(rs);
            if (sifPCount != null) {
                decrementCount(sifPCount, s);
            }
            Map<Sample, MutableInteger> sifAPCount = refSampleInFilterAPCountMap.get(rs);
            if (sifAPCount != null) {
                decrementCount(sifAPCount, s);
            }
        } else if (vStatus == VariantStatus.REJECTED) {
            Map<Sample, MutableInteger> sifRCount = refSampleInFilterRejectedCountMap.get(rs);
            if (sifRCount != null) {
                decrementCount(sifRCount, s);
            }
        }
    }

    public final void changeFromInFilter(ReferenceSequence rs, Sample s, VariantStatus oldStatus, VariantStatus newStatus) {
        // Moves one count for the sample from the old status map to the new one and leaves the All
        // count untouched. Increments only happen in maps that already exist, which requires an
        // earlier addToInFilter call for this reference sequence.
        if (oldStatus == VariantStatus.ACCEPTED) {
            Map<Sample, MutableInteger> sifACount = refSampleInFilterAcceptedCountMap.get(rs);
            if (sifACount != null) {
                decrementCount(sifACount, s);
            }
        } else if (oldStatus == VariantStatus.PUTATIVE) {
            Map<Sample, MutableInteger> sifPCount = refSampleInFilterPutativeCountMap.get(rs);
            if (sifPCount != null) {
                decrementCount(sifPCount, s);
            }
        } else if (oldStatus == VariantStatus.REJECTED) {
            Map<Sample, MutableInteger> sifRCount = refSampleInFilterRejectedCountMap.get(rs);
            if (sifRCount != null) {
                decrementCount(sifRCount, s);
            }
        }
        if (newStatus == VariantStatus.ACCEPTED) {
            Map<Sample, MutableInteger> sifACount = refSampleInFilterAcceptedCountMap.get(rs);
            if (sifACount != null) {
                incrementCount(sifACount, s);
            }
        } else if (newStatus == VariantStatus.PUTATIVE) {
            Map<Sample, MutableInteger> sifPCount = refSampleInFilterPutativeCountMap.get(rs);
            if (sifPCount != null) {
                incrementCount(sifPCount, s);
            }
        } else if (newStatus == VariantStatus.REJECTED) {
            Map<Sample, MutableInteger> sifRCount = refSampleInFilterRejectedCountMap.get(rs);
            if (sifRCount != null) {
                incrementCount(sifRCount, s);
            }
        }
        // Special cases - P/A change will keep AP sample count the same
        // Unless changing to or from rejected
        if (newStatus == VariantStatus.REJECTED) {
            Map<Sample, MutableInteger> sifAPCount = refSampleInFilterAPCountMap.get(rs);
            if (sifAPCount != null) {
                decrementCount(sifAPCount, s);
            }
        }
        // Example: PUTATIVE to REJECTED lowers Putative and AP and raises Rejected; REJECTED to
        // ACCEPTED lowers Rejected and raises Accepted and AP.
        if (oldStatus == VariantStatus.REJECTED) {
            Map<Sample, MutableInteger> sifAPCount = refSampleInFilterAPCountMap.get(rs);
            if (sifAPCount != null) {
                incrementCount(sifAPCount, s);
            }
        }
    }
}
