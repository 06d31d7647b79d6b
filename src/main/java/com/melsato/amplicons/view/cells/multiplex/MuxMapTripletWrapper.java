/*
 * Holds a mutable, GUI-side form of one mux mapping: a MID1 sequence, a MID2 sequence and an
 * optional SampleWrapper. The constructors build it from an existing SampleWrapper, a Sample, a
 * new sample name or a raw MuxMapTriplet, and the setters let table editors change each part.
 * MuxMappingRecord builds a list of these from a mux and later turns them back into
 * MuxMapTriplets, creating samples where needed.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.MuxMapTriplet;
import com.melsato.amplicons.project.Sample;

/**
 * 
 * Wrapper for a MuxMapTriplet;
 * this is just a helper class to the GUI
 * e.g., SampleWrapper and MuxMapTripletWrapper
 * don't try and do anything to "unique" names!!!
 * just let the MuxMappingRecord control such usage.
 * 
 */
public class MuxMapTripletWrapper {

	/**
	 * Null means no sample is mapped to this MID pair; MuxMappingRecord counts and converts such
	 * rows as unmapped.
	 */
	private SampleWrapper sampleWrapper;
	private MIDSequence mid1Sequence;
	private MIDSequence mid2Sequence;

	MuxMapTripletWrapper() {
		super();
		setMID1Sequence(null);
		setMID2Sequence(null);
		setSampleWrapper(null);
	}

	MuxMapTripletWrapper(MIDSequence uid1Sequence, MIDSequence uid2Sequence,
			SampleWrapper sampleWrapper) {
		super();
		setMID1Sequence(uid1Sequence);
		setMID2Sequence(uid2Sequence);
		setSampleWrapper(sampleWrapper);
	}

	MuxMapTripletWrapper(MIDSequence uid1Sequence, MIDSequence uid2Sequence,
			Sample sample) {
		super();
		setMID1Sequence(uid1Sequence);
		setMID2Sequence(uid2Sequence);
		// A null sample yields a null wrapper rather than a wrapper around null, so the pair reads
		// as unmapped.
		setSampleWrapper(sample == null ? null : new SampleWrapper(sample));
	}

	public MuxMapTripletWrapper(MIDSequence uid1Sequence,
			MIDSequence uid2Sequence, String newSampleName) {
		super();
		setMID1Sequence(uid1Sequence);
		setMID2Sequence(uid2Sequence);
		// Only a name is wrapped here; no Sample object is passed in.
		setSampleWrapper(new SampleWrapper(newSampleName));
	}

	public MuxMapTripletWrapper(MuxMapTriplet rawTriplet) {
		this(rawTriplet.getMID1Sequence(), rawTriplet.getMID2Sequence(),
				rawTriplet.getSample());
	}

	@Override
	public String toString() {
		// Every part may be null; an empty wrapper prints "MID1: null,MID2: null,Sample:
		// null,Delegate: null", because StringBuilder appends a null String as "null".
		String mid1Name = null == mid1Sequence ? null : mid1Sequence.getName();
		String mid2Name = null == mid2Sequence ? null : mid2Sequence.getName();
		String sampleWrapperName = null == sampleWrapper
				? null
				: sampleWrapper.getName();
		Sample delegate = null == sampleWrapper
				? null
				: sampleWrapper.getDelegate();

		return new StringBuilder().append("MID1: ").append(mid1Name)
				.append(",").append("MID2: ").append(mid2Name).append(",")
				.append("Sample: ").append(sampleWrapperName).append(",")
				.append("Delegate: ")
				.append(null == delegate ? "null" : delegate.getName())
				.toString();
	}

	public final SampleWrapper getSampleWrapper() {
		return sampleWrapper;
	}

	public final void setSampleWrapper(SampleWrapper sampleWrapper) {
		this.sampleWrapper = sampleWrapper;
	}

	public final MIDSequence getMID1Sequence() {
		return mid1Sequence;
	}

	public final void setMID1Sequence(MIDSequence uid1Sequence) {
		this.mid1Sequence = uid1Sequence;
	}

	public final MIDSequence getMID2Sequence() {
		return mid2Sequence;
	}

	public final void setMID2Sequence(MIDSequence uid2Sequence) {
		this.mid2Sequence = uid2Sequence;
	}
}
