/*
 * Walks the detected sample-variant tuples one sample at a time. Samples are either all project
 * samples, sorted, or a sub list given through setSampleSubList. For each sample, the tuples of
 * read type 1 and then read type 0 are taken from the DetSamVarModelBoth sample cache and kept
 * only if the DataFilter accepts them. They are then merged and sorted by reference sequence,
 * variant and read type, and samples with no accepted tuples are skipped. The cache is loaded in
 * chunks of getSampleCacheSize() samples as the sample index moves forward. setSortInfo must be
 * called before iterating, because it stores the filter and positions the iterator on the first
 * tuple.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sort on sample
 */
public class DetectedSampleVariantTupleBySampleIterator implements Iterator<DetectedSampleVariantTuple> {
    private static final Log LOG = LogFactory.getLog(DetectedSampleVariantTupleBySampleIterator.class);

    /**
     * Holds the sample cache; its read type is switched before every cache load and every sample
     * read, so callers should not rely on the read type it is left with.
     */
    private DetSamVarModelBoth _dsvm;
    private AmpliconProject project;
    private boolean hasNext = false;
    /**
     * Index into _sortedSamples of the sample whose tuples are currently held in _tupleList.
     */
    private int _curSample = 0;
    /**
     * Position in _tupleList of the tuple that the next call to next() returns.
     */
    private int _curDSVTPosition = 0;
    private Sample[] _sortedSamples;

    /**
     * Index of the chunk of sorted samples last loaded into the cache; -1 means nothing is loaded
     * yet, and the first updateCache call then loads chunk 0.
     */
    private long currentChunk = -1;

    /**
     * Stays null until the first calcNext call, which is what makes calcNext run init instead of
     * advancing.
     */
    private List<DetectedSampleVariantTuple> _tupleList;

    private Comparator<DetectedSampleVariantTuple> _tupleComparator = new TupleComparator();
    /**
     * Set only by setSortInfo; getSampleTuples dereferences it, so no tuples can be read before
     * setSortInfo.
     */
    private DataFilter dataFilter;

    /**
     * @param ap   Ampliconproject
     * @param dsvm DetSamVarModelBoth
     * @throws IOException thrown by DetSamVarModelBoth
     */
    public DetectedSampleVariantTupleBySampleIterator(AmpliconProject ap, DetSamVarModelBoth dsvm) throws IOException {
        this.project = ap;
        this._dsvm = dsvm;
        this._dsvm.setProject(project);
    }

    public DetectedSampleVariantTupleBySampleIterator(AmpliconProject ap) throws IOException {
        this(ap, new DetSamVarModelBoth());
    }

    final void init() {
        // A sub list set by setSampleSubList before the first calcNext is used in the order given
        // and is not sorted here.
        if (_sortedSamples == null) {
            Set<Sample> samples = project.getSamples();
            Sample[] sa = samples.toArray(new Sample[0]);

            Arrays.sort(sa, new PrimaryProjectDataRecordComparator());
            this._sortedSamples = sa;
            if (LOG.isDebugEnabled()) {
                for (int i = 0; i < sa.length; i++) {
                    LOG.trace(" all sorted samples " + i + ":" + sa[i].getRecordId());
                }
            }
        } else {
            LOG.debug(" use sublist size:" + _sortedSamples.length);
        }
        // These sizes are only used for the debug log below.
        int ss = _sortedSamples.length;
        int vs = project.getVariants().size();
        if (LOG.isDebugEnabled()) {
            LOG.debug(" sorted sample size:" + ss);
            LOG.debug(" variants size:" + vs);
        }
    }

    public final void setSortInfo(ColumnSortInfo csi, DataFilter df) {
        // csi is not used. On the first call calcNext initialises and finds the first tuple; once
        // iteration has started, a further call advances one position instead.
        this.dataFilter = df;
        calcNext();
    }

    /**
     * Determine the intersection of the samples list
     *
     * @param ssList
     */
    public final void setSampleSubList(List<Sample> ssList) {
        // Keeps, in ssList order, the entries whose record id matches a project sample, using the
        // project's own Sample object; unknown ids are dropped and duplicates stay. Example:
        // project {A,B,C} and ssList [C,X,A] give [C,A]. It must be called before setSortInfo for
        // init to use it.
        Set<Sample> samples = project.getSamples();
        Map<String, Sample> sMap = new HashMap<String, Sample>();
        for (Sample sample : samples) {
            sMap.put(sample.getRecordId(), sample);
        }
        List<Sample> subSampleList = new ArrayList<Sample>();
        for (Sample sample : ssList) {
            String sId = sample.getRecordId();
            if (LOG.isTraceEnabled()) {
                LOG.trace(" sorted samples " + sId);
            }
            if (sMap.get(sId) != null) {
                subSampleList.add(sMap.get(sId));
            }
        }
        Sample[] sa = subSampleList.toArray(new Sample[0]);
        this._sortedSamples = sa;
    }


