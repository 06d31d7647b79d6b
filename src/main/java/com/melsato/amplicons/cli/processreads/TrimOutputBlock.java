/*
 * Holds the trimmer output lines for one read and moves them between the tab-separated text forms
 * the pipeline uses. parseFrom reads exactly one block of 19-column lines, where the third column
 * gives the number of lines in the block, and adds each valid line as a TrimOutputLine. The print
 * methods write the block back as the same 19 columns, as aligner input, or as a one-line
 * demultiplex summary. Each TrimOutputLine also interprets its MID fields, written as id:errors,
 * and its N-count field of five comma-separated numbers, to decide which MID and adaptor can be
 * believed and how many N bases fall on each side.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrimOutputBlock {
	
	private static final Log log = LogFactory.getLog(TrimOutputBlock.class);
	
	private static final Pattern TAB_PATTERN = Pattern.compile("\t");
	
	/**
	 * Matches fields such as "M7:1": group 1 is everything before the first colon and group 2 the
	 * digits after it; since callers use lookingAt, trailing text is allowed.
	 */
	private static final String midMatchPatternString = "([^:]+):(\\d+)";	
	private static final Pattern MID_MATCH_PATTERN = Pattern.compile(midMatchPatternString);
	private static final Matcher MID_MATCH_MATCHER = MID_MATCH_PATTERN.matcher("");
	private static String MID_NONE_CODE = "-"; // this "no mid matched" code is used by the mid-matching steps

	// These are the columns in the above pattern and matcher containing the sub-fields we're after
	private static final int MID_MATCH_MATCHER_MID_COL = 1;
	private static final int MID_MATCH_MATCHER_ERROR_COL = 2;

	/**
	 * Matches five comma-separated columns of digits or "-", for example "2,-,0,1,3"; a lone "-"
	 * column is later read as 0.
	 */
	private static final String nCountPatternString = "([0-9-]+),([0-9-]+),([0-9-]+),([0-9-]+),([0-9-]+)";	
	private static final Pattern NCOUNT_MATCH_PATTERN = Pattern.compile(nCountPatternString);
	private static final Matcher NCOUNT_MATCH_MATCHER = NCOUNT_MATCH_PATTERN.matcher("");

	// These are the columns in the above pattern and matcher containing the sub-fields we're after
	private static final int NCOUNT_MATCH_MATCHER_LEFTMID_COL = 1;
	private static final int NCOUNT_MATCH_MATCHER_LEFTPRIMER_COL = 2;
	private static final int NCOUNT_MATCH_MATCHER_RIGHTPRIMER_COL = 3;
	private static final int NCOUNT_MATCH_MATCHER_RIGHTMID_COL = 4;
	private static final int NCOUNT_MATCH_MATCHER_RIGHTADAPTER_COL = 5;
	
	private String readId;
	private List<TrimOutputLine> trimLines;
	
	private static final void tab(StringBuilder sb) {
		sb.append('\t');
	}
	
	private static final void tab(PrintWriter pw) {
		pw.print('\t');
	}
	/**
	 * Holds one trimmer output line of the read. Which MID sits in slot 1 or 2 depends on
	 * primerNum, as arranged by the add overload that takes whichFPrimer.
	 */
	public class TrimOutputLine {

		private String ampliconId;
		private int offset;
		private int trimStart;
		private int trimEnd;
		private int primerNum;
		private String adaptorId;
		private int adaptorScoreDelta;
		private int adaptorMatchLength;
		private int mid1Start;
		private int mid1End;
		private int mid2Start;
		private int mid2End;
		private String mid1Best;
		private String mid1Next;
		private String mid2Best;
		private String mid2Next;
		private String nCounts;
		private int[] nCountParts = null;

		
		public TrimOutputLine(String ampliconId, int offset, int trimStart, int trimEnd, int primerNum, String adaptorId, int adaptorScoreDelta, int adaptorMatchLength, int mid1Start, int mid1End,
				int mid2Start, int mid2End, String mid1Best, String mid1Next, String mid2Best, String mid2Next, String nCounts) {
			this.ampliconId = ampliconId;
			this.offset = offset;
			this.trimStart = trimStart;
			this.trimEnd = trimEnd;
			this.primerNum = primerNum;
			this.adaptorId = adaptorId;
			this.adaptorScoreDelta = adaptorScoreDelta;
			this.adaptorMatchLength = adaptorMatchLength;
			this.mid1Start = mid1Start;
			this.mid1End = mid1End;
			this.mid2Start = mid2Start;
			this.mid2End = mid2End;
			this.mid1Best = mid1Best;
			this.mid1Next = mid1Next;
			this.mid2Best = mid2Best;
			this.mid2Next = mid2Next;
			this.nCounts = nCounts;
		}
		
		/**
		 * Produces the 16 fields from ampliconId to mid2Next, tab-separated, without the read id,
		 * block size or N counts.
		 */
		public final String toString() {
			StringBuilder sb = new StringBuilder(ampliconId);
			tab(sb);	sb.append(offset);
			tab(sb);	sb.append(trimStart);
			tab(sb);	sb.append(trimEnd);
			tab(sb);	sb.append(primerNum);
			tab(sb);	sb.append(adaptorId);
			tab(sb);	sb.append(adaptorScoreDelta);
			tab(sb);	sb.append(adaptorMatchLength);
			tab(sb);	sb.append(mid1Start);
			tab(sb);	sb.append(mid1End);
			tab(sb);	sb.append(mid2Start);
			tab(sb);	sb.append(mid2End);
			tab(sb);	sb.append(mid1Best);
			tab(sb);	sb.append(mid1Next);
			tab(sb);	sb.append(mid2Best);
			tab(sb);	sb.append(mid2Next);
			return sb.toString();
		}
		
		public final String getAmpliconId() {
			return ampliconId;
		}

		public final void setAmpliconId(String ampliconId) {
			this.ampliconId = ampliconId;
		}

		public final int getOffset() {
			return offset;
		}

		public final void setOffset(int offset) {
			this.offset = offset;
		}

		public final int getTrimEnd() {
			return trimEnd;
		}

		public final void setTrimEnd(int trimEnd) {
			this.trimEnd = trimEnd;
		}

		public final int getTrimStart() {
			return trimStart;
		}

		public final void setTrimStart(int trimStart) {
			this.trimStart = trimStart;
		}
		
		/**
		 * Returns the MID id only when the call is unambiguous. Trace with amtError 2 and
		 * reasonableError 2: best "M7:0" returns M7 at once. Best "M7:1" returns M7 when next is
		 * "-", and also when next is "M3:3", because 3 > 2. With next "M3:2" it returns null. Best
		 * "M7:3" returns null, since 3 exceeds both limits. An empty or "-" best, or any
		 * unparseable field, gives null.
		 */
		private String getMidBestId(int amtError, int reasonableError, String midBest, String midNext) {

			if (midBest.length() == 0 || midBest.equals(MID_NONE_CODE)) {
				// No mid was added as the best mid, so return null
				return null;
			}
			
			// If another tag lies within "amtError" substitutions of the read, the best match is not safe to call, so return null
			// This effectively makes us "fail safe"
			
			MID_MATCH_MATCHER.reset(midBest);
			// Error recording as we can't parse it? Return null
			if (!MID_MATCH_MATCHER.lookingAt()) {
				log.error("MID Best field not of expected format '"+midBest+"'");
				return null;
			}
			int bestError = Integer.parseInt(MID_MATCH_MATCHER.group(MID_MATCH_MATCHER_ERROR_COL));
			String midId = MID_MATCH_MATCHER.group(MID_MATCH_MATCHER_MID_COL);
			
			// Has no error? Then don't look for lookalikes, it's a hit, return it
			if (bestError == 0) {
				return midId;
			}
			
			// The matched value of the mid is too far off? Then just return null
			// We know for a fact we are here because bestError > 0
			if (bestError > amtError || bestError > reasonableError) {
				return null;
			}
			// If there is no next (that is, only this one matches) then just return the found best id
			if (midNext.length() == 0 || midNext.equals(MID_NONE_CODE)) {
				return midId;
			}
			// If the distance to the next mid is more than "amtError" then return this id
			MID_MATCH_MATCHER.reset(midNext);
			// Error recording as we can't parse it? Return null
			if (!MID_MATCH_MATCHER.lookingAt()) {
				log.error("MID Next field not of expected format '"+midNext+"'");
				return null;
			}
			int nextError = Integer.parseInt(MID_MATCH_MATCHER.group(MID_MATCH_MATCHER_ERROR_COL));
			// Only the runner-up's error count is compared; its id is not read.
			if (nextError > amtError) {
				return midId;
			}
			// Error case, we got a second-match contender that's too close. So return null, we don't know that Best has better confidence here
			return null;			
		}
		
		public final String getMid1Best() {
			return mid1Best;
		}

		/**
		 * With primerNum 1, slot 1 holds the forward MID (see the add overload taking
		 * whichFPrimer), so the forward error limit applies; otherwise the reverse limit applies.
		 */
		public final String getMid1BestId(int forwardError, int reverseError, int reasonableError) {
			// If the desired mid is a forward one?
			if (primerNum == 1) {
				return getMidBestId(forwardError, reasonableError, this.mid1Best, this.mid1Next);
			} else {
				return getMidBestId(reverseError, reasonableError, this.mid1Best, this.mid1Next);
			}
		}
		
		/**
		 * Mirrors getMid1BestId: with primerNum 2 the add overload puts the forward MID in slot 2,
		 * so the forward limit applies then.
		 */
		public final String getMid2BestId(int forwardError, int reverseError, int reasonableError) {
			// If the desired mid is a forward one?
			if (primerNum == 2) {
				return getMidBestId(forwardError, reasonableError, this.mid2Best, this.mid2Next);
			} else {
				return getMidBestId(reverseError, reasonableError, this.mid2Best, this.mid2Next);
			}
		
		}		
		public final void setMid1Best(String mid1Best) {
			this.mid1Best = mid1Best;
		}

		public final int getMid1End() {
			return mid1End;
		}

		public final void setMid1End(int mid1End) {
			this.mid1End = mid1End;
		}

		public final String getMid1Next() {
			return mid1Next;
		}

		public final void setMid1Next(String mid1Next) {
			this.mid1Next = mid1Next;
		}

		public final int getMid1Start() {
			return mid1Start;
		}

		public final void setMid1Start(int mid1Start) {
			this.mid1Start = mid1Start;
		}

		public final String getMid2Best() {
			return mid2Best;
		}

		public final void setMid2Best(String mid2Best) {
			this.mid2Best = mid2Best;
		}

		public final int getMid2End() {
			return mid2End;
		}

		public final void setMid2End(int mid2End) {
			this.mid2End = mid2End;
		}

		public final String getMid2Next() {
			return mid2Next;
		}

		public final void setMid2Next(String mid2Next) {
			this.mid2Next = mid2Next;
		}

		public final int getMid2Start() {
			return mid2Start;
		}

		public final void setMid2Start(int mid2Start) {
			this.mid2Start = mid2Start;
		}

		public final void setNCounts(String nCounts) {
			this.nCounts = nCounts;
		}
		
		public final String getNCounts() {
			return nCounts;
		}
		
		/**
		 * Parses once and caches the array for later calls. A string of length 0 or 1, such as ""
		 * or "-", or one that fails the pattern, gives all zeros. Example: "2,-,0,1,3" gives [2,
		 * 0, 0, 1, 3].
		 */
		private int[] getNCountParts() {

			if (nCountParts == null) {
				nCountParts = new int[5];
				boolean useZeros = false;
				String nCountStr = getNCounts();
				
				if (nCountStr.length() <=1) {
					useZeros = true;
				} else {				
					NCOUNT_MATCH_MATCHER.reset(nCountStr);
					if (!NCOUNT_MATCH_MATCHER.lookingAt()) {
						log.error("NCount String not expected format: "+nCountStr);
						useZeros = true;
					} else {
						for (int i=1; i<=5; i++) {
							String colValue = NCOUNT_MATCH_MATCHER.group(i);
							nCountParts[i-1] = colValue.equals("-") ? 0 : Integer.parseInt(colValue); 
						}
					}
				}
				if (useZeros) {
					for (int i=0; i<5; i++) {
						nCountParts[i] = 0;
					}
				}
			}
			return nCountParts;
		}
		
		/**
		 * Adds the first two columns; for "2,-,0,1,3" that is 2 + 0 = 2.
		 */
		public final int getLeftNCount() {
			
		    // If we have no N=Count entry, return 0
		    if (getNCounts().length() > 1) {
		    	int[] nCountParts = getNCountParts();
		    	return nCountParts[0] + nCountParts[1];
		    }
			return 0;				
		}
		
		/**
		 * Adds the last three columns; for "2,-,0,1,3" that is 0 + 1 + 3 = 4.
		 */
		public final int getRightNCount() {
			
		     // If we have no N=Count entry, return 0
		    if (getNCounts().length() > 1) {
		    	int[] nCountParts = getNCountParts();
		    	return nCountParts[3] + nCountParts[2] + nCountParts[4];
		    }
			return 0;			
		}
		public final int getPrimerNum() {
			return primerNum;
		}
		public final void setPrimerNum(int primerNum) {
			this.primerNum = primerNum;
		}

		public final String getAdaptorId() {
			return adaptorId;
		}
		public final void setAdaptorId(String adaptorId) {
			this.adaptorId = adaptorId;
		}
		
		public final int getAdaptorScoreDelta() {
			return adaptorScoreDelta;
		}
		public final void setAdaptorScoreDelta(int adaptorScoreDelta) {
			this.adaptorScoreDelta = adaptorScoreDelta;
		}
		public final int getAdaptorMatchLength() {
			return adaptorMatchLength;
		}
		public final void setAdaptorMatchLength(int adaptorMatchLength) {
			this.adaptorMatchLength = adaptorMatchLength;
		}

		// Decides from the adaptor match length and score delta whether the adaptor was really seen or not
		public final String getBelievedSeenAdaptorId() {
			
			if (adaptorId == null || adaptorId.equals("-")) {
				return null;
			}
			
			int rewardForMatch = 2;
			int penaltyForMismatch = -5;
			int penaltyForGap = -3;
			
			int realisticPenalty = -3;
			int diffsRequired = 3;
			int deltaNeeded = -3;

			// The adaptor counts as seen if it matched over more than 10 bases with a score delta of at least -3
			if (adaptorMatchLength > 10 && adaptorScoreDelta >= -3) {
				return adaptorId;
			} else {
				return null;
			}
		}

	}
	/**
	 * Holds the outcome of the most recent parseFrom, which works on a local flag and stores it
	 * here only at the end.
	 */
	private boolean parseError = false;
	
	public TrimOutputBlock() {
		// Initialize it
		trimLines = new ArrayList<TrimOutputLine>();
	}

	public final List<TrimOutputLine> getTrimLines() {
		return trimLines;
	}
	public final int getBlockSize() {
		return trimLines == null ? 0 : trimLines.size();
	}
	/**
	 * Must run between blocks when the object is reused, because parseFrom checks each line's read
	 * id against the stored one and keeps appending to trimLines.
	 */
	public final void clear() {
		readId = null;
		trimLines.clear();
	}
	
	/**
	 * Fills the MID and N-count fields with empty strings and zeros, which getMidBestId and the
	 * N-count getters treat as no MID and no counts.
	 */
	public final void add(String ampliconId, int offset, int trimStart, int trimEnd, int primerNum, String adaptorId, int adaptorScoreDelta, int adaptorMatchLen) {
		add(ampliconId, offset, trimStart, trimEnd, primerNum, adaptorId, adaptorScoreDelta, adaptorMatchLen, "", "", "", "", 0, 0, 0, 0, "");
	}
	
	/**
	 * Maps forward and reverse MID values onto slots 1 and 2. With whichFPrimer 1 the forward
	 * values go to slot 1; otherwise the reverse values go to slot 1 and the forward values to
	 * slot 2. The target overload takes starts and ends before the best/next strings, so argument
	 * order differs from this signature.
	 */
	public final void add(String ampliconId, int offset, int trimStart, int trimEnd, 
			int whichFPrimer, String adaptorId, int adaptorScoreDelta, int adaptorMatchLen, 
			String midFBest, String midFNext, String midRBest, String midRNext, 
			int midFStart, int midFEnd, int midRStart, int midREnd, String nCounts) {
		
		if (whichFPrimer == 1) {
			add(ampliconId, offset, trimStart, trimEnd, whichFPrimer, adaptorId, adaptorScoreDelta, adaptorMatchLen, midFStart, midFEnd, midRStart, midREnd, midFBest, midFNext, midRBest, midRNext, nCounts);        			
		} else {
			add(ampliconId, offset, trimStart, trimEnd, whichFPrimer, adaptorId, adaptorScoreDelta, adaptorMatchLen, midRStart, midREnd, midFStart, midFEnd, midRBest, midRNext, midFBest, midFNext, nCounts);
		}
	}
	
	public final void add(String ampliconId, int offset, int trimStart, int trimEnd, int primerNum, String adaptorId, int adaptorScoreDelta, int adaptorMatchLen,
			int mid1Start, int mid1End, int mid2Start, int mid2End, String mid1Best, String mid1Next, String mid2Best, String mid2Next, String nCounts) {		
	    		TrimOutputLine newLine = new TrimOutputLine(ampliconId, offset, trimStart, trimEnd, primerNum, adaptorId, adaptorScoreDelta, adaptorMatchLen, mid1Start, mid1End, 
	    				mid2Start, mid2End, mid1Best, mid1Next, mid2Best, mid2Next, nCounts);
	    		trimLines.add(newLine);
	}
	public final void setReadId(String readId) {
		this.readId = readId;
	}
	public final String getReadId() {
		return readId;
	}
	/**
	 * Reads lines until the count matches the first line's block size or the input ends, which
	 * leaves the reader at the start of the next block. Example: a first line with block size 3
	 * stops the loop after the third line. Returns true once a block size is fixed, even with
	 * parse errors, which isParseError reports. Returns false at end of input, or when the first
	 * line's numbers fail to parse.
	 */
	public final boolean parseFrom(BufferedReader brd) {
		String line = "";
		int blockSize = -1;
		int linesRead = 0;
		boolean parseError = false;
		try {
			while (blockSize != linesRead && (line = brd.readLine()) != null) {
				linesRead++;
				// The -1 limit keeps trailing empty columns, so a line whose last fields are empty
				// still splits into 19 parts.
				String[] parts = TAB_PATTERN.split(line, -1);
				if (parts.length == 19) {
					String readId = parts[0];
					String ampliconId = parts[1];
					String blockSizeStr = parts[2];
					String readOffsetStr = parts[3];
					String trimStartStr = parts[4];
					String trimEndStr = parts[5];
					String primerNumStr = parts[6];
					String adaptorId = parts[7];
					String adaptorScoreDeltaStr = parts[8];
					String adaptorMatchLenStr = parts[9];
					String mid1StartStr = parts[10];
					String mid1EndStr = parts[11];
					String mid2StartStr = parts[12];
					String mid2EndStr = parts[13];
					String mid1BestStr = parts[14];
					String mid1NextStr = parts[15];
					String mid2BestStr = parts[16];
					String mid2NextStr = parts[17];
					String nCountsStr = parts[18];
					// Cross-check that every line of the block carries the same readid
					if (getReadId() == null) {
						setReadId(readId);
					} else if (!readId.equals(getReadId())) 
					{
						log.error("Mismatch of readid's while parsing trim block new value "+readId+" vs. old value "+getReadId());
						parseError = true;
					}
					// Ditto on the blocksize
					int lineBlockSize = Integer.parseInt(blockSizeStr);
					// The first line fixes the block size; a later line with a different value
					// still counts toward linesRead but is not added.
					if (linesRead == 1) {
						blockSize = lineBlockSize;
					}
					if (lineBlockSize != blockSize)
					{
						log.error("Mismatch of line blocksize and size of block "+lineBlockSize+" vs "+blockSize);
						parseError = true;
					} 
					// Go ahead and read in the rest
					else {
						int readOffset = Integer.parseInt(readOffsetStr);
						int trimStart = Integer.parseInt(trimStartStr);
						int trimEnd = Integer.parseInt(trimEndStr);
						int primerNum = Integer.parseInt(primerNumStr);
						int adaptorScoreDelta = Integer.parseInt(adaptorScoreDeltaStr);
						int adaptorMatchLen = Integer.parseInt(adaptorMatchLenStr);
						int mid1Start = Integer.parseInt(mid1StartStr);
						int mid1End = Integer.parseInt(mid1EndStr);
						int mid2Start = Integer.parseInt(mid2StartStr);
						int mid2End = Integer.parseInt(mid2EndStr);
	    		
						add(ampliconId, readOffset, trimStart, trimEnd, primerNum, adaptorId, adaptorScoreDelta, adaptorMatchLen, mid1Start, mid1End, mid2Start, mid2End, mid1BestStr, mid1NextStr, mid2BestStr, mid2NextStr, nCountsStr);
					}
				} else {
					log.error("Parse error reading "+line);
					parseError = true;
					if (blockSize == -1) {
						// the malformed first line stands alone as a rejected block, so the blocks after it are still read
						blockSize = linesRead;
					}
				}
			}
			// Reached when input ends inside a block; the lines already added stay in trimLines
			// and the method still returns true.
			if (blockSize > -1 && blockSize != linesRead) {
				log.error("Premature EOF reading block of size "+blockSize+" only got "+linesRead+" lines");
			}				
		} catch (NumberFormatException e) {
			log.error("Problem parsing integer from '"+line+"'");
		} catch (IOException e) {
			log.error("IO Exception! "+e);
		}
		setParseError(parseError);
		return blockSize != -1;
	}

	/**
	 * Writes one line: the read id, the sample record id, the reference record id, and the
	 * amplicon ids joined by commas such as "A,B". An empty block leaves the last column empty.
	 */
	public final void printDemultiplexSummaryLineWith(PrintWriter pw, Sample sample, ReferenceSequence ref) {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		
		for (TrimOutputLine trimLine : trimLines) {
			if (!isFirst) {
				sb.append(",");
			} else {
				isFirst = false;
			}
			sb.append(trimLine.getAmpliconId());
		}
		pw.print(readId);
		tab(pw);
		pw.print(sample.getRecordId());
		tab(pw);
		pw.print(ref.getRecordId());
		tab(pw);
		pw.println(sb.toString());
	}
	/**
	 * Writes each line in the same 19-column order that parseFrom reads, using the current line
	 * count as block size, so the output parses back into an equal block.
	 */
	public final void printSavedTrimmerOutputWith(PrintWriter pw) {
		for (TrimOutputLine trimLine : trimLines) {
			pw.print(readId);
			tab(pw);
			pw.print(trimLine.getAmpliconId());
			tab(pw);
			pw.print(getBlockSize());
			tab(pw);
			pw.print(trimLine.getOffset());
			tab(pw);
			pw.print(trimLine.getTrimStart());
			tab(pw);
			pw.print(trimLine.getTrimEnd());
			tab(pw);
			pw.print(trimLine.getPrimerNum());
			tab(pw);
			pw.print(trimLine.getAdaptorId());
			tab(pw);
			pw.print(trimLine.getAdaptorScoreDelta());
			tab(pw);
			pw.print(trimLine.getAdaptorMatchLength());
			tab(pw);
			pw.print(trimLine.getMid1Start());
			tab(pw);
			pw.print(trimLine.getMid1End());
			tab(pw);
			pw.print(trimLine.getMid2Start());
			tab(pw);
			pw.print(trimLine.getMid2End());
			tab(pw);
			pw.print(trimLine.getMid1Best());
			tab(pw);
			pw.print(trimLine.getMid1Next());
			tab(pw);
			pw.print(trimLine.getMid2Best());
			tab(pw);
			pw.print(trimLine.getMid2Next());
			tab(pw);
			pw.println(trimLine.getNCounts());
		}
	}
	
	/**
	 * Writes seven columns per line, placing the given record id second, after the read id.
	 */
	public final void printAlignerInputWith(PrintWriter pw, String readDataRecordId) {
		for (TrimOutputLine trimLine : trimLines) {
			pw.print(readId);
			tab(pw);
			pw.print(readDataRecordId);
			tab(pw);
			pw.print(trimLine.getAmpliconId());
			tab(pw);
			pw.print(getBlockSize());
			tab(pw);
			pw.print(trimLine.getOffset());
			tab(pw);
			pw.print(trimLine.getTrimStart());
			tab(pw);
			pw.println(trimLine.getTrimEnd());
		}
	}
	public final boolean isParseError() { return parseError; }
	private void setParseError(boolean parseError) { this.parseError = parseError; } 
}
