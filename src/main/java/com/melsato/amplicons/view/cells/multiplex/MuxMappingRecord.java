/*
 * Keeps an editable list of MuxMapTripletWrappers for one mux and converts that list back into
 * MuxMapTriplets. resetMuxMapTripletWrapperList loads the list from the mux and counts the rows
 * that have a sample. getMuxMapTripletListAndCommitNullCount runs uniquifyNames on the wrappers,
 * creates and adds project samples for wrappers that have no delegate, builds the triplets and
 * recounts. nonNullMappingCount reflects whichever of these two calls ran last.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxMapTriplet;
import com.melsato.amplicons.project.Sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MuxMappingRecord {

	private static final Log log = LogFactory
			.getLog(MuxMappingRecord.class);
	
	private Mux mux;
	private String label;
	/**
	 * Counts the wrappers that have a sample, as of the last reset or commit.
	 */
	private int nonNullMappingCount = 0;
	private List<MuxMapTripletWrapper> muxMapTripletWrapperList = new ArrayList<MuxMapTripletWrapper>();

	public MuxMappingRecord(Mux mux, String label) {
		super();
		this.mux = mux;
		this.label = label;
		resetMuxMapTripletWrapperList();
	}
	
	public final void resetMuxMapTripletWrapperList() {
		muxMapTripletWrapperList.clear();
		int count = 0;
		for (MuxMapTriplet triplet : mux.getMuxMapTriplets(true)) {
			Sample sample = triplet.getSample();
			if (sample != null) count++;
			muxMapTripletWrapperList.add(new MuxMapTripletWrapper(
					triplet.getMID1Sequence(), triplet.getMID2Sequence(), sample));
		}
		setNonNullMappingCount(count);
	}

	@Override
	public final String toString() {
		// Counts the mux's saved samples, not the wrapper list, so unsaved edits do not change
		// this label; for example, 2 samples give "2 Unique Samples".
		final int size = getMux().getSamples().size();
		switch (size) {
			case 0 :
				return "";
			case 1 :
				return "" + size + " Unique Sample";
			default :
				return "" + size + " Unique Samples";
		}
	}
	
	public final Mux getMux() {
		return mux;
	}
	
	public final List<MuxMapTripletWrapper> getMuxMapTripletWrapperList() {
		return muxMapTripletWrapperList;
	}

	public final List<MuxMapTriplet> getMuxMapTripletListAndCommitNullCount() {
		List<MuxMapTriplet> result = new ArrayList<MuxMapTriplet>();
		
		List<SampleWrapper> wrappedSamples = new ArrayList<SampleWrapper>();
		for (MuxMapTripletWrapper wrappedTriplet : getMuxMapTripletWrapperList()) {
			SampleWrapper wrappedSample = wrappedTriplet.getSampleWrapper();
			if (wrappedSample != null) {
				wrappedSamples.add(wrappedSample);
			}
		}
		
		AmpliconProject ap = mux.getAmpliconProject();
		// Runs over all mapped wrappers before any sample is created, so the loop below reads each
		// name only after this step.
		ap.uniquifyNames(wrappedSamples, false);
		
		int count = 0;
		// Rows that share a new name get one Sample: two rows named S1 with no delegate create a
		// single sample, added to the project once. The map lasts only for this call.
		Map<String, Sample> newSampleNameToNewSample = new HashMap<String, Sample>();
		for (MuxMapTripletWrapper wrapper : getMuxMapTripletWrapperList()) {
			MIDSequence uid1 = wrapper.getMID1Sequence();
			MIDSequence uid2 = wrapper.getMID2Sequence();
			SampleWrapper sw = wrapper.getSampleWrapper();
			if (sw == null) {
				// Unmapped rows still yield a triplet with a null sample, so the result has the
				// same size and order as the wrapper list.
				result.add(new MuxMapTriplet(uid1, uid2, (Sample) null));
			} else {
				// The count includes rows whose sample is created in this call.
				count++;
				Sample sample = sw.getDelegate();
				if (sample == null) {
					String newSampleName = sw.getName();
					sample = newSampleNameToNewSample.get(newSampleName);
					if (sample == null) {
						sample = ap.makeSample();
						sample.setName(newSampleName);
						ap.add(sample);
						newSampleNameToNewSample.put(newSampleName, sample);
					}
				}
				result.add(new MuxMapTriplet(uid1, uid2, sample));
			}
		}
		setNonNullMappingCount(count);
		return result;
	}

	/**
	 * Replacing the list does not recompute nonNullMappingCount; that happens on the next reset or
	 * commit.
	 */
	public final void setMuxMapTripletWrapperList(
			List<MuxMapTripletWrapper> muxMapTripletWrapperList) {
		this.muxMapTripletWrapperList = muxMapTripletWrapperList;
	}
	
	public final String getLabel() {
		return label;
	}

	public final int getNonNullMappingCount() {
		return nonNullMappingCount;
	}

	private void setNonNullMappingCount(int nonNullMappingCount) {
		this.nonNullMappingCount = nonNullMappingCount;
	}
}
