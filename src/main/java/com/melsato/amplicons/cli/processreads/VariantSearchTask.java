/*
 * Pairs one Sample with one ReferenceSequence, either of which can be replaced through a setter,
 * and describes the pair by their names in toString.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;

public class VariantSearchTask {
    private Sample sample;
    private ReferenceSequence referenceSeq;
    
    public VariantSearchTask(Sample sample, ReferenceSequence referenceSeq) {
        this.sample = sample;
        this.referenceSeq = referenceSeq;
    }
    
    @Override
    final public String toString() {
        // Calls getName on both fields, so toString throws NullPointerException if either one is
        // null.
        return "[AlignmentTask: Sample " + sample.getName() + " vs " + referenceSeq.getName() + "]";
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

}
