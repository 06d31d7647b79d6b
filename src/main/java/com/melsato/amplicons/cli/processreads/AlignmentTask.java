/*
 * Holds the inputs and running totals for aligning one sample against one reference sequence: the
 * trimmed read file, a set of amplicons, a set of read data and a read count. The two sets start
 * unset and are created as HashSets on the first add call. While unset, their getters return the
 * immutable empty set, so callers can iterate without null checks but must populate through the
 * add methods. Sets handed to the setters are stored as given, not copied.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AlignmentTask {
    private Sample sample;
    private ReferenceSequence referenceSeq;
    private File trimmedReadFile;
    private Set<Amplicon> amplicons;
    private Set<ReadData> readDatas;
    private long numReads;
    
    public AlignmentTask(Sample sample, ReferenceSequence referenceSeq) {
        this.sample = sample;
        this.referenceSeq = referenceSeq;
    }
    
    /**
     * Both sample and referenceSeq must be non-null here, because their names are read without a
     * check.
     */
    public final String toString() {
        return "[AlignmentTask: Sample " + sample.getName() + 
                " vs " + referenceSeq.getName() + "]";
    }
    
    public final ReferenceSequence getReferenceSeq() {
        return referenceSeq;
    }

    public final void setReferenceSeq(ReferenceSequence referenceSeq) {
        this.referenceSeq = referenceSeq;
    }
    
    public final Sample getSample() {
        return sample;
    }

    public final void setSample(Sample sample) {
        this.sample = sample;
    }

    public final File getTrimmedReadFile() {
        return trimmedReadFile;
    }

    public final void setTrimmedReadFile(File trimmedReadFile) {
        this.trimmedReadFile = trimmedReadFile;
    }

    /**
     * Until a set is stored or an amplicon added, this returns the shared immutable empty set;
     * adding to that returned set throws UnsupportedOperationException, so use addAmplicon or
     * addAmplicons instead.
     */
    public final Set<Amplicon> getAmplicons() {
        if (amplicons == null) {
            return Collections.emptySet();
        }
        return amplicons;
    }

    /**
     * Keeps the caller's set itself, so later add calls change that set; passing null returns to
     * the unset state, where the getter yields an empty set again.
     */
    public final void setAmplicons(Set<Amplicon> amplicons) {
        this.amplicons = amplicons;
    }
    
    private void initAmplicons() {
        this.amplicons = new HashSet<Amplicon>();
    }

    /**
     * newAmps must be non-null; amplicons already present are dropped by set semantics, using
     * Amplicon's equals and hashCode.
     */
    public final void addAmplicons(Set<Amplicon> newAmps) {
        if (amplicons == null) {
            initAmplicons();
        }
        amplicons.addAll(newAmps);
    }

    public final void addAmplicon(Amplicon newAmp) {
        if (amplicons == null) {
            initAmplicons();
        }
        amplicons.add(newAmp);
    }
    
    /**
     * Same contract as getAmplicons: the immutable empty set while unset, so fill it only through
     * addReadData or addReadDatas.
     */
    public final Set<ReadData> getReadDatas() {
        if (readDatas == null) {
            return Collections.emptySet();
        }
        return readDatas;
    }

    public final void setReadDatas(Set<ReadData> readDatas) {
        this.readDatas = readDatas;
    }
    
    private void initReadDatas() {
        this.readDatas = new HashSet<ReadData>();
    }
    
    public final void addReadData(ReadData readData) {
        if (readDatas == null) {
            initReadDatas();
        }
        readDatas.add(readData);                
    }
    
    /**
     * The parameter shadows the field, so this.readDatas is the stored set and readDatas the
     * incoming one, which must be non-null.
     */
    public final void addReadDatas(Set<ReadData> readDatas) {
        if (this.readDatas == null) {
            this.initReadDatas();
        }
        this.readDatas.addAll(readDatas);
    }

    public final long getNumReads() {
        return numReads;
    }

    public final void setNumReads(long numReads) {
        this.numReads = numReads;
    }
    
    /**
     * Adds to the running total without an overflow check; a negative count lowers it.
     */
    public final void addReads(long count) {
        this.numReads += count;
    }
    
}
