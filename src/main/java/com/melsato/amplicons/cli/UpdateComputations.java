package com.melsato.amplicons.cli;

import com.melsato.BaseException;
import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.ComputationInterruptedException;
import com.melsato.amplicons.FileSystemLock;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.processreads.AlignmentTask;
import com.melsato.amplicons.cli.processreads.AlignmentToVariantSearch;
import com.melsato.amplicons.cli.processreads.PrintWriterResource;
import com.melsato.amplicons.cli.processreads.ReadDataToReadDataTrim;
import com.melsato.amplicons.cli.processreads.ReadDataTrimToReadSampleReference;
import com.melsato.amplicons.cli.processreads.ReadSampleReferenceToAlignment;
import com.melsato.amplicons.cli.processreads.ThreadedTaskProcessor;
import com.melsato.amplicons.cli.processreads.VariantConstraints;
import com.melsato.amplicons.cli.processreads.VariantSearchTask;
import com.melsato.amplicons.cli.tasks.ComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.DemultiplexReadDataComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.RootComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.SampleReferenceAlignmentComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.TrimReadDataComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.VariantSearchComputationTaskDescription;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.VariantContentManager;
import com.melsato.amplicons.project.backindex.ContentPair;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.gui.util.FileUtil;
import com.melsato.analysis.sampleVariants.CvOrderFileWriter;
import com.melsato.analysis.sampleVariants.DSVData;
import com.melsato.analysis.sampleVariants.SampleOrderFileWriter;
import com.melsato.observer.EventHubAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateComputations {
  private static final Log log = LogFactory.getLog(UpdateComputations.class);

  static final int OK_EXIT_STATUS = 0;
  static final int ERR_EXIT_STATUS = 100;
  
  // Max number of output files kept open at once while demultiplexing. With more
  // sample/reference combinations than this, the files get opened and closed repeatedly.
  private static final int MAX_OPEN_FILE_HANDLES_FOR_DEMULTIXING = 10;

  /**
   * Performs alignment and variant search
   * 
   * @throws IOException if any error occurs during any file IO
   * @throws ComputationInterruptedException if ADBCI is running and an interrup happened
   */
  public static void doVariantSearchProject(RootComputationTaskDescription rootTaskDesc, final AmpliconProject ampProj) throws ComputationInterruptedException, IOException {
    ComputationTaskDescription trimGroupDesc = new ComputationTaskDescription();
    trimGroupDesc.setDescription("Trim Read Data");

    ComputationTaskDescription demultiGroupDesc = new ComputationTaskDescription();
    demultiGroupDesc.setDescription("Demultiplex Read Data");

    ComputationTaskDescription alignGroupDesc = new ComputationTaskDescription();
    alignGroupDesc.setDescription("Align Samples with Reference Sequences");

    ComputationTaskDescription variantGroupDesc = new ComputationTaskDescription();
    variantGroupDesc.setDescription("Search for Variants");

    rootTaskDesc.addSubTask(trimGroupDesc);
    rootTaskDesc.addSubTask(demultiGroupDesc);
    rootTaskDesc.addSubTask(alignGroupDesc);
    rootTaskDesc.addSubTask(variantGroupDesc);
    
    // Lets make a note that all of these tasks have been scheduled for a shot at running
    rootTaskDesc.recursiveSetState(ComputationTaskDescription.State.QUEUED);
    
    // First, make sure the all of the read data is trimmed and demultiplexed so that we know
    // what sample/reference combinations we need to align against
    rootTaskDesc.setState(ComputationTaskDescription.State.RUNNING);
    rootTaskDesc.serializeTreeNow();

    Collection<VariantSearchTask> variantTasks;
    try {
      variantTasks = doAlignProject(rootTaskDesc, trimGroupDesc, demultiGroupDesc, alignGroupDesc, ampProj);
    } catch (ComputationInterruptedException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    }

    variantGroupDesc.setState(ComputationTaskDescription.State.RUNNING);
    variantGroupDesc.serializeTreeNow();

    try {
      // Detected tuples from an earlier run are unloaded before searching, since the loop below
      // treats any tuple still in memory as unexpected.
      ampProj.getDetectedVariantManager().unloadDetectedSampleVariantTuples();
    } catch (Exception e) {
      // Mark the task as failed and bail out
      variantGroupDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
      throw new IOException("Error clearing current variant stats " + e);
    }

    // We now have a collection of {Sample X Reference} objects that have data contributing to them.
    // We keep a list of these that could contain variants (if there are no variants defined, we can
    // safely move along
    List<VariantSearchTask> sortedVariantTaskList = new ArrayList<VariantSearchTask>(variantTasks);
    // Ordered by sample, then reference, so that variants are integrated and searched in a stable
    // order from one run to the next.
    Collections.sort(sortedVariantTaskList, new Comparator<VariantSearchTask>() {
      private final PrimaryProjectDataRecordComparator primComp = new PrimaryProjectDataRecordComparator();

      @Override
      public int compare(VariantSearchTask o1, VariantSearchTask o2) {
        int sampCompare = primComp.compare(o1.getSample(), o2.getSample());
        return ((sampCompare != 0)
            ? sampCompare
            : primComp.compare(o1.getReferenceSeq(), o2.getReferenceSeq()));
      }
    });
    log.debug("Tasks Sorted in Subject/Reference Order");

    log.debug("Integrating Alignment Variants");
    VariantContentManager vMgr = ampProj.getVariantContentManager();
    for (VariantSearchTask vTask : sortedVariantTaskList) {
      Sample sample = vTask.getSample();
      ReferenceSequence refSeq = vTask.getReferenceSeq();
      log.debug("Integrating Variants of " + sample.getName() + " vs " + refSeq.getName());
      vMgr.integrateAlignmentVariants(sample, refSeq);
    }
    // Canonical variants are realized only after every sample/reference pair has been integrated;
    // the CV lookups below depend on this.
    vMgr.realizeAllCanonicalVariants();
    log.debug("Finished Integrating Variants");

    // The approach is as follows:
    // (1) Determine all of the reference sequences for which we have variants defined,
    // and preserve that mapping for reuse
    // (2) Make sure that each of these variants has a CV defined that is constraint-able
    // (3) For each RefSeq, find all of the CV's with constraints based on each contributing
    // variant's read region. Preserve this mapping so that we can determine the arrays
    // of constraints
    // (4) Only tasks with non-empty lists of CV's can move forward with a VariantSearch

    Map<ReferenceSequence,Set<Variant>> refToValidVariants = new HashMap<ReferenceSequence,Set<Variant>>();
    List<VariantSearchTask> sortedValidVariantTaskList = new ArrayList<VariantSearchTask>();
    for (VariantSearchTask vTask : sortedVariantTaskList) {
      ReferenceSequence ref = vTask.getReferenceSeq();
      // The valid-variant set is built once per reference and cached, because several samples can
      // share the same reference.
      Set<Variant> validVariantsForRef = refToValidVariants.get(ref);
      if (validVariantsForRef == null) {
        Set<Variant> allVariantsForRef = ref.getVariants();
        // Filter this down to a list containing only variants that we're going to use for the
        // analysis
        validVariantsForRef = new HashSet<Variant>();
        for (Variant v : allVariantsForRef) {
          if (v.isValidForComputation()) {
            // There shouldn't ever be a null CanonicalVariant here, but LogError just in case
            if (vMgr.getCanonicalVariant(v) == null) {
              log.error("Somehow Variant " + v.getRecordId() + " doesn't have a CV");
            } else {
              validVariantsForRef.add(v);
            }
          }
        }

        refToValidVariants.put(ref, validVariantsForRef);
      }

      // Tasks whose reference has no valid variants get no search task and no task description.
      if (!validVariantsForRef.isEmpty()) {
        sortedValidVariantTaskList.add(vTask);
      }
    }

    // No Sample X Reference combination has any valid Variants to search for
    if (sortedValidVariantTaskList.size() == 0) {
      variantGroupDesc.setProgress("No relevant Variants defined");
      variantGroupDesc.setState(ComputationTaskDescription.State.DONE_OK);
    }

    // Now generate the list of CV's and the constraints per CV that we're going to pass to the
    // variant search task. It may be a cleaner solution to incorporate this into Canonical Variant.
    Map<CanonicalVariant,VariantConstraints> varConstraintMap = new HashMap<CanonicalVariant,VariantConstraints>();
    final NumericalStringComparator numStringComp = new NumericalStringComparator();
    for (Map.Entry<ReferenceSequence,Set<Variant>> entry : refToValidVariants.entrySet()) {
      // Record ids are sorted numerically, so with several variants sharing one CV the constraint
      // comes from the first one; for example, id "2" comes before "10".
      List<Variant> sortedRefVariantsByCreation = new ArrayList<Variant>(entry.getValue());
      Collections.sort(sortedRefVariantsByCreation, new Comparator<Variant>() {
        @Override
        public int compare(Variant v1, Variant v2) {
          return numStringComp.compare(v1.getRecordId(), v2.getRecordId());
        }});

      Set<CanonicalVariant> seenCVs = new HashSet<CanonicalVariant>();
      for (Variant v : sortedRefVariantsByCreation) {
        CanonicalVariant cv = vMgr.getCanonicalVariant(v);
        // Set.add returns false for a CV already seen under this reference, so the first variant's
        // constraint is kept.
        if (seenCVs.add(cv)) {
          // We haven't seen this one before, so lets add the constraint
          varConstraintMap.put(cv, new VariantConstraints(v));
        }
      }
    }
    log.debug("Variant Constraints calculated");

    Map<VariantSearchTask,VariantSearchComputationTaskDescription> variantSearchToTaskDesc = new HashMap<VariantSearchTask,VariantSearchComputationTaskDescription>();
    Set<Sample> toSearchSamples = new HashSet<Sample>();
    for (VariantSearchTask variantTask : sortedValidVariantTaskList) {
      VariantSearchComputationTaskDescription thisTaskDesc = new VariantSearchComputationTaskDescription(
          variantTask.getSample().getName(),
          variantTask.getReferenceSeq().getName());
      thisTaskDesc.setNumVariants(refToValidVariants.get(variantTask.getReferenceSeq()).size());
      variantSearchToTaskDesc.put(variantTask, thisTaskDesc);
      thisTaskDesc.setState(ComputationTaskDescription.State.QUEUED);
      variantGroupDesc.addSubTask(thisTaskDesc);
      toSearchSamples.add(variantTask.getSample());
    }
    log.debug("Tasks List Created");

    IOException lastIOException = null;

    // A failure here is kept in lastIOException and skips the whole search block below, so no
    // search runs without a place to write the definition file.
    lastIOException = createVariantOutputDirectory(ampProj, lastIOException);

    Set<CanonicalVariant> toSearchCanonicalVariants = new HashSet<CanonicalVariant>(varConstraintMap.keySet());
    // The four undetected sets start full and shrink as tuples are found; detected = searched
    // minus undetected is worked out after the loop.
    Set<Sample> undetectedSamplesIndividual = new HashSet<Sample>(toSearchSamples);
    Set<Sample> undetectedSamplesConsensus = new HashSet<Sample>(toSearchSamples);
    Set<CanonicalVariant> undetectedCanonicalVariantsIndividual = new HashSet<CanonicalVariant>(toSearchCanonicalVariants);
    Set<CanonicalVariant> undetectedCanonicalVariantsConsensus = new HashSet<CanonicalVariant>(toSearchCanonicalVariants);

    // We're ready to start searching for variants.
    if (lastIOException == null) {
      for (VariantSearchTask variantSearchTask : sortedValidVariantTaskList) {
        boolean thisTaskError = false;

        VariantSearchComputationTaskDescription variantSearchTaskDescription = variantSearchToTaskDesc.get(variantSearchTask);
        // The kill file is checked between tasks, so an interruption takes effect only after the
        // current search finishes.
        if (ampProj.getComputationKillFile().exists()) {
          throw new ComputationInterruptedException(ampProj.getComputationKillFile().getPath());
        }
        
        try {
          // Only an interruption aborts the loop. IO errors and any other Throwable are recorded
          // in lastIOException, and the remaining pairs are still searched.
          new AlignmentToVariantSearch(variantSearchTask).performSearch(variantSearchTaskDescription, varConstraintMap, vMgr);
        } catch (ComputationInterruptedException e) {
          throw e;
        } catch (IOException e) {
          log.error("Exception searching for variants " + e);
          lastIOException = e;
          thisTaskError = true;
        } catch (Throwable t) {
          String message = "Unexpected error during variant search of Sample" +
              variantSearchTask.getSample().getName() + " vs " + variantSearchTask.getReferenceSeq().getName() +
              ": " + t;
          log.error(message);
          lastIOException = new IOException(message);
          thisTaskError = true;
        }

        // This is a bit tricky here. In the case where there were errors, we only want to propagate the error
        // status on the the TaskDesc if there aren't any other errors. However, later on, we'll do a save
        // regardless of lastIOException so that we can preserve the data that we were able to generate.
        // However, we need to get the lastIOException now so that we can abort any reading of the incomplete
        // data that will inevitably result.

        if (!thisTaskError) {
          // If there were no errors, then lets load up the data and accumulate the information
          // necessary to write out the output files.

          Sample sample = variantSearchTask.getSample();
          ReferenceSequence refSeq = variantSearchTask.getReferenceSeq();

          Set<DetectedSampleVariantTuple> dsvts = ampProj.getDetectedSampleVariantTuples();
          // Tuples from an earlier pair should already have been expunged; leftovers are dropped
          // so that they are not counted against this sample.
          if (dsvts.size() > 0) {
            log.error("Shouldn't have any DVSTs in memory, but have " + dsvts.size());
            ampProj.expunge(dsvts);
          }

          boolean isLoadedOK = loadDSVTsForSampleVariant(ampProj, sample, refSeq);

          if (!isLoadedOK) {
            String message = "Couldn't load VariantSearch output despite a successful analysis " +
              variantSearchTask.getSample().getName() + " vs " + variantSearchTask.getReferenceSeq().getName();
            log.error(message);
            lastIOException = new IOException(message);
            thisTaskError = true;
          } else {
            dsvts = ampProj.getDetectedSampleVariantTuples();

            // Now go through each of the DSVTs for this sample/refseq and remove sample/cv's from the
            // undetected lists the first time we see them
            for (DetectedSampleVariantTuple dsvt : dsvts) {
              CanonicalVariant dsvtCv = dsvt.getCanonicalVariant();
              Sample dsvtSample = dsvt.getSample();
              // Compared by identity, so a tuple for a different Sample object is skipped even if
              // its record matches.
              if (dsvtSample != sample) {
                log.error("DVST sample " + dsvtSample.getRecordId() + " doesn't match task sample " + sample.getRecordId());
                continue;
              }
              int readType = dsvt.getReadType();
              if (readType == DetectedSampleVariantTuple.INDIVIDUAL_READ_TYPE) {
                undetectedCanonicalVariantsIndividual.remove(dsvtCv);
                undetectedSamplesIndividual.remove(dsvtSample);
              } else if (readType == DetectedSampleVariantTuple.CONSENSUS_READ_TYPE) {
                undetectedCanonicalVariantsConsensus.remove(dsvtCv);
                undetectedSamplesConsensus.remove(dsvtSample);
              } else {
                log.error("Unexpected ReadType for DSVT " + readType);
              }
            }
            // Tuples are expunged after each pair to keep only one pair's results in memory at a
            // time.
            ampProj.expunge(dsvts);
          }
        }

        // Only the failing task is marked DONE_ERROR; tasks that succeeded keep whatever state the
        // search left them in.
        if (thisTaskError) {
          variantSearchTaskDescription.setState(ComputationTaskDescription.State.DONE_ERROR);
        }
      }

      // We have finished looking for variants.  Now we need to wrap things up.

      // First, figure out which variants/samples had data, then generate the big variant definition file
      Set<Sample> detectedSamplesIndividual = new HashSet<Sample>(toSearchSamples);
      detectedSamplesIndividual.removeAll(undetectedSamplesIndividual);

      Set<Sample> detectedSamplesConsensus = new HashSet<Sample>(toSearchSamples);
      detectedSamplesConsensus.removeAll(undetectedSamplesConsensus);

      Set<CanonicalVariant> detectedCanonicalVariantsIndividual = new HashSet<CanonicalVariant>(toSearchCanonicalVariants);
      detectedCanonicalVariantsIndividual.removeAll(undetectedCanonicalVariantsIndividual);

      Set<CanonicalVariant> detectedCanonicalVariantsConsensus = new HashSet<CanonicalVariant>(toSearchCanonicalVariants);
      detectedCanonicalVariantsConsensus.removeAll(undetectedCanonicalVariantsConsensus);

      // Statistics are saved even after earlier task errors, so that partial results are kept; the
      // lastIOException passed in is returned unless a newer error replaces it.
      lastIOException = saveComputedVariantStatistics(ampProj, lastIOException,
          sortedValidVariantTaskList,
          detectedSamplesIndividual, detectedSamplesConsensus,
          detectedCanonicalVariantsIndividual, detectedCanonicalVariantsConsensus);

    }

    // Any error recorded along the way, including the one from creating the directory, marks the
    // whole variant group as failed.
    variantGroupDesc.setState((lastIOException == null)
        ? ComputationTaskDescription.State.DONE_OK
        : ComputationTaskDescription.State.DONE_ERROR);
  }

  /**
   * Returns the error passed in if the directory exists or was created, otherwise the new
   * IOException; errors are never thrown from here.
   */
  public static IOException createVariantOutputDirectory(AmpliconProject ampProj, IOException lastIOException) {
    // Ensure that the directory where the variant definition file gets written has been created
    File variantDefnFile = ampProj.getGlobalVariantDefinitionFile();
    File containingDir = variantDefnFile.getParentFile();
    try {
      if ((!containingDir.exists()) && (!containingDir.mkdirs())) {
        throw new IOException("Couldn't create directory " + containingDir.getAbsolutePath());
      }
      log.debug("Validated existence of " + containingDir.getAbsolutePath());
    } catch (IOException e) {
      log.error("Exception preparing variant result directory " + e);
      lastIOException = e;
    }
    
    return lastIOException;
  }

  /**
   * Returns false if the pair is not valid, the data file cannot be opened, or undumping it fails;
   * on success the tuples are loaded into the project in memory.
   */
  public static boolean loadDSVTsForSampleVariant(final AmpliconProject ampProj, Sample sample, ReferenceSequence refSeq) {
    boolean isProblemData = false;
    if (!ampProj.isSampleVariantValid(sample, refSeq)) {
      // This could happen if no reads make it through
      isProblemData = true;
      log.error("No valid data to read while reading Variant Data for Sample X Refseq=" + sample.getRecordId() + " X " + refSeq.getRecordId());
    } else {
      try {
        File resultOutputFile = ampProj.getSampleVariantDataFile(sample, refSeq);
        final FileInputStream is = new FileInputStream(resultOutputFile);
        try {
          ampProj.undumpContents(is, false, true);
        } catch (Throwable e) {
          isProblemData = true;
          log.error("Exception during read while reading Variant Data for Sample X Refseq=" +
              sample.getRecordId() + " X " + refSeq.getRecordId() + ": " + e);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (Throwable e) {
              log.error("Problem closing file while reading Variant Data for SampleXRefseq=" +
                  sample.getRecordId() + " X " + refSeq.getRecordId());
            }
          }
        }
      } catch (Exception e) {
        isProblemData = true;
      }
    }
    return (!isProblemData);

  }

  /**
   * The caller must run createVariantOutputDirectory first. Errors are returned rather than
   * thrown, and auto-detected variants become valid again only if every step succeeded.
   */
  public static IOException saveComputedVariantStatistics(final AmpliconProject ampProj, IOException lastIOException,
      final List<VariantSearchTask> sortedValidVariantTaskList,
      final Set<Sample> sampleIndWithData,
      final Set<Sample> sampleConWithData,
      final Set<CanonicalVariant> cvIndWithData,
      final Set<CanonicalVariant> cvConWithData) {
    FileOutputStream canonicalVariantDefinitionStream = null;
    boolean allOK=false;
    // The steps are:
    //
    //  (1) Mark old variants as invalid for computation, so that a save happening
    //      meanwhile doesn't write them.
    //  (2) Write out the current canonical variants to the variant definition file.
    //  (3) Go through the Sample/Variant combinations to gather statistics and
    //      write the Canonical Variant/Sample info results (sampleOrder*.dsv).
    //  (4) Revalidate the computation variants if everything went OK.
    //
    // NOTE: callers of this function should call
    //    lastIOException = createVariantOutputDirectory(ampProj, lastIOException);
    // prior to calling this routine

    Map<Sample, List<ReferenceSequence>> problemSampleToReferenceList = new HashMap<Sample, List<ReferenceSequence>>();

    try {
      // Steps (1) to (4) depend on this running before anything is written: while it is false, a
      // save made meanwhile leaves these variants out.
      ampProj.markAutoDetectedVariantsValidity(false);

      // Also, make sure that we delete the legacy detection file.
      File summaryFile = ampProj.getLegacyGlobalVariantDetectionFile();
      if (summaryFile.exists()) {
        summaryFile.delete();
      }

      File variantDefnFile = ampProj.getGlobalVariantDefinitionFile();
      // Any earlier definition file is overwritten; if writing fails it may be left partly
      // written, since the finally block only closes the stream.
      canonicalVariantDefinitionStream = new FileOutputStream(variantDefnFile);

      Set<Class> dumpTypeCanonicalVariant = new HashSet<Class>();
      dumpTypeCanonicalVariant.add(CanonicalVariant.class);
      allOK = ampProj.dumpContents(canonicalVariantDefinitionStream, dumpTypeCanonicalVariant, null);
      if (!allOK) {
        throw new IOException("Error writing active canonical variants to " + variantDefnFile.getAbsolutePath());
      }
      canonicalVariantDefinitionStream.close();
      // Nulled after closing so the finally block does not close it a second time.
      canonicalVariantDefinitionStream = null;

      List<String> cvsIndIdsWithData = new ArrayList<String>();
      List<String> cvsConIdsWithData = new ArrayList<String>();
      for (CanonicalVariant cv : cvIndWithData) {
        cvsIndIdsWithData.add(cv.getRecordId());
      }
      // Ids are sorted as plain strings, so "10" comes before "2", unlike the numerical sort used
      // for constraints.
      Collections.sort(cvsIndIdsWithData);
      for (CanonicalVariant cv : cvConWithData) {
        cvsConIdsWithData.add(cv.getRecordId());
      }
      Collections.sort(cvsConIdsWithData);

      List<String> sampleIndIdsWithData = new ArrayList<String>();
      List<String> sampleConIdsWithData = new ArrayList<String>();
      for (Sample sample : sampleIndWithData) {
        sampleIndIdsWithData.add(sample.getRecordId());
      }
      Collections.sort(sampleIndIdsWithData);
      for (Sample sample : sampleConWithData) {
        sampleConIdsWithData.add(sample.getRecordId());
      }
      Collections.sort(sampleConIdsWithData);

      // The union is walked so that a sample detected only in individual or only in consensus
      // reads still gets its rows written to both files.
      Set<Sample> allSamplesWithData = new HashSet<Sample>();
      allSamplesWithData.addAll(sampleIndWithData);
      allSamplesWithData.addAll(sampleConWithData);
      List<String> allSampleIdsWithData = new ArrayList<String>();
      for (Sample sample : allSamplesWithData) {
        allSampleIdsWithData.add(sample.getRecordId());
      }
      Collections.sort(allSampleIdsWithData);

      // Create the file writers now; read type 1 is individual, 0 is consensus
      SampleOrderFileWriter sofm = new SampleOrderFileWriter();
      sofm.setSampleIds(sampleIndIdsWithData, 1);
      sofm.setSampleIds(sampleConIdsWithData, 0);
      sofm.setCvIds(cvsIndIdsWithData, 1);
      sofm.setCvIds(cvsConIdsWithData, 0);

      File variantsResultsDir = ampProj.getCurrentComputeDirectory();
      File sampleOrderIndFile = new File(variantsResultsDir, "sampleOrderInd.dsv");
      File sampleOrderConFile = new File(variantsResultsDir, "sampleOrderCon.dsv");
      sofm.setDsvBinFile(sampleOrderIndFile, 1);
      sofm.setDsvBinFile(sampleOrderConFile, 0);

      sofm.writeHeader(1);
      sofm.writeHeader(0);

      // OK. We've finally done the annoying setup and are now ready to read in results and write
      // stuff out.

      Map<CanonicalVariant, DSVData> dsvIndMap = new HashMap<CanonicalVariant, DSVData>();
      Map<CanonicalVariant, DSVData> dsvConMap = new HashMap<CanonicalVariant, DSVData>();

      // Create a map to make it easier to grab alignments by sample
      Map<Sample, List<VariantSearchTask>> sampleToTaskList = new HashMap<Sample, List<VariantSearchTask>>();
      for (VariantSearchTask vsTask : sortedValidVariantTaskList) {
        Sample sample = vsTask.getSample();
        List<VariantSearchTask> sampleTasks = sampleToTaskList.get(sample);
        if (sampleTasks == null) {
          sampleTasks = new ArrayList<VariantSearchTask>();
          sampleToTaskList.put(sample, sampleTasks);
        }
        sampleTasks.add(vsTask);
      }

      for (String sampleId : allSampleIdsWithData) {
        Set<DetectedSampleVariantTuple> dsvts = ampProj.getDetectedSampleVariantTuples();
        if (dsvts.size() > 0) {
          log.error("There shouldn't be any dsvts in memory at this point, but there are " + dsvts.size());
          ampProj.expunge(dsvts);
        }
        Sample sample = ampProj.getSample(sampleId);

        // note that we don't care about the ReferenceSequence; we are more interested in just marking
        // this as data for the given sample

        for (VariantSearchTask variantSearchTask : sampleToTaskList.get(sample)) {
          ReferenceSequence refSeq = variantSearchTask.getReferenceSeq();

          boolean isLoadedOK = loadDSVTsForSampleVariant(ampProj, sample, refSeq);

          if (!isLoadedOK) {
            List<ReferenceSequence> problemRefs = problemSampleToReferenceList.get(sample);
            if (problemRefs == null) {
              problemRefs = new ArrayList<ReferenceSequence>();
              problemSampleToReferenceList.put(sample, problemRefs);
            }
            problemRefs.add(refSeq);
          }// end if loadOK
        } // end tasks for sample

        // At this point, all the DSVTs for this sample should be loaded in
        dsvIndMap.clear();
        dsvConMap.clear();

        dsvts = ampProj.getDetectedSampleVariantTuples();

        if (dsvts.size() > 0) {
          for (DetectedSampleVariantTuple dsvt : dsvts) {
            // someone, somewhere should have already checked that this sample/ref was valid. If not, we could
            // possibly have large numbers of DSVTs around... just to number check again anyway.
            if (dsvt.getSample().getRecordId().equals(sampleId)) {
              int readType = dsvt.getReadType();
              if (readType == DetectedSampleVariantTuple.INDIVIDUAL_READ_TYPE) {
                dsvIndMap.put(dsvt.getCanonicalVariant(), new DSVData(dsvt));
              } else if (readType == DetectedSampleVariantTuple.CONSENSUS_READ_TYPE) {
                dsvConMap.put(dsvt.getCanonicalVariant(), new DSVData(dsvt));
              }
            } else {
              log.error("DSVT " + dsvt.toString() + " not with expected Sample " + sampleId);
            }
          }
        }
        ampProj.expunge(dsvts);

        log.debug("*******Writing for sample " + sampleId);

        sofm.writeRowDataPdr(dsvIndMap, 1);
        sofm.writeRowDataPdr(dsvConMap, 0);

        // At this point, we are done with all of the DSVTs that were associated with this sample.
      } // end sample stuff

      // Load failures do not stop the writing; the files are finished, and the error is reported
      // through the return value.
      if (problemSampleToReferenceList.size() > 0) {
        // Should probably report the samples/references that had the issue
        lastIOException = new IOException("Problem reading Sample-Reference Variant data for " + problemSampleToReferenceList.size() + " Samples");
      }

      sofm.close();

      // Needs the sample-order files to be closed first, since the CV-order file is built from
      // them.
      CvOrderFileWriter.convertSampleOrderBinToCVOrderBin(ampProj, sofm);

    } catch (IOException e) {
      allOK = false;
      log.error("Exception dumping CanonicalVariants and Merged Detected Statistics" + e);
      lastIOException = e;
    } finally {
      if (canonicalVariantDefinitionStream != null) {
        try {
          canonicalVariantDefinitionStream.close();
        } catch (IOException e) {
          allOK = false;
          log.error("Exception closing VariantDefinition file" + e);
          lastIOException = e;
        }
      }
      try {
        // allOK holds the result of the definition dump and is cleared by any IOException, so a
        // failure leaves the old auto-detected variants marked invalid.
        if (allOK) {
          ampProj.markAutoDetectedVariantsValidity(true);
        }
      } catch (IOException e) {
        log.error("Exception during markAutoDetectedVariantsValidity(true) " + e);
        lastIOException = e;
      }
    }
    return lastIOException;

  }

  /**
   * Performs alignment of reads against sample
   * 
   * @param ampProj the amplicon project to align
   * @return the {Sample X Reference} VariantSearchTasks with a non-empty alignment result
   * @throws IOException if any error occurs during any file IO
   */
  public static Set<VariantSearchTask> doAlignProject(RootComputationTaskDescription rootTaskDesc, ComputationTaskDescription trimGroupDesc, ComputationTaskDescription demultiGroupDesc, ComputationTaskDescription alignGroupDesc, final AmpliconProject ampProj) throws ComputationInterruptedException, IOException {
    // First, make sure the all of the read data is trimmed and demultiplexed so that we know
    // what sample/reference combinations we need to align against

    Collection<AlignmentTask> alignTasks = null;
    try {
      alignTasks = doGroupReadsBySampleReference(ampProj, trimGroupDesc, demultiGroupDesc);
    } catch (ComputationInterruptedException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    }

    alignGroupDesc.setState(ComputationTaskDescription.State.RUNNING);
    alignGroupDesc.serializeTreeNow();

    try {
      // Cleaning up the directory is best effort; a failure here does not stop the alignment.
      ampProj.cleanupAlignResultsDirectory(alignTasks);
    } catch (Throwable t) {
      log.error("Problem while cleaning up Alignment Directory" +t);
      // So what. Not a big deal right now.
    }

    // No demultiplexed pairs means nothing to align, and an empty set is returned, which leaves
    // the variant search with no tasks.
    if (alignTasks.size() == 0) {
      alignGroupDesc.setProgress("No Sample/Reference data to align");
      alignGroupDesc.setState(ComputationTaskDescription.State.DONE_OK);
      return new HashSet<VariantSearchTask>();
    }

    final Map<AlignmentTask,SampleReferenceAlignmentComputationTaskDescription> alignToTask = new HashMap<AlignmentTask,SampleReferenceAlignmentComputationTaskDescription>();
    List<AlignmentTask> alignTaskList = new ArrayList<AlignmentTask>(alignTasks);
    final Set<VariantSearchTask> variantSearchTasks = new HashSet<VariantSearchTask>();

    Collections.sort(alignTaskList, new Comparator<AlignmentTask>() {
      private final PrimaryProjectDataRecordComparator primComp = new PrimaryProjectDataRecordComparator();

      public int compare(AlignmentTask o1, AlignmentTask o2) {
        int sampCompare = primComp.compare(o1.getSample(), o2.getSample());
        return ((sampCompare != 0)
            ? sampCompare
            : primComp.compare(o1.getReferenceSeq(), o2.getReferenceSeq()));
      }
    });

    for (AlignmentTask alignTask : alignTaskList) {
      SampleReferenceAlignmentComputationTaskDescription thisTaskDesc = new SampleReferenceAlignmentComputationTaskDescription(
          alignTask.getSample().getRecordId(),
          alignTask.getSample().getName(),
          alignTask.getReferenceSeq().getRecordId(),
          alignTask.getReferenceSeq().getName());
      alignToTask.put(alignTask, thisTaskDesc);
      thisTaskDesc.setState(ComputationTaskDescription.State.QUEUED);
      alignGroupDesc.addSubTask(thisTaskDesc);
    }

    // Ensure that the directory is created before threads try using it
    File alignResultsDir = ampProj.getAlignmentResultsDir();
    // Created once here, because several alignment threads would otherwise race to create it.
    if (!alignResultsDir.exists()) {
      boolean success = alignResultsDir.mkdirs();
      if (!success) {
        // Couldn't make directory. Possibly permissions or drive space?
        log.error("Couldn't create directory " + alignResultsDir.getAbsolutePath());
        alignGroupDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
        // Returns an empty set without throwing; the caller carries on with no variant search
        // tasks.
        return variantSearchTasks;
      }
    }
    alignGroupDesc.serializeTreeNow();

    IOException lastIOException = null;
    final ThreadedTaskProcessor<AlignmentTask> threader = new ThreadedTaskProcessor<AlignmentTask>(AmpliconProject.getNumCPUs(), alignTaskList, new ThreadedTaskProcessor.TaskProcessor<AlignmentTask>() {
      @Override
      public void execute(AlignmentTask alignTask) throws ComputationInterruptedException, IOException {
        if (ampProj.getComputationKillFile().exists()) {
          throw new ComputationInterruptedException(ampProj.getComputationKillFile().getPath());
        }

        SampleReferenceAlignmentComputationTaskDescription taskDesc = alignToTask.get(alignTask);
        new ReadSampleReferenceToAlignment(alignTask).performAlignmentWithCleanup(taskDesc);

        // Only pairs whose alignment produced a result go on to the variant search; the shared set
        // is guarded because several threads add to it at once.
        if (ampProj.hasNonEmptyGlobalAlignmentResult(alignTask.getSample(), alignTask.getReferenceSeq())) {
          synchronized (variantSearchTasks) {
            variantSearchTasks.add(new VariantSearchTask(alignTask.getSample(), alignTask.getReferenceSeq()));
          }
        }
      }
      @Override
      public boolean shouldTerminateCollection(Throwable throwable) {
        // An IOException in one alignment doesn't stop the others
        return !(throwable instanceof IOException);
      }
    });

    try {
      alignGroupDesc.setNumThreads(threader.getNumThreads());
      // Threads are sized by AmpliconProject.getNumCPUs(); other checked Throwables are wrapped as
      // IOException.
      threader.execute();
    } catch (IOException ioe) {
      log.error("Got IOException " + ioe, ioe);
      lastIOException = ioe;
    } catch (ComputationInterruptedException cie) {
      // propagate so we can immediately bail on everything
      throw cie;
    } catch (RuntimeException re) {
      // propagate so we can immediately get everything to bail
      throw re;
    } catch (Throwable t) {
      throw new IOException(t);
    }

    if (lastIOException == null) {
      alignGroupDesc.setState(ComputationTaskDescription.State.DONE_OK);
    } else {
      alignGroupDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
    }
    alignGroupDesc.serializeTreeNow();

    return variantSearchTasks;
  }

  /**
   * Correctly orders read data and demultiplexes it as needed to compute all necessary reads
   * within one SampleXReference combination traversed at the same time
   * 
   * @param ampProj ampliconProject that is distributing the work
   * @param trimGroupDesc description for trimmed progress
   * @param demultiGroupDesc description for demultiplexing progress  
   * @return set of all {Sample X Reference} AlignmentTasks that contain some reads in one of their
   *  alignable forms 
   * @throws IOException if reading/writing files is a problem
   * @throws ComputationInterruptedException if ADBCI is interrupted
   */
  public static Set<AlignmentTask> doGroupReadsBySampleReference(final AmpliconProject ampProj, ComputationTaskDescription trimGroupDesc, ComputationTaskDescription demultiGroupDesc) throws ComputationInterruptedException, IOException {
    Collection<ReadData> trimmedReadData;

    try {
      // Any trim IO error aborts the whole computation, unlike the alignment stage.
      trimmedReadData = doTrim(ampProj, trimGroupDesc);
    } catch (IOException e) {
      // This is generally considered a non-recoverable error.
      trimGroupDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
      log.error("While trimming project ReadData " + e);
      throw e;
    } catch (ComputationInterruptedException e) {
      throw e;
    } finally {
      // Need to write this out in case the demultiplexing step has an error. Otherwise, this information
      // will be lost
      trimGroupDesc.getRoot().serializeTreeNow();
    }

    try {
      return doDemultiplex(ampProj, trimmedReadData, demultiGroupDesc);
    } catch (IOException e) {
      // This is generally considered a non-recoverable error.
      demultiGroupDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
      log.error("While demultiplexing project ReadData " + e);
      throw e;
    } catch (ComputationInterruptedException e) {
      throw e;
    } finally {
      demultiGroupDesc.getRoot().serializeTreeNow();
    }

  }

  /**
   * Performs actual trim of all project ReadDatas
   * 
   * @param ampProj ampliconProject that is distributing the work
   * @param trimGroupDesc description for trimmed progress
   * @return collection of {@code ReadData}s which were completely successfully trimmed
   * @throws IOException if there is an exception writing/reading results data
   * @throws ComputationInterruptedException if ADBCI is interrupted
   */
  public static Collection<ReadData> doTrim(final AmpliconProject ampProj, ComputationTaskDescription trimGroupDesc) throws IOException, ComputationInterruptedException {
    trimGroupDesc.setState(ComputationTaskDescription.State.RUNNING);

    final Map<ReadData,TrimReadDataComputationTaskDescription> dataToTask = new HashMap<ReadData,TrimReadDataComputationTaskDescription>();
    List<ReadData> rdList = new ArrayList<ReadData>();
    for (ReadData rd : ampProj.getReadDatas()) {
      // Only active ReadData that is valid for computation is trimmed; everything else is left out
      // of all later stages.
      if (rd.isActive() && rd.isValidForComputation()) {
        rdList.add(rd);
      }
    }

    if (rdList.size() == 0) {
      trimGroupDesc.setProgress("No active Read Data with Samples to trim");
      trimGroupDesc.setState(ComputationTaskDescription.State.DONE_OK);
      return Collections.emptyList();
    }

    // Sort these so they are done in order
    Collections.sort(rdList, new PrimaryProjectDataRecordComparator());
    for (ReadData rd : rdList) {
      TrimReadDataComputationTaskDescription taskDesc = new TrimReadDataComputationTaskDescription(rd.getName());
      taskDesc.setState(ComputationTaskDescription.State.QUEUED);
      trimGroupDesc.addSubTask(taskDesc);
      dataToTask.put(rd, taskDesc);
    }

    final Collection<ReadData> successfulTrims = new ArrayList<ReadData>();

    // Ensure that the directory is created before threads try using it
    File trimResultsDir = ampProj.getTrimmingResultsDir();
    if (!trimResultsDir.exists()) {
      boolean success = trimResultsDir.mkdirs();
      // Problem. Couldn't make the directory. This may be a permissions error
      // or a drive space error.
      if (!success) {
        throw new IOException("Couldn't create directory " + trimResultsDir.getAbsolutePath());
      }
    }

    // Now use tasks to process the stuff
    ThreadedTaskProcessor<ReadData> threader = new ThreadedTaskProcessor<ReadData>(AmpliconProject.getNumCPUs(), rdList, new ThreadedTaskProcessor.TaskProcessor<ReadData>() {
      @Override
      public void execute(ReadData readData) throws ComputationInterruptedException, IOException {
        if (ampProj.getComputationKillFile().exists()) {
          throw new ComputationInterruptedException(ampProj.getComputationKillFile().getPath());
        }
        ReadDataToReadDataTrim rdToTrim = new ReadDataToReadDataTrim(readData);
        // A trim that returns false is simply left out of the result; its ReadData is not
        // demultiplexed, and the group still ends DONE_OK.
        if (rdToTrim.performActualTrimWithCleanup(dataToTask.get(readData))) {
          synchronized (successfulTrims) {
            successfulTrims.add(readData);
          }
        }

      }
      @Override
      public boolean shouldTerminateCollection(Throwable throwable) {
        // Any error stops the trimming
        return true;
      }
    });

    try {
      threader.execute();
    } catch (IOException ioe) {
     throw ioe;
    } catch (ComputationInterruptedException cie) {
      // propagate so we can immediately bail on everything
      throw cie;
    } catch (RuntimeException re) {
      // propagate so we can immediately get everything to bail
      throw re;
    } catch (Throwable t) {
      throw new IOException(t);
    }

    trimGroupDesc.setState(ComputationTaskDescription.State.DONE_OK);
    trimGroupDesc.serializeTreeNow();

    return successfulTrims;
  }

  /**
   * Performs split/demultiplexing on already trimmed reads. In the event of an error, the
   * appropriate progress/error messages are saved and the first exception is thrown.
   * Note that success here means that we haved successfully demultiplexed as much as possible
   * @param ampProj ampliconProject
   * @param trimmedReadData collection of ReadData objects that were successfully trimmed and
   *  can hence be demultiplexed
   * @param demultiGroupDesc description for demultiplexing progress  
   * @return new set of alignment tasks that represent reference sequence/sample pairs for which 
   *  reads exist in some sample contribution form.
   * @throws IOException if there is an exception writing/reading results data
   * @throws ComputationInterruptedException if ADBCI is interrupted
   */
  public static Set<AlignmentTask> doDemultiplex(AmpliconProject ampProj, Collection<ReadData> trimmedReadData, ComputationTaskDescription demultiGroupDesc) throws IOException, ComputationInterruptedException {
    demultiGroupDesc.setState(ComputationTaskDescription.State.RUNNING);
    log.debug("Started doDemultiplex");
    final Map<ReadData,DemultiplexReadDataComputationTaskDescription> dataToTask = new HashMap<ReadData,DemultiplexReadDataComputationTaskDescription>();
    List<ReadData> rdList = new ArrayList<ReadData>(trimmedReadData);

    // Process the read data in sorted order
    Collections.sort(rdList, new PrimaryProjectDataRecordComparator());

    if (rdList.size() == 0) {
      demultiGroupDesc.setProgress("No trim results to demultiplex");
      demultiGroupDesc.setState(ComputationTaskDescription.State.DONE_OK);
      return new HashSet<AlignmentTask>();
    }

    for (ReadData rd : rdList) {
      log.debug("Creating task for " + rd.getName());
      DemultiplexReadDataComputationTaskDescription taskDesc = new DemultiplexReadDataComputationTaskDescription(rd.getName());
      taskDesc.setState(ComputationTaskDescription.State.QUEUED);
      demultiGroupDesc.addSubTask(taskDesc);
      dataToTask.put(rd, taskDesc);
    }

    log.debug("Creating PrintWriterResource");
    // Keeps at most 10 output files open at once; with more sample/reference pairs, the files are
    // closed and reopened as needed.
    final PrintWriterResource pwr = new PrintWriterResource(MAX_OPEN_FILE_HANDLES_FOR_DEMULTIXING);
    log.debug("Creating TaskMap");
    final Map<ContentPair<Sample, ReferenceSequence>, AlignmentTask> sampleReferenceTaskMap = new HashMap<ContentPair<Sample, ReferenceSequence>, AlignmentTask>();

    boolean pwrError = false;
    log.debug("Actually starting");
    try {
      // Ensure that we're running this in read data ordering
      for (ReadData rd : rdList) {
        if (ampProj.getComputationKillFile().exists()) {
          log.debug("Saw kill file... throwing interrupt");
          throw new ComputationInterruptedException(ampProj.getComputationKillFile().getPath());
        }

        ReadDataToReadDataTrim rdToTrim = new ReadDataToReadDataTrim(rd);
        ReadDataTrimToReadSampleReference rdSampRef = new ReadDataTrimToReadSampleReference(rdToTrim, sampleReferenceTaskMap,pwr);
        DemultiplexReadDataComputationTaskDescription taskDesc = dataToTask.get(rd);
        try {
          rdSampRef.processReadData(taskDesc);
          // Write errors are checked after each ReadData so that the failing one is marked; the
          // first error stops the loop.
          if (pwr.checkError()) {
            throw new IOException("IO error while writing split output");
          }
        } catch (IOException e) {
          log.error("Error while processing trimmed ReadData " + rd.getName() + " and splitting into sample/ref data:" + e);
          taskDesc.setArbitraryProgress("File read/write error");
          taskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
          throw e;
        }

      }
    } finally {
      // Closing in finally flushes every open file even on an interruption; the error flag is read
      // only after closing, since a close can fail too.
      pwr.close();
      pwrError = pwr.checkError();
      if (pwrError) {
        log.error("One of the demultiplexing output files had an IO Error");
      }
    }

    // Need to throw an IO error if one of the files had an error... that can suck a LOT, but
    // it's the best general thing to do
    if (pwrError) {
      demultiGroupDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
      throw new IOException("One of the dumultiplexing output files had an IO Error");
    }

    demultiGroupDesc.setState(ComputationTaskDescription.State.DONE_OK);
    // Pairs are collected in sampleReferenceTaskMap as reads are written, so every returned task
    // has some reads.
    return new HashSet<AlignmentTask>(sampleReferenceTaskMap.values());
  }

  /**
   * Calls the compute directly
   * 
   * Variants that did not exist before the computation are removed from the project
   * afterwards, and the project's modified flag and event hub silence are restored.
   */
  public static void startComputation(final File claimedLockFile, final AmpliconProject project, final boolean loadProject) {
    FileSystemLock claimedFl = null;

    EventHubAdapter<AmpliconProject> hub = project.getEventHub();
    boolean oldSilent = hub.isSilent();
    // Snapshot taken before the computation so that Variants added during the run can be found and
    // removed afterwards.
    Set<Variant> previouslyExistingVariants = new HashSet<Variant>(project.getVariants());
    boolean oldModified = project.isModified();
    try {
      // Events are silenced for the whole run and restored in the outer finally to the value they
      // had before, not simply switched back on.
      hub.setSilent(true);

      AmpGlobal.setCurrentProject(project);

      if (claimedLockFile != null) {
        claimedFl = FileSystemLock.claimFileSystemLock(claimedLockFile);
      }

      // Refused when another computation holds the project; the message is wrapped in a
      // RuntimeException by the outer catch.
      if (!project.markStartComputation()) {
        throw new Exception("Can't obtain lock to start computation");
      }

      RootComputationTaskDescription rootTaskDesc = null;

      try {
        if (loadProject) {
          project.load();
        }

        project.getComputationParameters().eraseResultsCopies();
        project.getComputationParameters().storeStarted();

        if (!AmpliconProject.allowSaveComputeWorkfiles()) {
          for (File dir : project.getOldComputeDirectories()) {
            boolean allClean = FileUtil.recursivelyDelete(dir);
            if (!allClean) {
              log.error("Couldn't clean up old compute directory " + dir.getAbsolutePath());
            }
          }
        }

        // Must be set before the search starts and before the cleanup in the finally block, which
        // deletes this same directory when work files are not kept.
        project.setCurrentComputeDirectory(project.getNewComputeDirectory());

        rootTaskDesc = new RootComputationTaskDescription();
        rootTaskDesc.setDescription("Update " + project.getAmpliconProjectDescription().getName());
        rootTaskDesc.setState(ComputationTaskDescription.State.PLANNED);


        // Removes any kill file left from an earlier run; every stage treats the file's existence
        // as a request to stop, so a stale one would abort this run at once.
        project.getComputationKillFile().delete();

        // Hook in the project and mark the task description as one that should save in case
        // of an abrupt termination.
        rootTaskDesc.setAmpliconProject(project);
        // Saves the task tree automatically every 2000 ms once set, so an abrupt termination still
        // leaves recent progress on disk; the root must already be hooked to the project on the
        // line above.
        rootTaskDesc.setShouldSerialize(true, 2000L);

        try {

          // Save the parameters before starting
          try {
            project.getComputationParameters().store();
          } catch (IOException e) {
            log.error("Couldn't save computation parameters prior to starting computation: " + e);
          }

          doVariantSearchProject(rootTaskDesc, project);

          boolean allChildrenOK = true;
          // Only direct children of the root are checked; doVariantSearchProject is expected to
          // lift a failed leaf up to its group's state.
          for (ComputationTaskDescription subTask : rootTaskDesc.getSubTasks()) {
            if (subTask.getState() == ComputationTaskDescription.State.DONE_ERROR) {
              allChildrenOK = false;
              break;
            }
          }
          rootTaskDesc.setState((allChildrenOK) ?
            ComputationTaskDescription.State.DONE_OK :
            ComputationTaskDescription.State.DONE_ERROR);

          if (allChildrenOK) {
            project.getComputationParameters().storeCompleted();
          }

        } catch (ComputationInterruptedException ie) {
          // An interruption marks every task CANCELLED rather than DONE_ERROR, then rethrows so
          // the outer handlers still release the lock and restore the project.
          rootTaskDesc.recursiveSetState(ComputationTaskDescription.State.CANCELLED);
          throw ie;
        } catch (Exception e) {
          // If it's not a ComputationInterruptedException, it's probably because a bad thing
          // happened. Go ahead and mark it all as cancelled, but mark the root as an error, just in
          // case there's a subtask is in the process of being marked DONE_ERROR and the
          // initial thread gets to our update before the other thread gets there. Doesn't
          // gaurantee that the true error propagates, but it is certainly better than
          // marking things as complete...
          rootTaskDesc.recursiveSetState(ComputationTaskDescription.State.CANCELLED);
          rootTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
          throw e;
        } finally {
          try {
            if (!AmpliconProject.allowSaveComputeWorkfiles()) {
              File cleanupDir = project.getCurrentComputeDirectory();
              boolean allClean = FileUtil.recursivelyDelete(cleanupDir);
              if (!allClean) {
                log.error("Unable to fully delete the computation directory " + cleanupDir); 
              }
            }
          } finally {
            // The inner finally makes sure the final task tree is written even if deleting the
            // compute directory throws.
            rootTaskDesc.serializeTreeNow();
          }
        }
      } finally {
        log.trace("In finally block, marking end of computation");
        // Runs whenever markStartComputation succeeded, even if loading or the search threw;
        // rootTaskDesc may still be null if the failure came before it was built.
        project.markEndComputation(rootTaskDesc);
      }
    } catch (Exception e) {
      // Checked exceptions, ComputationInterruptedException included, are wrapped here, so main
      // only has to catch RuntimeException to set the error exit status.
      throw new RuntimeException(e);
    } finally {
      if (claimedFl != null) {
        claimedFl.release();
      }

      // Remove the Variants that were created during the computation
      Set<Variant> afterSearchingVariants = new HashSet<Variant>(project.getVariants());
      afterSearchingVariants.removeAll(previouslyExistingVariants);
      project.remove(afterSearchingVariants);
      project.resetModified(oldModified);

      hub.setSilent(oldSilent);

    }
  }

  public static void main(String[] args) throws IOException {
    // args[0] is the project location and is required; an empty args array throws before the try,
    // so no exit status is set. args[1], if given, is a lock file to claim.
    String projectLocation = args[0];
    File claimedLockFile = (args.length > 1) ?  new File(args[1]) : null;

    EventHubAdapter<AmpliconProject> hub = new EventHubAdapter<AmpliconProject>();

    int exitStatus = OK_EXIT_STATUS;

    try {
      // Make sure that everything is kosher so that we don't start and
      // go up in flames
      TransientConfig.validate();

      final AmpliconProject project = new AmpliconProject(projectLocation, hub);
      startComputation(claimedLockFile, project, true);
    } catch (RuntimeException e) {
      log.error(e, e);
      exitStatus = ERR_EXIT_STATUS;
    } catch (BaseException e) {
      log.error(e, e);
      exitStatus = ERR_EXIT_STATUS;
    }

    // Exits with 0 on success or 100 if a RuntimeException or BaseException reached here.
    System.exit(exitStatus);
  }

  /**
   * Not implemented; always throws.
   *
   * @throws IOException always
   */
  public static void saveComputedVariantStatistics(AmpliconProject ampliconProject, IOException ioexception) throws IOException {
    log.error("CURRENTLY NOT IMPLEMENTED");
    throw new IOException("NOT IMPLEMENTED");
  }

}
