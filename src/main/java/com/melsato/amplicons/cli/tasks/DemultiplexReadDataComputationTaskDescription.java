/*
 * Tracks one demultiplexing task as a node of the computation task tree, reporting progress either
 * as a free-form string or as processed/total read counts. Changes to the processed count or to
 * the free-form string go through fireChangeEvent, which asks the tree's root to persist the whole
 * tree.
 */
package com.melsato.amplicons.cli.tasks;

import com.melsato.StringUtilities;

import java.io.Serializable;

public class DemultiplexReadDataComputationTaskDescription extends ComputationTaskDescription implements Serializable {

	private static final long serialVersionUID = 2953634586417910322L;

	 private String readData;
	 /**
	  * -1 marks the total as unknown; getProgress shows no count until it is positive.
	  */
	 private long totalReads = -1;
	 private long processedReads = 0;
	 private String arbitraryProgress = null;
	   
	 public DemultiplexReadDataComputationTaskDescription(String readData) {
	    this.readData = readData;
	 }
	 
	 @Override
	 public final String getDescription() {
	    return "Demultiplex Trimmed Reads of " + readData;
	 }

	 public final void setTotalReads(long totalReads) {
	    this.totalReads = totalReads;
	 }
	 
	 public final void setProcessedReads(long processedReads) {
	    long oldProcessedReads = this.processedReads;
	    this.processedReads = processedReads;
	    // Keeps the total at least as large as the processed count, so with no total set,
	    // setProcessedReads(10) yields "Demultiplexed 10/10".
	    if (totalReads < processedReads) {
	       totalReads = processedReads;
	    }
	    
	    fireChangeEvent(oldProcessedReads, processedReads);
	 }
	 
	 public final String getArbitraryProgress() {
	    return arbitraryProgress;
	 }

	 public final void setArbitraryProgress(String arbitraryProgress) {
	    setArbitraryProgress(arbitraryProgress, false);
	 }

	 public final void setArbitraryProgress(String arbitraryProgress, boolean forceSerialize) {
	    String oldArbitraryProgress = this.arbitraryProgress;
	    this.arbitraryProgress = arbitraryProgress;
	    if (!StringUtilities.internsEqual(oldArbitraryProgress, arbitraryProgress)) {
	       // 0 and 1 always differ, so any change of the string requests a save of the tree.
	       fireChangeEvent(0, 1, forceSerialize);
	    }
	 }
	 
	 @Override
	 public final String getProgress() {
	    if (arbitraryProgress != null) {
	       return arbitraryProgress;
	    }
	    
	    if (totalReads > 0) {
	       return "Demultiplexed " + processedReads + "/" + totalReads;
	    }
	    
	    return "";
	 }
}
