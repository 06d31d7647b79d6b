/*
 * Describes comparing one sample's reads against a reference in the computation task tree,
 * tracking scanned and total reads and the number of variants found. A free-form progress string,
 * when set, replaces the counts in getProgress.
 */
package com.melsato.amplicons.cli.tasks;

import com.melsato.StringUtilities;

import java.io.Serializable;

public class VariantSearchComputationTaskDescription extends ComputationTaskDescription implements Serializable {

	private static final long serialVersionUID = -8251068627100744358L;
	
	private String sample;
	private String reference;
	private long totalReads = -1;
	private int numVariants = 0;
	private long scannedReads = 0;
	private String arbitraryProgress = null;
	
	public VariantSearchComputationTaskDescription(String sample, String reference) {
		this.sample = sample;
		this.reference = reference;
	}
	
	@Override
	public final String getDescription() {
		return "Compare Reads of " + sample + " to " + reference;
	}

	public final void setTotalReads(long totalReads) {
		this.totalReads = totalReads;
	}
	
	public final String getArbitraryProgress() {
		return arbitraryProgress;
	}

	public final void setArbitraryProgress(String arbitraryProgress) {
		setArbitraryProgress(arbitraryProgress, false);
	}

	public final void setArbitraryProgress(String arbitraryProgress, boolean force) {
		String oldArbitraryProgress = this.arbitraryProgress;
		this.arbitraryProgress = arbitraryProgress;
		if (!StringUtilities.internsEqual(oldArbitraryProgress, arbitraryProgress)) {
			fireChangeEvent(0, 1, force);
		}
	}
	
	public final void setScannedReads(long scannedReads) {
		long oldScannedReads = this.scannedReads;
		this.scannedReads = scannedReads;
		// Raises an unknown (-1) or smaller total to the scanned count so the ratio stays
		// consistent.
		if (totalReads < scannedReads) {
			totalReads = scannedReads;
		}
		
		fireChangeEvent(oldScannedReads, scannedReads);
	}
	
	 public final void setNumVariants(int numVariants) {
	    // Unlike the read setter, this fires no change event, so a new count is only saved when
	    // another change triggers a save.
	    this.numVariants = numVariants;
	 }
	 
	 
	 @Override
	 public final String getProgress() {
	    if (arbitraryProgress != null) {
	       return arbitraryProgress;
	    }
	    
	    if (totalReads > 0) {
	       // For example, 30 of 100 reads with 1 variant gives "Scanned 30/100 for 1 variant"; any
	       // other count takes the plural.
	       return "Scanned " + scannedReads + "/" + totalReads
	    		   + " for " + numVariants + " variant" + (numVariants == 1 ? "" : "s");
	    }
	    
	    return "";
	 }
}