    /**
     * A new cache update has to occur for reading through  multi samples
     * NOTE: next must be called to set the sample position
     */
    final void updateCache() {
        // two cases - this is the first call currentChunk == -1
        //           - not the first call
        // not the first - move to the next chunk 
        //               - either one or reload the entire sample cache
        boolean updateCache = false;
        // Example with a cache size of 10 and 25 samples: at _curSample 9, ceil(10/10)-1 = 0, so
        // chunk 0 stays; at 10, ceil(1.1)-1 = 1 loads samples 10..19; at 20 chunk 2 loads 20..24.
        // With 10 or fewer samples, chunk 0 already holds all of them.
        int sCacheSize = _dsvm.getSampleCacheSize();
        if (currentChunk < 0) {
            updateCache = true;
            currentChunk = 0;
        } else {
            int snum = this._sortedSamples.length;
            double chunks = (double) snum / sCacheSize;
            if (chunks <= 1.0) {
                // chunks array has already been loaded - do nothing
            } else {
                // detemine is new chunk is called for
                double ccPos = ((double) (_curSample + 1)) / sCacheSize;
                long newCurrentChunk = (long) (Math.ceil(ccPos)) - 1;
                // The chunk only ever moves forward, which fits the iterator's increasing
                // _curSample.
                if (newCurrentChunk > currentChunk) {
                    // reload chunk - note sample data files are opened in read chunk
                    updateCache = true;
                    currentChunk = newCurrentChunk;
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("\n -- new chunk - ccPos:" + ccPos + " ccI:" + currentChunk);
                    }
                }
            }
        }
        if (updateCache) {
            /*
             * NOTE: update position of starting samples chunk must 
             * reflect the position of the data file current chunk 
             */

            int startIndex = (int) currentChunk * sCacheSize;
            int endIndex = startIndex + sCacheSize;
            // Clamps the last chunk to the array end, so a partial chunk loads only the samples
            // that exist.
            if (endIndex >= this._sortedSamples.length) {
                endIndex = this._sortedSamples.length;
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace(" up si:" + startIndex + " ei:" + endIndex);
            }
            List<String> sampleIds = new ArrayList<String>();
            for (int si = startIndex; si < endIndex; si++) {
                sampleIds.add(_sortedSamples[si].getRecordId());
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("\n update cache - load sample cache - sIds size:" + sampleIds.size());
            }
            // The same ids are loaded once per read type, 1 first, leaving the model at read type
            // 0; an empty sample list loads nothing.
            if (sampleIds.size() > 0) {
                _dsvm.setReadType(1);
                _dsvm.loadSampleCacheSeek(sampleIds);
                _dsvm.setReadType(0);
                _dsvm.loadSampleCacheSeek(sampleIds);
            }
        }
    }

    /**
     * For every project variant, finds its canonical variant and looks up the sample's tuple keyed
     * by that canonical record id. It clones the tuple, gives it the project variant and keeps it
     * if the filter accepts it. Returns an empty list when the sample is not in the cache for this
     * read type or has no tuple map. The model's read type is left at readType.
     */
    private List<DetectedSampleVariantTuple> getSampleTuples(String sId, int readType) {

        List<DetectedSampleVariantTuple> tupleList = new ArrayList<DetectedSampleVariantTuple>();
        SampleData sd = null;
        _dsvm.setReadType(readType);
        sd = _dsvm.getSampleData(sId);
        if (sd == null) {
            return tupleList;
        }
        if (sd.getDsvTuples() == null) {
            LOG.error("  - getST - no tuples");
            return tupleList;
        }
        Map<String, DetectedSampleVariantTuple> cvValueMap = sd.getDsvTuples();
        Set<Variant> varSet = project.getVariants();
        int tcount = 0;
        for (Variant variant : varSet) {
            tcount++;
            CanonicalVariant cv = project.getVariantContentManager().getCanonicalVariant(variant);
            if (cv != null) {
                DetectedSampleVariantTuple value = cvValueMap.get(cv.getRecordId());
                if (value != null) {
                    // clone tuple with original variant
                    DetectedSampleVariantTuple tdsvt = _dsvm.cloneDSVT(value);
                    // Several project variants mapping to one canonical variant each get their own
                    // tuple here, each carrying its own variant.
                    tdsvt.setVariant(variant);
                    // NOTE: filtering will expect readTypes that are not there
                    // i.e. indel reads will be attempted to get next etc
                    if (dataFilter.tupleInBoundsIgnoreReadType(tdsvt)) {
                        tupleList.add(tdsvt);
                    }
                }
            }
        }
        return tupleList;
    }

    @Override
    public final boolean hasNext() {
        return hasNext;
    }

    /**
     * Moves the cursor to the next tuple and sets hasNext. On the first call it runs init and
     * starts at sample 0, calling findNext only if there is at least one sample, so an empty array
     * is never indexed.
     */
    public final void calcNext() {
        LOG.debug("calcNext var:" + this._curSample + " ctp:" + _curDSVTPosition);
        if (_tupleList == null) {
            init();
            _curSample = 0;
            _curDSVTPosition = 0;
            hasNext = _curSample < this._sortedSamples.length && findNext();
        } else {
            // Example: with 3 tuples, positions 0, 1 and 2 are returned; reaching 3 moves on to
            // the next sample.
            _curDSVTPosition++;
            if (_curDSVTPosition < _tupleList.size()) {
                hasNext = true;
            } else {// end of tupleList - get next 
                LOG.debug(" -- calcNext -- end of sample:" + this._curSample);
                this._curSample++;
                _curDSVTPosition = 0;
                if (_curSample < this._sortedSamples.length) {
                    hasNext = findNext();
                } else {
                    hasNext = false;
                    LOG.debug(" calcNext - exit hasNext:" + hasNext);
                }
            }
        }
    }

    @Override
    public final DetectedSampleVariantTuple next() {
        LOG.debug("next cdvstp:" + _curDSVTPosition + " tlist size:" + _tupleList.size());
        DetectedSampleVariantTuple ret = _tupleList.get(_curDSVTPosition);
        calcNext();
        return ret;
    }

    /**
     * Loads each sample from _curSample onward until one yields tuples, leaving _curSample on that
     * sample. It returns false with _curSample equal to the sample count when none does. The
     * caller has already reset _curDSVTPosition to 0.
     */
    final boolean findNext() {
        LOG.debug("findNext curSample:" + this._curSample);
        boolean done = false;
        while (!done) {
            Sample sample = _sortedSamples[_curSample];
            getAndSortData(sample);
            if (this._tupleList.size() == 0) {
                _curSample++;
                if (_curSample >= _sortedSamples.length) {
                    LOG.debug(" --- findNext - end of samples --- ");
                    return false;
                }
            } else {
                LOG.debug(" - find next - new sample - has tuples sample:" + _curSample);
                return true; // _dsvData list has content and cursor is set to 0
            }
        }
        // should never get here
        return false;
    }

    @Override
    public void remove() {
        // no removal of data allowed
    }

    /*
     * Get DetectedsampleVariantTuple list for all variants in sample and merge rt 0 and 1
     */
    private void getAndSortData(Sample sample) {
        // updateCache runs first so the cache holds the chunk containing this sample before it is
        // read. Read type 1 tuples come before read type 0 tuples in the list, but the sort below
        // sets the final order.
        LOG.debug("getAndSortData s:" + sample.getName());
        updateCache();
        int readType = 1;
        String sId = sample.getRecordId();
        List<DetectedSampleVariantTuple> tList = getSampleTuples(sId, readType);
        LOG.debug(" Ind tList size:" + tList.size());
        readType = 0;
        List<DetectedSampleVariantTuple> tList2 = getSampleTuples(sId, readType);
        LOG.debug(" Con tList2 size:" + tList2.size());
        tList.addAll(tList2);
        if (tList.size() > 0) {
            Collections.sort(tList, _tupleComparator);
        }
        this._tupleList = tList;
    }

    /**
     * Orders tuples by reference sequence, then by variant, both using
     * PrimaryProjectDataRecordComparator. Ties are broken so that a non-zero read type sorts
     * before read type 0. Example: the same variant with read types 0 and 1 sorts as [1, 0].
     */
    class TupleComparator implements Comparator<DetectedSampleVariantTuple> {
        private final PrimaryProjectDataRecordComparator primComp = new PrimaryProjectDataRecordComparator();

        @Override
        public int compare(DetectedSampleVariantTuple o1, DetectedSampleVariantTuple o2) {
            Variant v1 = o1.getVariant();
            Variant v2 = o2.getVariant();
            // If variants are the same use rt to decide sort order
            // rt order is always I then C
            if (v1 == v2) {
                if (o1.getReadType() == o2.getReadType()) {
                    return 0;
                } else {
                    if (o1.getReadType() == 0) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }

            ReferenceSequence rs1 = v1.getReferenceSeq();
            ReferenceSequence rs2 = v2.getReferenceSeq();
            int refCompare = 0;

            // The reference comparison is skipped when both variants share the same
            // ReferenceSequence object, and refCompare stays 0.
            if (rs1 != rs2) {
                refCompare = primComp.compare(v1.getReferenceSeq(), v2.getReferenceSeq());
            }
            if (refCompare != 0) {
                return refCompare;
            } else {
                int varCompare = primComp.compare(v1, v2);
                if (varCompare != 0) {
                    return varCompare;
                } else {
                    if (o1.getReadType() == o2.getReadType()) {
                        return 0;
                    } else {
                        if (o1.getReadType() == 0) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                }
            }
        }
    }
}
