/*
 * Runs one sample-against-reference alignment by calling an external program. It first writes
 * three input files into the working directory: a read-data table, an amplicon table and a FASTA
 * reference. It then compares a cache of inputs and settings with the cache from the last run, and
 * may reuse the earlier result without running anything. Otherwise it starts the program, reads
 * progress from its stdout on the calling thread, and scans stderr on a second thread. The two
 * threads share the volatile signalledError and sawCancel flags, and the stderr thread interrupts
 * the caller when it sets either one. performAlignmentWithCleanup wraps the run and removes the
 * working directory and, on failure, the result directory, unless work files are to be kept.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.ExternalCommand;
import com.melsato.amplicons.ComputationInterruptedException;
import com.melsato.amplicons.cli.tasks.ComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.SampleReferenceAlignmentComputationTaskDescription;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ComputationParameters;
import com.melsato.amplicons.project.NucleotideSequence;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.gui.util.FileUtil;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one AlignmentTask; every path, sample and reference used below is derived from it on each
 * call rather than cached.
 */
public class ReadSampleReferenceToAlignment {
	private final Log log = LogFactory.getLog(getClass());

	private static final Resources RESOURCES = ResourceFactory.get(ReadSampleReferenceToAlignment.class);

	/**
	 * These three names are created inside the working directory and passed to the aligner by bare
	 * name, while the other paths in the argument list are absolute.
	 */
	private static final String AMPLICON_DESC_FILE = "amplicons.txt";
	private static final String REFERENCE_DESC_FILE = "reference.fna";
	private static final String READDATA_DESC_FILE = "readdata.txt";

	/**
	 * Exit code that counts as success; ExternalCommand.INTERRUPTED_EXITVALUE is also accepted
	 * further down.
	 */
	private static final int EXIT_OK = 0;
	private AlignmentTask task;
	
	public ReadSampleReferenceToAlignment(AlignmentTask task) {
		this.task = task;
	}

	// TODO: what happens if the sample gets added to a different project 
	// than the one it was created with?
	public AlignmentTask getTask() { return task; }

	/**
	 * The project is reached through the task's reference sequence, not held directly.
	 */
	public AmpliconProject getAmpliconProject() { return getTask().getReferenceSeq().getAmpliconProject(); }
        
        /**
         * The working directory is the folder holding the trimmed read file;
         * performAlignmentWithCleanup deletes it after every run unless work files are to be kept.
         */
        public File getWorkingDirectory() {
            return getTask().getTrimmedReadFile().getParentFile();
        }

	/**
	 * The result directory is the parent of the project's alignment output prefix, the same folder
	 * that performAlignment creates before running.
	 */
	public File getResultDirectory() {
            ReferenceSequence refSeq = getTask().getReferenceSeq();
            Sample sample = getTask().getSample();
            AmpliconProject ap = getAmpliconProject();
            File outputPrefixFile = new File(ap.getAlignmentFilePrefix(sample, refSeq));
            return outputPrefixFile.getParentFile();
	}

	public File getReadSampleReferenceInputFile() {
		return getTask().getTrimmedReadFile();		
	}

    /**
     * goodOutput becomes true whenever performAlignment returns normally, and that includes the
     * path where it sets DONE_ERROR without throwing. Only a thrown exception counts as failure
     * here.
     */
    public final void performAlignmentWithCleanup(SampleReferenceAlignmentComputationTaskDescription thisTaskDesc)
            throws ComputationInterruptedException, IOException 
    {
        boolean goodOutput = false;
        try {
            performAlignment(thisTaskDesc);
            goodOutput = true;
        } catch (IOException e) {
            // Only IOException updates the task state here; ComputationInterruptedException passes
            // straight through the finally block.
            thisTaskDesc.setArbitraryProgress("File read/write error");
            thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
            throw e;
        } finally {
            AmpliconProject ap = getAmpliconProject();
            if (!goodOutput) {
                //The computation cache is only stored at the end of a successful alignment, so on failure
                //we must not remove previous valid results that are still in place.
                ReferenceSequence refSeq = getTask().getReferenceSeq();
                Sample sample = getTask().getSample();
                // The result directory is deleted only when the project reports no valid result
                // for this sample and reference, and work files are not being kept.
                boolean previousResultsValid = ap.hasGlobalAlignmentResult(sample, refSeq);
                if (!previousResultsValid && !AmpliconProject.allowSaveComputeWorkfiles()) {
                    //delete the intermediate products
                    FileUtil.recursivelyDelete(getResultDirectory());
                }                
            }            
            //remove the working directory unless the user wants to keep it
            if (!AmpliconProject.allowSaveComputeWorkfiles()) {
                FileUtil.recursivelyDelete(getWorkingDirectory());
            }
        }
    }
    
