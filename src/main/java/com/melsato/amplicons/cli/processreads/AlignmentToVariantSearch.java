/*
 * Runs the variant search for one sample against one reference sequence. performSearch collects
 * the reference's canonical variants in record-id order and builds a cache fingerprint from the
 * algorithm version, checksums of both alignment files, and a string of variant definitions plus
 * the reference sequence. If an earlier cache matches and the results were marked valid, it stops
 * there. Otherwise computePercents runs twice, first over the file from getGlobalAlignmentFile
 * with the consensus read type, then over the file from getConsensusAlignmentFile with the
 * individual read type. Each run adds depth and hit counts to DetectedSampleVariantTuple records,
 * which are then written out, optionally tabulated per amplicon, expunged, and the cache stored.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.ProgressModel;
import com.melsato.amplicons.ComputationInterruptedException;
import com.melsato.amplicons.cli.tasks.ComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.VariantSearchComputationTaskDescription;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.VariantContentManager;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignGroupParser;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AlignMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// scans alignments of a sample against a reference sequence for variants
public class AlignmentToVariantSearch {
    private static final Log log = LogFactory.getLog(AlignmentToVariantSearch.class);
    
    private File rootComputeDirectory;
    private VariantSearchTask task;
    
    // stored in the computation cache; a different version invalidates cached results
    private static String ALGORITHM_VERSION = "2.4";
    
    public AlignmentToVariantSearch(VariantSearchTask variantSearchTask) {
        this.task = variantSearchTask;
        // Takes the project's current compute directory once, at construction; later changes on
        // the project are not seen here.
        this.setRootComputeDirectory(this.getAmpliconProject().getCurrentComputeDirectory());
    }
    
    public final VariantSearchTask getTask() {
        return task;
    }

    public final AmpliconProject getAmpliconProject() {
        // The task's reference sequence must be set, because the project is reached only through
        // it, here and in the constructor.
        return getTask().getReferenceSeq().getAmpliconProject();
    }

    public final File getRootComputeDirectory() {
        return rootComputeDirectory;
    }

    public final void setRootComputeDirectory(File rootComputeDirectory) {
        this.rootComputeDirectory = rootComputeDirectory;
    }

    // scan the consensus and the individual read alignments for every variant
    //  of the reference sequence, reusing cached results when the inputs are unchanged
    public final void performSearch(VariantSearchComputationTaskDescription thisTaskDesc,
                              Map<CanonicalVariant, VariantConstraints> varConstraintMap,
                              VariantContentManager vMgr) throws Throwable {
        // State moves from RUNNING to DONE_OK on success or on cache reuse, and to DONE_ERROR on
        // IO or unexpected failures; an interrupted scan rethrows and leaves the state untouched.
        thisTaskDesc.setState(ComputationTaskDescription.State.RUNNING);
        ReferenceSequence refSeq = getTask().getReferenceSeq();
        Sample sample = getTask().getSample();
        AmpliconProject ap = getAmpliconProject();        
        File outputFile = ap.getSampleVariantDataFile(sample, refSeq);
        File containingDir = outputFile.getParentFile();
        if (!containingDir.exists()) {
            // mkdirs returning false means the output directory could not be made, so the task is
            // failed before any scanning starts.
            if (!containingDir.mkdirs()) {
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                throw new java.io.IOException("Couldn't create directory " + containingDir.getAbsolutePath());
            }
        }
        List<CanonicalVariant> sortedRefCanonVars = new ArrayList<CanonicalVariant>();
        
        for (CanonicalVariant cv : varConstraintMap.keySet()) {
            // Reference sequences are compared by identity, so only variants holding this exact
            // ReferenceSequence object are scanned.
            if (cv.getReferenceSeq() == refSeq) {
                sortedRefCanonVars.add(cv);
            }
        }
        // Record-id order makes the fingerprint string below independent of the map's iteration
        // order; without it, equal inputs could give a different checksum and the cache would
        // never match.
        Collections.sort(sortedRefCanonVars, new Comparator<CanonicalVariant>() {
            public int compare(CanonicalVariant cv1, 
                                CanonicalVariant cv2) {
                return cv1.getRecordId().compareTo(cv2.getRecordId());
            }
        });
        // sortedRefCanonVars is a list of items to iterate over
        //  then use varConstraintMap.get(CanonicalVar) to get the 
        //   VariantConstraints

        StringBuilder sb = new StringBuilder();
        
        // describe everything this scan depends on: all variants
        //  (that's sortedRefCanonVars) and their definitions (from VariantConstraints)
        for (CanonicalVariant cv : sortedRefCanonVars) {
            VariantConstraints varConstrs = varConstraintMap.get(cv);
            // Each variant adds its id and actions, each followed by a tab; for two variants the
            // string reads "id1\tactions1\tid2\tactions2\t", and then the reference id, a tab and
            // the reference sequence are appended.
            sb.append(cv.getRecordId());
            sb.append('\t');
            sb.append(varConstrs.getVariant().getActions());
            sb.append('\t');
        }
        // and the reference sequence the variants are defined against
        sb.append(refSeq.getRecordId());
        sb.append('\t');
        sb.append(refSeq.getSequence());
        
        // The file named consensusAlignFile comes from getGlobalAlignmentFile and is scanned with
        // the consensus read type; readAlignFile comes from getConsensusAlignmentFile and is
        // scanned with the individual read type.
        File consensusAlignFile = ap.getGlobalAlignmentFile(sample, refSeq);
                                
        File readAlignFile = ap.getConsensusAlignmentFile(sample, refSeq);
        File previousCacheFile = ap.getVariantScanComputationInputCachedInfo(sample, refSeq);
        // This object describes the current inputs; it is only compared against a second
        // CacheStatus loaded from the same path, and is written to that path after a successful
        // run.
        CacheStatus currentComputeCache = new CacheStatus(previousCacheFile);
        try {
            currentComputeCache.addProperty("variantSearchVersion", ALGORITHM_VERSION);
            currentComputeCache.addFileChksumProperty("readAlignment", readAlignFile);
            currentComputeCache.addFileChksumProperty("consensusAlignment", consensusAlignFile);
            currentComputeCache.addStringChksumProperty("variantRefseqDefn", 
                                         sb.toString());
            // Reached only after all four properties were added; the completeness flag later
            // decides both whether the cache may be reused and whether it is stored.
            currentComputeCache.setComplete(true);
        } catch (Exception e) {
            // if the cache setup fails, we just can't cache the results - but we can keep going
            log.error("Couldn't setup cache for " + previousCacheFile.getAbsolutePath() +
                      " Exception:" + e);
        }
        
        // Validity is read before it is cleared below, so a run that fails or is interrupted after
        // this point leaves the results marked invalid.
        boolean previousResultsValid = ap.isSampleVariantValid(sample, refSeq);
        
        // results are invalid until they have been recomputed or confirmed from the cache
        ap.markSampleVariantValidity(sample, refSeq, false);
        
        // do we have previous computation results to reuse?
        if (previousCacheFile.exists()) {
            // Reuse needs three things: an existing cache file, results previously marked valid,
            // and a complete current fingerprint. If any check fails, control falls through to
            // deleting the stale cache file, so a later run cannot match it.
            if (previousResultsValid && currentComputeCache.isComplete()) {
                CacheStatus previousComputeCache = new CacheStatus(previousCacheFile);
                thisTaskDesc.setArbitraryProgress("Checking cached results", true);
                boolean cacheCompatible;
                try {
                    previousComputeCache.load();
                    // Any failure while loading the old cache is treated as incompatible, which
                    // forces a full rescan rather than aborting the task.
                    cacheCompatible = currentComputeCache.compatible(previousComputeCache);
                } catch (Exception e) {
                    // something bad with the previous cache
                    cacheCompatible = false;
                }
                // Cached results are re-marked valid and the method returns without scanning or
                // writing any output.
                if (cacheCompatible) {
                    ap.markSampleVariantValidity(sample, refSeq, true);
                    thisTaskDesc.setArbitraryProgress("Using cached results", true);
                    thisTaskDesc.setState(ComputationTaskDescription.State.DONE_OK);                    
                    return;
                }
            }
            // cache can't be reused, so kill the cache file
            previousCacheFile.delete();
        }
        // The presence of this file is polled during scanning; when it appears, computePercents
        // throws ComputationInterruptedException.
        File killFile = ap.getComputationKillFile();

        FileOutputStream os;
        try {
            String currentScan = "Consensus Read Alignment Scan";
            // Consensus rows are scanned first, then individual reads; each call builds its own
            // tuples, so the two read types never share counts.
            computePercents(ap, killFile, consensusAlignFile, DetectedSampleVariantTuple.CONSENSUS_READ_TYPE, currentScan, 
                            thisTaskDesc, refSeq, sample, sortedRefCanonVars, 
                            varConstraintMap, vMgr);
            currentScan = "Individual Read Alignment Scan";
            computePercents(ap, killFile, readAlignFile, DetectedSampleVariantTuple.INDIVIDUAL_READ_TYPE, currentScan,
                            thisTaskDesc, refSeq, sample, sortedRefCanonVars,
                            varConstraintMap, vMgr);
            thisTaskDesc.setArbitraryProgress("Finished scans", true);
            // Gives os a definite value before the writing block, whose finally reads it; every
            // catch below rethrows, so that block is reached only through this line.
            os = null;
        } catch (java.io.IOException ioe) {
            thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
            log.error("Problem scanning consensus or individual alignment " + ioe);
            throw ioe;
        } catch (ComputationInterruptedException interrupted) {
            // the kill file was seen during the scan
            log.info("Saw kill file " + interrupted);
            // The task state is not changed here, and the validity flag stays false from the clear
            // above.
            throw interrupted;
        } catch (Throwable throwable) {
            log.error("Unexpected Error during scan of variant results: " +
                      throwable);
            thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
            // and get out of the computation right away
            throw throwable;
        }
    
        // now dump the data computed so far into the output file.
        try {
            // This is the same file whose parent directory was created at the start of the method.
            File resultOutputFile = ap.getSampleVariantDataFile(sample, refSeq);
            os = new FileOutputStream(resultOutputFile);
            Set<ProjectDataRecord> toDump = new HashSet<ProjectDataRecord>();
            // A HashSet copy makes the membership test in the loop below a hash lookup rather than
            // a list scan.
            Set<CanonicalVariant> refCanonVars = new HashSet<CanonicalVariant>(sortedRefCanonVars);
            // The sample's detected variants include the tuples the two scans just created; only
            // those whose canonical variant belongs to this reference are written.
            for (DetectedSampleVariantTuple tuple :
                     sample.getDetectedSampleVariants()) {
                if (refCanonVars.contains(tuple.getCanonicalVariant())) {
                    toDump.add(tuple);
                }
            }
            // dumpContents reports failure through its return value rather than an exception, so
            // it is turned into an IOException here.
            boolean allOk = ProjectDataRecord.dumpContents(toDump, os);
            
            if (!allOk) {
                throw new java.io.IOException("Error while dumping detected variants to " + resultOutputFile.getAbsolutePath());
            }
            os.close();
            
            // Written after the main file is closed; failures inside it are only logged and do not
            // fail the task.
            safeDumpAmpliconStats(ap, toDump, resultOutputFile);
            
            ap.expunge(toDump);

            // store the cache metadata so later runs can reuse these results
            try {
                // An incomplete fingerprint is never stored, so an input that could not be
                // checksummed always forces a rescan next time; a store failure is only logged,
                // and the results are still marked valid.
                if (currentComputeCache.isComplete()) {
                    currentComputeCache.store("Variant Scan Cache");
                }
            } catch (java.io.IOException e) {
                log.error("Couldn't store current computation cache " + e);
            }
            
            // the file was written out correctly
            ap.markSampleVariantValidity(sample, refSeq, true);
        } catch (java.io.IOException e) {
            // something went wrong - can't store the variant scan
            thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
            log.error("Problem storing results " + e);
            // The task is marked DONE_ERROR before rethrowing, and the results stay marked
            // invalid.
            throw e;
        } finally {
            if (os != null) {
                os.close();
            }            
        }
        thisTaskDesc.setState(ComputationTaskDescription.State.DONE_OK);
    }
    
    /**
     * Joins the strings with tabs and ends the line; {"a","b","c"} prints "a\tb\tc" plus a line
     * separator, and an empty array prints only the separator.
     */
    private void printTabbed(PrintStream ps, String[] strings) {
        for (int i = 0; i < strings.length - 1; i++) {
            ps.append(strings[i]);
            ps.append("\t");
        }
        if (strings.length >= 1) {
            ps.append(strings[strings.length - 1]);
        }
        ps.println();
    }
    
    /**
     * Writes one tab-separated row per amplicon per variant of each tuple, next to the main output
     * file. Every ".txt" in the absolute path is replaced, so ".../variants.txt" becomes
     * ".../variants_byAmplicon.txt".
     */
    private void safeDumpAmpliconStats(AmpliconProject ap,
                                       Set<ProjectDataRecord> toDump, 
                                       File resultOutputFileBase) {
        java.io.PrintStream ps = null;
        try {
            String fullFile = resultOutputFileBase.getAbsolutePath().replace(".txt", "_byAmplicon.txt");
            File outputFile = new File(fullFile);
            // When per-amplicon output is disabled, a file left from an earlier run is removed so
            // stale statistics do not remain beside new results.
            if (!AmpliconProject.allowOutputPerAmpliconVariantStats()) {
                // go ahead and delete any file that might be present
                outputFile.delete();
                return;
            }

            ps = new java.io.PrintStream(outputFile);

            printTabbed(ps, new String[] {"Project", "Sample", "Reference", "Variant", "Amplicon",
                                          "ReadType", "ForwardHits", "ReverseHits", "ForwardDepth",
                                          "ReverseDepth"});
            
            for (ProjectDataRecord pdr : toDump) {
                // The cast holds because performSearch fills toDump only with
                // DetectedSampleVariantTuple records.
                DetectedSampleVariantTuple dsvt = (DetectedSampleVariantTuple) pdr;
                
                List<DetectedSampleVariantTuple.AmpliconDetectedVariantTuple> advts
                    = dsvt.getAmpliconDetectedVariantTuples();
                String sampleName = dsvt.getSample().getName();
                String projectName = dsvt.getSample().getAmpliconProject().getAmpliconProjectDescription().getName();
                Variant[] variants = dsvt.getVariants();
                for (DetectedSampleVariantTuple.AmpliconDetectedVariantTuple advt : advts) {
                    Amplicon amp = advt.getAmplicon();
                    ReferenceSequence ref = amp.getReferenceSeq();
                    // One row for each pair of amplicon and variant: a tuple with two amplicons
                    // and one variant gives two rows, each with that amplicon's own forward and
                    // reverse counts.
                    for (Variant variant : variants) {
                        // Any read type other than the individual type is labelled "Consensus".
                        String[] toOutput =
                            { projectName,
                              sampleName,
                              ref.getName(),
                              variant.getName(),
                              amp.getName(),
                              dsvt.getReadType() == DetectedSampleVariantTuple.INDIVIDUAL_READ_TYPE ?
                                "Individual" : "Consensus",
                              Integer.toString(advt.getForwardCount()),
                              Integer.toString(advt.getReverseCount()),
                              Integer.toString(advt.getForwardDepth()),
                              Integer.toString(advt.getReverseDepth())
                             };
                        printTabbed(ps, toOutput);
                    }
                    
                }
            }
        } catch (FileNotFoundException e) {
            // PrintStream keeps write errors internally instead of throwing them, so only opening
            // the file can fail with an exception here.
            log.error("Couldn't write to " + resultOutputFileBase, e);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Streams one alignment file and adds depth and hit counts to one DetectedSampleVariantTuple
     * per variant constraint, tagged with readType. Variants with no covering line get no tuple.
     * Returns at once, without opening the file, when none of the variants has a constraint.
     */
    public static void computePercents(AmpliconProject ap,
                                       File killFile,
                                       File alignmentFile,
                                       int readType,
                                       String scanType,
                                       VariantSearchComputationTaskDescription thisTaskDesc,
                                       ReferenceSequence refSeq,
                                       Sample sample,
                                       List<CanonicalVariant> canonicalVariants,
                                       Map<CanonicalVariant, VariantConstraints> varConstraintsMap, 
                                       VariantContentManager vMgr) 
                    throws IOException, ComputationInterruptedException {
        AlignGroup alignGroup = new AlignGroup(ap);
        ProgressModel progressAdapter = 
        new ProgressModel() {
            double[] parseProgress = new double[1];
            String[] parseText = new String[1];
            public void start(boolean cancelEnabled) {
            }
                        
            public void setProgress(double progress) {
                parseProgress[0] = progress;
                // progress is a fraction from 0 to 1; 0.237 becomes 23.7, rounds to 24, and is
                // shown as "Consensus Read Alignment Scan: 24% done".
                thisTaskDesc.setArbitraryProgress(scanType + ": " + (Math.round(progress * 100.0d)) + "% done");
            }
            
            public void finish() {
            }
            
            public void cancel() {
            }
            
            public void setText(String text) {
                parseText[0] = text;
            }   
        };
        ArrayList<VariantConstraints> varConstrList = new ArrayList<VariantConstraints>();
        Map<VariantConstraints, DetectedSampleVariantTuple> varConstrToDSVT =
            new HashMap<VariantConstraints, DetectedSampleVariantTuple>();
            
        for (CanonicalVariant cv : canonicalVariants) {
            VariantConstraints vConstr = varConstraintsMap.get(cv);
            // A variant with no constraint is logged and left out of the scan instead of failing
            // the whole run.
            if (vConstr == null) {
                log.error("Should have already had variant constraint in the cache for CanonicalVariant " +
                          cv.getRecordId());
                continue;
            }
            varConstrList.add(vConstr);
        }
        if (varConstrList.size() == 0) {
            return;
        }
        AlignGroupParser parser = null;
        // When per-amplicon output is disabled, each line's amplicon is replaced by null in the
        // add calls below.
        boolean shouldGenerateAmpliconStats = AmpliconProject.allowOutputPerAmpliconVariantStats();
        
        try {
            parser = new AlignGroupParser(alignGroup, progressAdapter, alignmentFile);
            alignGroup.setReferenceSequence(refSeq);
            // The first line read is taken as the reference line and consumed here, so the loop
            // below sees only the lines after it.
            AlignLine referenceLine = parser.nextAlignLine();
            ReferenceVariantConstraintPositions positions = new ReferenceVariantConstraintPositions(refSeq, referenceLine);

            AlignLine alignLine;
            long lineCount = 0l;

            while ((alignLine = parser.nextAlignLine()) != null) {
                AlignMeta lineMeta = alignLine.getMeta();
                Amplicon lineAmplicon = 
                    shouldGenerateAmpliconStats ? lineMeta.getAmplicon() : null;
                // One alignment line can stand for several reads, so its forward and reverse read
                // counts are added rather than 1.
                int addedForward = lineMeta.getForwardReadCount();
                int addedReverse = lineMeta.getReverseReadCount();
                // check for the kill file every 1,000 lines
                lineCount++;
                if (lineCount >= 1000L) {
                    lineCount = 0l;
                    if (killFile.exists()) {
                        throw new ComputationInterruptedException(killFile.getPath());
                    }
                }
                // check for each variant whether this alignLine has any coverage
                for (int i = 0; i < varConstrList.size(); i++) {
                    VariantConstraints varConstr = varConstrList.get(i);
                    // Depth grows whenever the line covers the variant's positions, and hits only
                    // when it also carries the variant; a covering line of 3 forward and 2 reverse
                    // reads without the variant adds 3 and 2 to depth and nothing to hits.
                    if (positions.hasCoverage(alignLine, varConstr)) {
                        // at least a depth count of 1 
                        DetectedSampleVariantTuple varDetect = varConstrToDSVT.get(varConstr);
                        // The tuple is created lazily on the first covering line for this
                        // constraint and reused for every later line in this call.
                        if (varDetect == null) {
                            varDetect = ap.makeDetectedSampleVariantTuple();
                            varDetect.setCanonicalVariant(vMgr.getCanonicalVariant(varConstr.getVariant()));
                            varDetect.setSample(sample);
                            varDetect.setReadType(readType);
                            varConstrToDSVT.put(varConstr, varDetect);
                            ap.add(varDetect);                            
                        }
                        
                        varDetect.addForwardDepth(addedForward, lineAmplicon);
                        varDetect.addReverseDepth(addedReverse, lineAmplicon);
                        if (positions.hasVariant(alignLine, varConstr)) {
                            varDetect.addForwardCount(addedForward, lineAmplicon);
                            varDetect.addReverseCount(addedReverse, lineAmplicon);                            
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            log.error("Error trying to parse " + alignmentFile.getAbsolutePath() + ": " + e);
            // The parse error is logged with the file path and rethrown; the finally below still
            // closes the parser, as it does on interruption.
            throw e;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

}
