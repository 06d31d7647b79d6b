/*
 * Demultiplexes one read data set's trimmed reads. It parses the trim output file block by block,
 * one block per read, and gives each read one sample and one reference sequence, either through a
 * non-mux sample's amplicons or through a mux's MID identifiers. Accepted reads are grouped in
 * memory and, once the whole file is read, written to per sample/reference aligner input files; a
 * summary line goes to the demultiplex file. Rejected reads go to a failure file with their
 * counts. A caller-supplied map collects one AlignmentTask per sample/reference pair, and the read
 * data is marked demultiplex-valid only after every output has been written.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.Pair;
import com.melsato.amplicons.cli.tasks.ComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.DemultiplexReadDataComputationTaskDescription;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.backindex.ContentPair;
import com.melsato.amplicons.project.backindex.PairToList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadDataTrimToReadSampleReference {
	private static final Log log = LogFactory.getLog(ReadDataTrimToReadSampleReference.class);
	private static final String WORKING_DIR_PREFIX = "Align-";
	private static final String ALIGNER_INPUT_SUFFIX = ".alignInput.txt";

	/**
	 * Set in the constructor from the project's current compute directory; every per
	 * sample/reference working directory is built beneath it.
	 */
	private File rootComputeDirectory;
	private ReadDataToReadDataTrim rdTrim;
	private PrintWriterResource printWriters;
	/**
	 * Keyed by sample/reference content pair; processReadData adds a task for each new pair and
	 * never removes entries, so tasks already in the map keep accumulating.
	 */
	private Map<ContentPair<Sample, ReferenceSequence>, AlignmentTask> sampleReferenceTaskMap;

	public ReadDataTrimToReadSampleReference(ReadDataToReadDataTrim rdTrim,
			Map<ContentPair<Sample, ReferenceSequence>, AlignmentTask> sampleReferenceTaskMap,
			PrintWriterResource printWriters) {
		this.rdTrim = rdTrim;
		this.printWriters = printWriters;
		this.sampleReferenceTaskMap = sampleReferenceTaskMap;
		// getAmpliconProject reaches the project through rdTrim, so rdTrim must be assigned before
		// this call and must not be null.
		setRootComputeDirectory(getAmpliconProject().getCurrentComputeDirectory());
	}

	public final ReadData getReadData() {
		return rdTrim.getReadData();
	}

	public final AmpliconProject getAmpliconProject() {
		return getReadData().getAmpliconProject();
	}

	/**
	 * For a sample with record id S1 and a reference with record id R2 this gives
	 * <root>/Align-S1/R2.
	 */
	public final File getWorkingDirectory(Sample samp, ReferenceSequence ref){
		final File rootComputeDir = getRootComputeDirectory();
		return new File( new File(rootComputeDir, WORKING_DIR_PREFIX + samp.getRecordId()), ref.getRecordId());
	}

	public final File getRootComputeDirectory() {
		return rootComputeDirectory;
	}

	public final void setRootComputeDirectory(File rootComputeDirectory) {
		this.rootComputeDirectory = rootComputeDirectory;
	}


	/**
	 * Continuing that example, the file is <root>/Align-S1/R2/S1xR2.alignInput.txt.
	 */
	public final File getReadSampleReferenceOutputFile(Sample samp, ReferenceSequence ref) {
		return new File( getWorkingDirectory(samp,ref), samp.getRecordId() + "x" + ref.getRecordId() + ALIGNER_INPUT_SUFFIX );
	}


	/**
	 * Requires the trim output file to exist. On a project setup conflict the state becomes
	 * DONE_ERROR and nothing is opened. On an IOException the state stays RUNNING and the read
	 * data stays marked invalid.
	 */
	public final void processReadData(DemultiplexReadDataComputationTaskDescription thisTaskDesc) throws IOException {
		thisTaskDesc.setState(ComputationTaskDescription.State.RUNNING);
		final ReadData rd = getReadData();

		// Marked invalid up front, so a run that stops part way leaves the read data invalid.
		getAmpliconProject().markReadDataDemultiplexValidity(rd,false);
		log.debug("processReadData("+rd.getName()+")");

		boolean badProjectSetup = false;

		Map<Amplicon,Sample> ampliconToSample = new HashMap<Amplicon,Sample>();

		// Each amplicon may belong to at most one non-mux sample; the labeled break stops all
		// checking at the first conflict.
		SAMPLELOOP:for( Sample samp : rd.getNonMuxSamples() ){
			for( Amplicon amp : rd.getAmpliconsForNonMuxSample(samp) ){
				if( ampliconToSample.containsKey(amp) ){
					badProjectSetup = true;
					log.error("Bad project setup: an amplicon " + amp + " appears under two different samples "+
								ampliconToSample.get(amp) + " and " + samp );
					break SAMPLELOOP;
				}
				ampliconToSample.put(amp,samp);
			}
		}

		Map<Amplicon,Mux> ampliconToMux = new HashMap<Amplicon,Mux>();

		// A mux amplicon must not also belong to a sample or to an earlier mux. Amplicons of a mux
		// that is not valid for computation stay out of ampliconToMux, so their reads later fail
		// as having no sample or mux.
		MUXLOOP:for( Mux mux : rd.getMuxes() ){
			for( Amplicon amp : rd.getAmpliconsForMux(mux) ){
				if( ampliconToSample.containsKey(amp) ){
					badProjectSetup = true;
					log.error("Bad project setup: an amplicon " + amp + " appears under both a sample and a multiplexer "+
								ampliconToSample.get(amp) + " and " + mux );
					break MUXLOOP;
				}
				if( ampliconToMux.containsKey(amp) ){
					badProjectSetup = true;
					log.error("Bad project setup: an amplicon " + amp + " appears under two different multiplexers "+
								ampliconToMux.get(amp) + " and " + mux );
					break MUXLOOP;
				}
				if (mux.isValidForComputation()) {
					ampliconToMux.put(amp, mux);
				}else{
					log.debug("Mux " + mux.getRecordId() +" (" + mux.getName() + ") is not valid for computation: " +
								"skipping on rd=" + rd.getRecordId()+ " (" + rd.getName()+")");
				}
			}
		}

		if( badProjectSetup ){
			thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
			return;
		}

		File trimOutputFile = rdTrim.getTrimOutputFile();
		File demultiplexOutputFile = rdTrim.getDemultiplexOutputFile();
		File demultiplexFailOutputFile= rdTrim.getDemultiplexFailOutputFile();

		BufferedReader reader;
		try {
			reader = new BufferedReader(
					new FileReader(trimOutputFile));
		}catch( FileNotFoundException e ){
			log.error( "Can't open trimOutputFile for processing" + trimOutputFile.getAbsolutePath() );
			throw e;
		}

		PrintWriter demultiplexSummaryWriter;

		try {
			demultiplexSummaryWriter= new PrintWriter(new FileOutputStream(demultiplexOutputFile));
		}catch( Exception e ){
			log.error("Couldn't open "+demultiplexOutputFile.getAbsolutePath()+" for writing");
			throw new IOException("Couldn't open "+demultiplexOutputFile.getAbsolutePath()+" for writing:" + e );
		}

		PrintWriter demultiplexFailWriter;

		try {
			demultiplexFailWriter= new PrintWriter(new FileOutputStream(demultiplexFailOutputFile));
		}catch( Exception e ){
			log.error("Couldn't open "+demultiplexFailOutputFile.getAbsolutePath()+" for writing");
			throw new IOException("Couldn't open "+demultiplexFailOutputFile.getAbsolutePath()+" for writing:" + e );
		}

		// These sets collect the references, samples and amplicons seen in the current block and
		// are cleared after each block. The maybeUnique values hold the last one seen and are used
		// only when the matching set has exactly one member.
		Set<ReferenceSequence> refSet = new HashSet<ReferenceSequence>();
		Set<Sample> sampSet = new HashSet<Sample>();
		Set<Amplicon> ampSet = new HashSet<Amplicon>();
		AmpliconProject ap = getAmpliconProject();
		ReferenceSequence maybeUniqueRefSeq = null;
		Sample maybeUniqueSample = null;

		// Caches directories already created so mkdirs runs once per directory.
		Set<File> filePathExists = new HashSet<File>();

		// Process the lines from the trim file one block at a time

		long readCount = 0;
		// Holds every accepted block, grouped by sample/reference pair, until the whole trim file
		// has been read.
		PairToList<Sample,ReferenceSequence,TrimOutputBlock> trimBlocksBySampleRef =
				new PairToList<Sample, ReferenceSequence, TrimOutputBlock>();

		// A rejected block is cleared and reused. An accepted block is stored in
		// trimBlocksBySampleRef, so a fresh block must be created for the next read.
		TrimOutputBlock trimBlock = new TrimOutputBlock();
		while( trimBlock.parseFrom(reader) ){
			// Book keeping of how many reads have been processed so far
			thisTaskDesc.setProcessedReads(++readCount);

			boolean badTrimBlock = false;
			// Mux strategy 2 - count sequences of Ns between left and right primers/adaptors
			// if the total number of left Ns is greater than 0 or the right number of Ns
			// is greater than 1, then this is a bad read, remove it.
			int totalLeftNCount = 0;
			int totalRightNCount = 0;
			// Each line is one amplicon hit for the same read. Any failure sets badTrimBlock and
			// stops scanning the rest of the block.
			for( TrimOutputBlock.TrimOutputLine trimLine : trimBlock.getTrimLines() ){
				final String ampId = trimLine.getAmpliconId();

				Amplicon amp = ap.getAmplicon(ampId);
				if( amp == null ){
					badTrimBlock = true;
					log.error("Encountered undefined amplicon "+ ampId + " from rd=" + rd.getRecordId());
					break;
				}
				ReferenceSequence refSeq = amp.getReferenceSeq();
				if( refSeq == null ){
					badTrimBlock = true;
					log.error("Encountered amplicon with undefined reference sequence "+
								amp.getRecordId() );
					break;
				}
				maybeUniqueRefSeq = refSeq;
				refSet.add(refSeq);

				// A non-mux sample amplicon gives the sample directly; otherwise the sample must
				// be decoded from MIDs through the amplicon's mux.
				Sample sample = ampliconToSample.get(amp);
				if( sample == null ){
					Mux mux = ampliconToMux.get(amp);
					if( mux == null ){
						badTrimBlock = true;
						log.error("Encountered amplicon " + amp.getRecordId() +
									" with no associated sample or mux from rd=" + rd.getRecordId() );
						break;
					}
					int maxForwardError = mux.getReadMaxForwardError(rd);
					int maxReverseError = mux.getReadMaxReverseError(rd);
					int maxReasonableError = mux.getReadMaxReasonableError(rd);
					// The MID ids are chosen within error limits that the mux sets for this read
					// data.
					String midId1 = trimLine.getMid1BestId(maxForwardError,maxReverseError,maxReasonableError);
					String midId2 = trimLine.getMid2BestId(maxForwardError,maxReverseError,maxReasonableError);
					// The MID on the side of the primer the read matched is preferred; primer 1
					// prefers MID 1.
					boolean preferMid1 = trimLine.getPrimerNum() == 1;

					SequenceBlueprint seqBl = rd.getSequenceBlueprint();
					boolean isAdaptorBasedMultiplexing = seqBl != null &&
							SequenceBlueprint.MIDLinkage.Adaptor.equals(seqBl.getMIDLinkage());

					if(isAdaptorBasedMultiplexing) {
						String seenRightAdaptorId = trimLine.getBelievedSeenAdaptorId();
						// If no adaptor was recognised the read is assumed to end in adaptor B, so
						// only a seen adaptor id not starting with "B" rejects the block.
						String assumedRightAdaptorId = (seenRightAdaptorId==null) ? "B" : seenRightAdaptorId;

						if(! assumedRightAdaptorId.startsWith("B")){
							badTrimBlock = true;
							if(seenRightAdaptorId == null) {
								log.debug("Encountered Adaptor-based demultiplexing wherein we couldn't determine the adaptor: " + trimBlock.getReadId());
							}else {
								log.debug("Encountered Adaptor-based demultiplexing wherein we thought the right adaptor was 'A': " + trimBlock.getReadId());
							}
							break;
						}
						int leftPrimerNum = trimLine.getPrimerNum();
						// Past the check above the adaptor id always starts with "B", so this
						// reduces to leftPrimerNum == 2. Example: primer 2 with adaptor "B1" swaps
						// the two MID ids and flips the preference.
						boolean doSwap = (leftPrimerNum == 2 && assumedRightAdaptorId.startsWith("B")) ||
								(leftPrimerNum == 1 && assumedRightAdaptorId.startsWith("A"));
						if(doSwap){
							String tmp = midId1;
							midId1 = midId2;
							midId2 = tmp;
							preferMid1 = ! preferMid1;
						}
					}

					// A null result means no sample of this mux matches the MID pair.
					sample = mux.getSample(midId1, midId2, preferMid1);
					if( sample == null ){
						badTrimBlock=true;
						log.debug("Encountered amplicon " + amp.getName() +"("+ amp.getRecordId() +")"+
									" whose read " + trimBlock.getReadId() + " couldn't be Mux-base demultiplexed by "+
									mux + " with " + midId1 + " and "+midId2);
						break;
					}

					// Which N runs count depends on where the mux encodes MIDs. BOTH counts both
					// sides and EITHER counts only the left. PRIMER1 and PRIMER2 pick a side from
					// the adaptor mode or the matched primer number.
					MuxDesign.MuxDesignEncoding muxDesign = mux.getMuxDesignEncoding();
					if( muxDesign == MuxDesign.MuxDesignEncoding.BOTH ){
						totalLeftNCount += trimLine.getLeftNCount();
						totalRightNCount += trimLine.getRightNCount();
					}else if( muxDesign == MuxDesign.MuxDesignEncoding.EITHER ){
						totalLeftNCount += trimLine.getLeftNCount();
					}else if( muxDesign == MuxDesign.MuxDesignEncoding.PRIMER1 ){
						if(isAdaptorBasedMultiplexing ) {
							totalLeftNCount += trimLine.getLeftNCount();
						}else if( trimLine.getPrimerNum() == 1 ) {
							totalLeftNCount += trimLine.getLeftNCount();
						}else{
							totalRightNCount += trimLine.getRightNCount();
						}
					}else if( muxDesign == MuxDesign.MuxDesignEncoding.PRIMER2 ){
						if(isAdaptorBasedMultiplexing ) {
							totalRightNCount += trimLine.getRightNCount();
						}else if( trimLine.getPrimerNum() == 2 ) {
							totalLeftNCount += trimLine.getLeftNCount();
						}else{
							totalRightNCount += trimLine.getRightNCount();
						}
					}else{
						// An unknown encoding adds no N counts and does not reject the block; it
						// is only logged.
						log.error("Encountered Mux with improper Encoding "+ mux.getRecordId() );
					}
				}
				maybeUniqueSample = sample;

				sampSet.add(sample);
				ampSet.add(amp);
			}

			boolean ambiguousTrimBlock = false;

			// Up to one right N and no left N passes: (0,1) is accepted, while (1,0) or (0,2)
			// fails.
			boolean badNCount = totalLeftNCount > 0 || totalRightNCount > 1;

			if( ! badTrimBlock ){
				// A block with no lines leaves refSet empty, so it is also treated as ambiguous
				// here.
				if( refSet.size() != 1 ){
					log.info("Mapped to more than 1 reference "+trimBlock.getReadId());
					ambiguousTrimBlock = true;
				}else if( sampSet.size() != 1 ){
					log.info("Mapped to more than 1 sample "+trimBlock.getReadId()+" of "+getReadData().getName()+" samps:" + sampSet);
					ambiguousTrimBlock = true;
				}else if( badNCount ) {
					log.info("Failed Stategy-2 NCount rule, total (left,right) = (" + totalLeftNCount + "," + totalRightNCount +") "+
						trimBlock.getReadId());
				}else {
					// If it gets to this point then it is to be associated with a sample
					// and it will be output as a reconstructed set of lines for the aligner

					trimBlocksBySampleRef.add( maybeUniqueSample, maybeUniqueRefSeq, trimBlock);

					// The summary line is written only for accepted reads, in trim file order.
					trimBlock.printDemultiplexSummaryLineWith(demultiplexSummaryWriter,maybeUniqueSample,maybeUniqueRefSeq);
				}
			}


			// Failure line fields, tab separated: read id, sample count, reference count, left N
			// total, right N total. For a bad block the counts cover only the lines read before
			// the break.
			if( badTrimBlock || ambiguousTrimBlock || badNCount) {
				demultiplexFailWriter.print(trimBlock.getReadId());
				demultiplexFailWriter.print('\t');
				demultiplexFailWriter.print(sampSet.size());
				demultiplexFailWriter.print('\t');
				demultiplexFailWriter.print(refSet.size());
				demultiplexFailWriter.print('\t');
				demultiplexFailWriter.print(totalLeftNCount);
				demultiplexFailWriter.print('\t');
				demultiplexFailWriter.println(totalRightNCount);
				trimBlock.clear();
			}else{
				trimBlock = new TrimOutputBlock();
			}

			// Cleared here so the next block starts empty; a bad block may have left partial
			// entries.
			refSet.clear();
			sampSet.clear();
			ampSet.clear();
		}

		log.debug("Processed all the trimblocks for " + rd.getName());

		// Second phase: each sample/reference pair gets its aligner input file and its task
		// totals.
		for( Pair<Sample,ReferenceSequence> sampleRefPair : trimBlocksBySampleRef.getPairs() ){
			Sample uniqueSample = sampleRefPair.getFirst();
			ReferenceSequence uniqueRefSeq = sampleRefPair.getSecond();
			log.debug("Output for Sample=" + uniqueSample.getName() + ", Reference=" + uniqueRefSeq.getName());

			File outFile = getReadSampleReferenceOutputFile(uniqueSample,uniqueRefSeq);
			File parentDir = outFile.getParentFile();

			ContentPair<Sample,ReferenceSequence> sampRefPair = new ContentPair<Sample,ReferenceSequence>(uniqueSample,uniqueRefSeq);
			// An existing task is reused so reads from several read data sets add up; the trimmed
			// read file is set only when the task is created.
			AlignmentTask sampleReferenceAlignTask = sampleReferenceTaskMap.get(sampRefPair);
			if( sampleReferenceAlignTask == null ){
				sampleReferenceAlignTask = new AlignmentTask(uniqueSample,uniqueRefSeq);
				sampleReferenceAlignTask.setTrimmedReadFile(outFile);

				sampleReferenceTaskMap.put(sampRefPair, sampleReferenceAlignTask);
			}

			// mkdirs returns false when it creates nothing; a directory that already exists on
			// disk is skipped by the exists check.
			if( ! filePathExists.contains(parentDir) && ! parentDir.exists() ){
				boolean didCreate = parentDir.mkdirs();
				if( ! didCreate ){
					throw new IOException("Couldn't create directory "+ parentDir.getAbsolutePath());
				}

				// Remember the directory so later pairs sharing it skip the check
				filePathExists.add(parentDir);
			}

			try{
				// This writer comes from printWriters and is not closed in this method.
				PrintWriter pw = printWriters.getBufferedPrintWriter(outFile);
				List<TrimOutputBlock> outputBlocks = trimBlocksBySampleRef.getList(uniqueSample,uniqueRefSeq);
				// ampSet is reused to gather the distinct amplicons of this pair's reads.
				ampSet.clear();
				if( outputBlocks == null ){
					log.debug("OutputBlocks == null!");
				}
				log.debug("Number of outputBlocks=" + outputBlocks.size());

				for( TrimOutputBlock outputBlock : outputBlocks ){
					for( TrimOutputBlock.TrimOutputLine trimLine : outputBlock.getTrimLines()) {
						ampSet.add( ap.getAmplicon( trimLine.getAmpliconId() ) );
					}
					outputBlock.printAlignerInputWith(pw,rd.getRecordId());
				}
				// Adds this read data's block count, amplicons and the read data itself to the
				// pair's task.
				sampleReferenceAlignTask.addReads(outputBlocks.size());
				sampleReferenceAlignTask.addAmplicons(ampSet);
				sampleReferenceAlignTask.addReadData(rd);

			}catch( FileNotFoundException e ){
				log.error("Writing demultiplexing block problem: " + e );
				throw e;
			}
		}

		try{
			reader.close();
		}catch( IOException e ){
			log.error("Writing demultiplexing problem2: " + e);
			throw e;
		}
		// PrintWriter does not throw on write errors, so checkError after close is the only place
		// a failed write to these files shows up.
		demultiplexSummaryWriter.close();
		if( demultiplexSummaryWriter.checkError() ){
			String problem = "Writing demultiplexing summary problem to "+demultiplexOutputFile.getAbsolutePath();
			log.error( problem );
			throw new IOException(problem);
		}
		demultiplexFailWriter.close();
		if( demultiplexFailWriter.checkError() ){
			String problem = "Writing demultiplexing failures problems to "+demultiplexFailOutputFile.getAbsolutePath();
			log.error( problem );
			throw new IOException(problem);
		}

		// Reached only when every step above succeeded.
		getAmpliconProject().markReadDataDemultiplexValidity(rd,true);
		thisTaskDesc.setState(ComputationTaskDescription.State.DONE_OK);
	}

	/**
	 * Returns the same map passed to the constructor, including any tasks added by
	 * processReadData.
	 */
	public final Map<ContentPair<Sample, ReferenceSequence>, AlignmentTask> getSampleReferenceTaskMap() {
		return sampleReferenceTaskMap;
	}

	public final void setSampleReferenceTaskMap(Map<ContentPair<Sample, ReferenceSequence>, AlignmentTask> sampleReferenceTaskMap) {
		this.sampleReferenceTaskMap = sampleReferenceTaskMap;
	}

}