    /**
     * Sets the task to RUNNING and then ends in DONE_OK, DONE_ERROR, or a thrown exception. The
     * input files are written before the cache check, because their contents feed the cache.
     */
    public final void performAlignment(final SampleReferenceAlignmentComputationTaskDescription thisTaskDesc) 
            throws ComputationInterruptedException, IOException
    {
            thisTaskDesc.setState(ComputationTaskDescription.State.RUNNING);
            File workingDir = getWorkingDirectory();
            ReferenceSequence refSeq = getTask().getReferenceSeq();       
            Sample sample = getTask().getSample();
            AmpliconProject ap = getAmpliconProject();            
            File outputPrefixFile = new File(ap.getAlignmentFilePrefix(sample, refSeq));
            File containingDir = outputPrefixFile.getParentFile();
            // The aligner writes under outputPrefixFile, so its parent folder must exist before
            // the program starts.
            if (!containingDir.exists() && !containingDir.mkdirs()) {
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                throw new IOException("Couldn't create directory " + containingDir.getAbsolutePath());
            }

            // Create the read mapping file.
            File readDataDescFile = new File(workingDir, READDATA_DESC_FILE);
            PrintWriter pw;
            try {
                pw = new PrintWriter(readDataDescFile);
            } catch (FileNotFoundException e1) {
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                throw e1;
            }
            // A sorted copy keeps the file's bytes the same for the same set of reads, whatever
            // order the task supplies them in. That matters because the file is recorded in the
            // computation cache, and a different order would make an unchanged input look changed.
            List<ReadData> sortedReadData = new ArrayList<>(getTask().getReadDatas());
            // sorting is probably optional, but guarantees the code below is deterministic.
            Collections.sort(sortedReadData, new Comparator<ReadData>() {
                @Override public int compare(ReadData r1, ReadData r2) {
                    return r1.getRecordId().compareTo(r2.getRecordId());
                }
            });
            for (ReadData readData : sortedReadData) {
                pw.print(readData.getRecordId());
                pw.print('\t');
                // Only the file name is written, without its folder; the SFF folder is passed
                // separately with -sff.
                pw.println(new File(readData.getCurrentPath()).getName()); // file should be relative to the SFF dir        
            }
            // PrintWriter does not throw on write failures, so checkError after close is the only
            // way a failed write surfaces.
            pw.close();
            if (pw.checkError()) {
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                throw new IOException("Error writing " + readDataDescFile.getAbsolutePath());
            }

            // Write the amplicon description file.
            File ampliconDescFile = new File(workingDir, AMPLICON_DESC_FILE);
            try {
                pw = new PrintWriter(ampliconDescFile);
            } catch (FileNotFoundException e1) {
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                throw e1;
            }
            // Sorted for the same reason as the read data, since this file also goes into the
            // cache.
            List<Amplicon> sortedAmplicons = new ArrayList<>(getTask().getAmplicons());
            Collections.sort(sortedAmplicons, new Comparator<Amplicon>() {
                @Override public int compare(Amplicon a1, Amplicon a2) {
                    return a1.getRecordId().compareTo(a2.getRecordId());
                }
            });
            // Each line holds the amplicon id, its reference id, the target start and the target
            // end, separated by tabs.
            for (Amplicon amp : sortedAmplicons) {
                pw.print(amp.getRecordId());
                pw.print('\t');
                pw.print(amp.getReferenceSeq().getRecordId());
                pw.print('\t');
                pw.print(amp.getTargetStart());
                pw.print('\t');
                pw.println(amp.getTargetEnd());
            }
            pw.close();
            if (pw.checkError()) {
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                throw new IOException("Error writing " + ampliconDescFile.getAbsolutePath());
            }

            // Write the reference sequence file.
            File refseqFile = new File(workingDir, REFERENCE_DESC_FILE);
            try {
                pw = new PrintWriter(refseqFile);
            } catch (FileNotFoundException e1) {
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                throw e1;
            }
            // Writes a single FASTA record keyed by the reference's record id, with a null
            // description argument.
            NucleotideSequence.printFasta(pw, refSeq.getRecordId(), null, refSeq.getSequence());
            pw.close();
            if (pw.checkError()) {
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                throw new IOException("Error writing " + refseqFile.getAbsolutePath());
            }

            File trimFile = task.getTrimmedReadFile();
            File sffDir = ap.getSffDir();    

            // Run the external alignment program.
            String alignCmdFilePath = ExternalCommand.resourceNameToFilePath(RESOURCES.getString("ALIGNSAMPLEREF_CMD"));
            ComputationParameters cp = ap.getComputationParameters();

            String minimumReadsPerConsensus = Integer.toString(cp.getMinimumReadCount());
            // Maps the directional-support setting to a code: Any gives 1,
            // BidirectionalAsAvailable gives 0, null gives 0, and any other value gives 2.
            String variantReadSupport = Integer.toString(cp.getDirectionalSupport() == ComputationParameters.ConsensusVariantDirectionalSupport.Any ? 1 : 
                (cp.getDirectionalSupport() ==  ComputationParameters.ConsensusVariantDirectionalSupport.BidirectionalAsAvailable ? 0 :
                    (cp.getDirectionalSupport() ==  null ? 0 : 2) //2 == Unidirectional
                )
            );
            // DynamicAggressive gives 1 and Fixed gives 2; Dynamic, null and any other value all
            // give 0.
            String nMerDetectionType = Integer.toString(cp.getNMerThresholding() == ComputationParameters.NMerThresholding.DynamicAggressive ? 1 :
                (cp.getNMerThresholding() == ComputationParameters.NMerThresholding.Fixed ? 2 :
                    (cp.getNMerThresholding() == ComputationParameters.NMerThresholding.Dynamic ? 0 : 0) //0 == Dynamic:
                )
            );
            // Turns a percentage into a fraction, so a setting of 5 becomes "0.05".
            String minimumVariantFraction = Double.toString(cp.getMinimumReadPercentage() / 100.00);
                                  
            // The trimmed read file is the only positional argument and comes last;
            // -noRefForceInCons is a flag with no value.
            String[] execArgs = {alignCmdFilePath,
                                    "-ref",   refseqFile.getName(),
                                    "-sff",   sffDir.getAbsolutePath(),
                                    "-s",     ap.getComputationKillFile().getAbsolutePath(),
                                    "-amp",   ampliconDescFile.getName(),
                                    "-o",     outputPrefixFile.getAbsolutePath(),
                                    "-rd",    readDataDescFile.getName(),
                                    "-n",     minimumReadsPerConsensus,
                                    "-f",     minimumVariantFraction,
                                    "-dir",   variantReadSupport,
                                    "-group", nMerDetectionType,
                                    "-noRefForceInCons",
                                    trimFile.getAbsolutePath()};

            // The cache for the current inputs is built as a new CacheStatus on the same file the
            // previous cache was stored in.
            File previousCacheFile = ap.getAlignmentComputationInputCachedInfo(sample, refSeq);
            CacheStatus currentComputeCache = new CacheStatus(previousCacheFile);            
            try {
                currentComputeCache.addProperty("alignCacheVersion", "3.0");
                currentComputeCache.addFileChksumProperty("alignmentProgram", new File(alignCmdFilePath), true);
                currentComputeCache.addFileChksumProperty("referenceSequenceFile", refseqFile);
                currentComputeCache.addFileChksumProperty("ampliconDescription", ampliconDescFile);
                currentComputeCache.addFileChksumProperty("readDataDescription", readDataDescFile);
                currentComputeCache.addFileChksumProperty("trimmedReads", trimFile);
                currentComputeCache.addProperty("minimumReadsPerConsensus", minimumReadsPerConsensus);
                currentComputeCache.addProperty("minimumVariantFraction", minimumVariantFraction);
                currentComputeCache.addProperty("variantReadSupport", variantReadSupport);
                currentComputeCache.addProperty("nMerDetectionType", nMerDetectionType);
                currentComputeCache.setComplete(true);
            } catch (Exception e) {
                log.error("Couldn't setup cache for " + previousCacheFile.getAbsolutePath() + " Exception:" + e);
            }
            
            // The earlier validity is read before being cleared. Clearing it first means an
            // interrupted or failed run leaves the result marked invalid.
            boolean previousResultsValid = ap.hasGlobalAlignmentResult(sample, refSeq);
            ap.markGlobalAlignmentResultValidity(sample, refSeq, false);
            // The earlier result is reused only when the cache file exists, the result was valid,
            // and the caches match or allowDontRealign is on. In every other case an existing
            // cache file is deleted and the aligner runs.
            if (previousCacheFile.exists()) {
                if (previousResultsValid) {
                    thisTaskDesc.setArbitraryProgress("Checking cached results", true);
                    boolean compatible;
                    CacheStatus previousComputeCache = new CacheStatus(previousCacheFile);
                    try {
                        previousComputeCache.load();
                        // A cache that cannot be loaded or compared is treated as incompatible,
                        // which forces a new alignment.
                        compatible = currentComputeCache.compatible(previousComputeCache);
                    } catch (Exception e) {
                        compatible = false;
                    }          
                    if (compatible || AmpliconProject.allowDontRealign()) {
                        ap.markGlobalAlignmentResultValidity(sample, refSeq, true);
                        thisTaskDesc.setArbitraryProgress("Using cached results", true);
                        thisTaskDesc.setState(ComputationTaskDescription.State.DONE_OK);
                        // Returns without starting the program; the input files written above stay
                        // in the working directory.
                        return;    
                    }
                }
                previousCacheFile.delete();
            }
            thisTaskDesc.setArbitraryProgress("Loading Read Data", true);
            
            // Start the executable.
            
            ExternalCommand alignExec = new ExternalCommand(execArgs, workingDir);
            // The program's own folder is put first on the search path of the started process.
            alignExec.addPathPrepend(new File(alignCmdFilePath).getParentFile());
            alignExec.run();

            final BufferedReader alignCmdOutput = alignExec.getCmdStdout();
            final BufferedReader alignCmdError  = alignExec.getCmdStderr();
            
            //scan Stderr on a separate thread; errors or a cancel interrupt the Stdout reader below.
            sawCancel = false;
            // Both flags are reset on each run; they are volatile because the stderr thread writes
            // them and this thread reads them.
            signalledError = false;
            // Saved so the stderr thread can interrupt this thread if it is blocked reading
            // stdout.
            final Thread stdoutThread = Thread.currentThread();
            // Sorts stderr lines into three kinds. A "Warning:" line that contains "Found sentinel
            // file" marks a cancel, and other warnings are only logged. An "Info:" line is only
            // logged. Any other line, for example "Bad input", sets signalledError and interrupts
            // the stdout reader.
            Thread stderrProcess = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        String nextLine;
                        while((nextLine=alignCmdError.readLine()) != null) {
                            if (nextLine.startsWith("Warning:")) {
                                if ( nextLine.indexOf("Found sentinel file") != -1  ) {
                                    sawCancel = true;                                    
                                    //interrupt the rest of the processing if waiting on a readline
                                    stdoutThread.interrupt();
                                    log.info("ALIGNER killFile stderr: " + nextLine);
                                } else {
                                    //Warnings may be OK, or may not be OK, so we log this as a warning, but otherwise go ignore
                                    log.warn("ALIGNER warning stderr: " + nextLine);
                                }
                            } else if (nextLine.startsWith("Info:")) {
                                //maybe it's just FYI...
                                log.info("ALIGNER info stderr: " + nextLine);
                            } else {
                                log.error("ALIGNER signalledError stderr: " + nextLine);
                                signalledError = true;
                                stdoutThread.interrupt(); //stop the Stdout reader
                            }
                        }
                        alignCmdError.close();
                    } catch (IOException e) {
                        log.error("Got an exception while scanning Stderr of alignment task " + e, e);
                        log.error(e);
                    }
                }
            });
            stderrProcess.start();
            try {
                String nextLine;
                boolean firstNonArbitrary = true;
                // The flags are checked before every readLine, so reading stops at the next line
                // once the stderr thread sees an error or a cancel.
                while(!signalledError && !sawCancel && (nextLine=alignCmdOutput.readLine()) != null) {
                    // A progress line is "soFar<TAB>total"; for example "120\t500" records 120
                    // aligned reads out of 500 in total. Lines whose fields are not integers are
                    // only logged at debug level.
                    String[] progress = nextLine.split("\t");
                    try {
                        int soFar = Integer.parseInt(progress[0]);
                        int ofTotal = Integer.parseInt(progress[1]);
                        thisTaskDesc.setTotalReads(ofTotal);
                        thisTaskDesc.setAlignedReads(soFar);
                        // The first progress line that parses clears the arbitrary progress text,
                        // so the reads count is shown from then on.
                        if (firstNonArbitrary) {
                            firstNonArbitrary = false;
                            thisTaskDesc.setArbitraryProgress(null);
                        }
                        log.debug("Aligning " + outputPrefixFile.getName() + " " + soFar + "/" + ofTotal);
                    } catch (NumberFormatException e) {
                        log.debug("Unparsed line:" + nextLine);
                    }
                }
                alignCmdOutput.close();
            } catch (IOException e) {
                // Marks the task as failed and rethrows; the finally block still closes the
                // command, and performAlignmentWithCleanup handles the directories.
                signalledError = true;
	        thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
                log.error("Got an exception while scanning Stdout of alignment task in " + workingDir.getAbsolutePath() + " " + e, e);
                throw e;
            } finally {
                alignExec.close();
            }
            // Waits for the stderr thread to finish, so both flags are final before they are read.
            ExternalCommand.joinUninterruptibly(stderrProcess);
            int exitValue = alignExec.getExitValue();
            // A cancel takes priority over the exit code and error flag, and leaves the result
            // marked invalid.
            if (sawCancel) {
                throw new ComputationInterruptedException(getAmpliconProject().getComputationKillFile().getPath());
            } else if (!signalledError && (exitValue == EXIT_OK || exitValue == ExternalCommand.INTERRUPTED_EXITVALUE)) {
                if (exitValue == ExternalCommand.INTERRUPTED_EXITVALUE) {
                    log.error("Note: Received ExternalCommand.INTERRUPTED_EXITVALUE");
                }
                try {
                    // The cache is stored only after a successful run, so a failed run never
                    // leaves a cache that could later match.
                    if (currentComputeCache.isComplete()) currentComputeCache.store("Alignment Computation Cache");
                } catch (Exception e) {
                    log.error("Couldn't store current computation cache");
                }
                boolean markAsEmptyAlignment;
                // An amplicon-id file with a total count of zero marks the result as empty; if
                // that file cannot be parsed, the result is treated as not empty.
                File ampIdFile = ap.getAmpliconIdFile(sample, refSeq); 
                try {
                    AmpliconReadContentSummary ampsInFile = AmpliconReadContentSummary.makeFrom(ampIdFile);
                    markAsEmptyAlignment = ampsInFile.getCountAll() == 0;
                } catch (Exception e) {
                    log.error("Couldn't parse ampIdFile " + ampIdFile);
                    markAsEmptyAlignment = false;
                }
                // The result is marked valid again only on this success path.
                ap.markGlobalAlignmentResultValidity(sample, refSeq, true);
                ap.markGlobalAlignmentResultAsEmpty(sample, refSeq, markAsEmptyAlignment);
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_OK);
            } else {
                // Reached when stderr signalled an error or the exit code was neither accepted
                // value. The method then returns normally with DONE_ERROR set.
                log.error("Main thread either saw a signalled error("+signalledError+") or non-OK exitValue = " + exitValue);
                thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
            }
    }        

    /**
     * These two flags are shared between the calling thread and the stderr thread, and belong to a
     * single run at a time.
     */
    private volatile boolean signalledError;
    private volatile boolean sawCancel;
}
