/*
 * Describes the task of aligning one sample's reads to one reference as a node in the computation
 * task tree. Progress is a free-form string when one is set, otherwise aligned/total read counts;
 * changes to either go through fireChangeEvent so the root may persist the tree. Sample and
 * reference ids are fixed at construction, while the names can be changed and are read afresh each
 * time the description is built.
 */
package com.melsato.amplicons.cli.tasks;

import com.melsato.StringUtilities;

import java.io.Serializable;

public class SampleReferenceAlignmentComputationTaskDescription extends ComputationTaskDescription implements Serializable {
   
   private static final long serialVersionUID = -2999599400245396468L;
   
   private String sampleName;
   private String referenceName;
   private String sampleId;
   private String referenceId;
   /**
    * -1 means no total yet; getProgress returns an empty string until the total is positive.
    */
   private long totalReads = -1;
   private long alignedReads = 0;
   private String arbitraryProgress = null;
   
   public SampleReferenceAlignmentComputationTaskDescription(String sampleId, String sampleName, String referenceId, String referenceName) {
      this.sampleName = sampleName;
      this.referenceName = referenceName;
      this.sampleId = sampleId;
      this.referenceId = referenceId;
   }
   
   @Override
   public final String getDescription() {
      return "Align Reads of " + sampleName + " to " + referenceName;
   }

   public final void setTotalReads(long totalReads) {
      this.totalReads = totalReads;
   }
   
   public final void setAlignedReads(long alignedReads) {
      long oldAlignedReads = this.alignedReads;
      this.alignedReads = alignedReads;
      // If aligned reads pass the known total, the total is raised to match so the count does not
      // exceed it; with no total set, setAlignedReads(40) gives "Aligned 40/40".
      if (totalReads < alignedReads) {
         totalReads = alignedReads;
      }
      
      fireChangeEvent(oldAlignedReads, alignedReads);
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
         // The values 0 and 1 differ, so a changed string always asks for a save, subject to the
         // root's throttling unless force is set.
         fireChangeEvent(0, 1, force);
      }
   }
   
   @Override
   public final String getProgress() {
      if (arbitraryProgress != null) {
         return arbitraryProgress;
      }
      
      if (totalReads > 0) {
         return "Aligned " + alignedReads + "/" + totalReads;
      }
      
      return "";
   }

   /**
    * @return the sampleId
    */
   public final String getSampleId() {
      return sampleId;
   }

   /**
    * @return the referenceId
    */
   public final String getReferenceId() {
      return referenceId;
   }

   /**
    * @return the referenceName
    */
   public final String getReferenceName() {
      return referenceName;
   }

   /**
    * @param referenceName the referenceName to set
    */
   public final void setReferenceName(String referenceName) {
      this.referenceName = referenceName;
   }

   /**
    * @return the sampleName
    */
   public final String getSampleName() {
      return sampleName;
   }

   /**
    * @param sampleName the sampleName to set
    */
   public final void setSampleName(String sampleName) {
      this.sampleName = sampleName;
   }
}
