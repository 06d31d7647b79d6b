package com.melsato.analysis;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.Sample;

import java.util.Vector;

/**
 *
 * AlignMeta describes the metadata of a consensus.
 */
public class AlignMeta{

	private String name;

	/**
	 * reference range, begin and end
	 */

	private int refRange[] = new int[2];

	/**
	 * reference coordinates, begin and end
	 */

	private int refCoords[] = new int[2];

	/**
	 * query coordinates, begin and end;
	 * adjustForReference() copies the reference coordinates into them
	 */

	private int queryCoords[] = new int[2];

	private Sample sample;

	private Amplicon amplicon;

	/**
	 * consensus identifier
	 */

	private long consId;

	/**
	 * consensus label
	 */

	private String consLabel;

	/**
	 * percent identity of the alignment for this consensus
	 */

	private float percentIdentity;

	/**
	 *  queryAccHsp tells which percent of query is covered in the high-scoring pairs
	 */


	private float queryAccHsp;
	/**
	 * queryAcc tells which percent of query is covered for all target segments
	 */

	private float queryAcc;

	/**
	 *  tells which percent of target sequence is covered in the high-scoring pairs.
	 */

	private float targetAccHsp;

	/**
	 * the number of times this was found on the forward strand
	 */

	private int forwardReadCount;

	/**
	 * the number of times this was found on the reverse strand
	 */

	private int reverseReadCount;

	/**
	 * 0 none, 1 forward, -1 reverse, 2 both
	 */

	private int strand;
	/**
	 * queryLen is the total length of query bases.
	 */

	private float queryLen;

	/**
	 * byteOffset, -1 until set
	 */

	private long byteOffset;

	/**
	 * number of bases to clip from left side.
	 */

	private int leftClip;

	private ReadData readData;

	public static final String CONS_PREFIX = "CON_";
	public static final String STRAND_POSITIVE = "+";
	public static final String STRAND_NEGATIVE = "-";
	public static final String STRAND_BOTH = "+/-";

	/**
	 *
	 * synonyms are a list of alternate names for this target sequence.
	 */
	private Vector<String> synonyms = null;

	/**
	 * The read counts are set after the strand so that a zero count leaves the strand at 0 (none);
	 * a positive count would go through addStrand.
	 */
	public AlignMeta() {
		setStrand(0);
		setForwardReadCount(0);
		setReverseReadCount(0);
		// A byte offset of -1 marks "not yet set"; callers should test for it before seeking.
		setByteOffset(-1);
		// Left clip starts at 1, not 0, so a new consensus clips one base from the left unless a
		// caller overrides it.
		setLeftClip(1);
	}

	public AlignMeta(String name) {
		this();
		this.name = name;
	}



	public final void finalize() {
		refRange = null;
		refCoords = null;
		queryCoords = null;
		sample = null;
		amplicon = null;
		synonyms = null;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Queries are re-expressed in reference coordinates: after this call the query range equals
	 * the reference range, e.g. ref 120..480 makes query 120..480.
	 */
	public final void adjustForReference() {
		setQueryCoords( getRefCoordsBegin(), getRefCoordsEnd() );
	}

	public final void setQueryCoords(int begin, int end) {
		queryCoords[0] = begin;
		queryCoords[1] = end;
	}

	public final int getQueryCoordsBegin() {
		return queryCoords[0];
	}

	public final int getQueryCoordsEnd() {
		return queryCoords[1];
	}

	/**
	 * Returns the backing array, so writes through it change this object's coordinates.
	 */
	public final int[] getQueryCoords() {
		return queryCoords;
	}

	public final void setRefRange(int begin, int end) {
		refRange[0] = begin;
		refRange[1] = end;
	}

	public final int getRefRangeBegin() {
		return refRange[0];
	}

	public final int getRefRangeEnd() {
		return refRange[1];
	}

	public final int[] getRefRange() {
		return refRange;
	}

	public final long getConsId() {
		return consId;
	}

	public final void setConsId(long consensusId) {
		this.consId = consensusId;
	}

	public final String getConsLabel() {
		return consLabel;
	}

	public final void setConsLabel(String consLabel) {
		this.consLabel = consLabel;
	}

	public final float getPercentIdentity() {
		return percentIdentity;
	}

	public final void setPercentIdentity(float percent) {
		percentIdentity = percent;
	}

	public final float getQueryAccHsp() {
		return queryAccHsp;
	}

	public final void setQueryAccHsp(float percent) {
		this.queryAccHsp = percent;
	}

	public final float getTargetAccHsp() {
		return targetAccHsp;
	}

	public final void setTargetAccHsp(float percent) {
		this.targetAccHsp = percent;
	}

	public final float getQueryAcc() {
		return queryAcc;
	}

	public final void setQueryAcc(float queryAcc) {
		this.queryAcc = queryAcc;
	}

	/**
	 * The list is created on first use, so getSynonyms() returns null until a synonym is added or
	 * a list is set.
	 */
	public final void addSynonym(String name) {
		if (synonyms == null) {
			synonyms = new Vector<String>();
		}
		synonyms.add(name);
	}

	public final Vector<String> getSynonyms() {
		return synonyms;
	}

	public final void setSynonyms(Vector<String> synonyms) {
		this.synonyms = synonyms;
	}

	public final int getForwardReadCount() {
		return forwardReadCount;
	}

	/**
	 * A positive count marks the forward strand, which may turn an existing reverse strand into
	 * both (2). A zero count never clears a strand already set.
	 */
	public final void setForwardReadCount(int forwardReadCount) {
		this.forwardReadCount = forwardReadCount;
		if(forwardReadCount>0){
			addStrand(1);
		}
	}

	public final int getReverseReadCount() {
		return reverseReadCount;
	}

	/**
	 * A positive count marks the reverse strand, turning an existing forward strand into both (2).
	 * A zero count never clears a strand already set.
	 */
	public final void setReverseReadCount(int reverseReadCount) {
		this.reverseReadCount = reverseReadCount;
		if(reverseReadCount>0){
			addStrand(-1);
		}
	}

	/**
	 * Merges one strand into the current value: 0 takes the new strand, and a differing nonzero
	 * strand gives 2 (both). Passing 0 leaves the strand unchanged.
	 */
	private void addStrand(int strandVal){
		int currStrand = getStrand();
		if(currStrand == 0){
			setStrand(strandVal);
		}else{
			if(currStrand!= strandVal &&
					strandVal!= 0){
				setStrand(2);
			}
		}
	}

	public final int getStrand() {
		return strand;
	}

	/**
	 * Keeps counts and strand consistent: a forward or both strand with no reads gets a count of
	 * 1, and likewise for reverse. The recursion ends because the counts are nonzero once set.
	 */
	public final void setStrand(int strand) {
		this.strand = strand;
		if(strand>0) {
			if (getForwardReadCount() == 0) {
				setForwardReadCount(1);
			}
			if(strand ==2 && getReverseReadCount() == 0){
				setReverseReadCount(1);
			}
		}else if(strand<0){
			if(getReverseReadCount()==0){
				setReverseReadCount(1);
			}
		}
	}

	public final int[] getRefCoords() {
		return refCoords;
	}

	public final void setRefCoords(int begin, int end) {
		refCoords[0] = begin;
		refCoords[1] = end;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show up here; a null array
	 * makes the coordinate getters throw.
	 */
	public final void setRefCoords(int refCoords[]) {
		this.refCoords = refCoords;
	}

	public final int getRefCoordsBegin() {
		return refCoords[0];
	}

	public final int getRefCoordsEnd() {
		return refCoords[1];
	}

	public final float getQueryLen() {
		return queryLen;
	}

	public final void setQueryLen(float queryLen) {
		this.queryLen = queryLen;
	}

	public final int getLeftClip() {
		return leftClip;
	}

	public final void setLeftClip(int leftClip) {
		this.leftClip = leftClip;
	}

	public final long getByteOffset() {
		return byteOffset;
	}

	public final void setByteOffset(long byteOffset) {
		this.byteOffset = byteOffset;
	}

	public final void setSample(Sample sample) {
		this.sample = sample;
	}

	public final Sample getSample() {
		return sample;
	}

	public final void setAmplicon(Amplicon amplicon) {
		this.amplicon = amplicon;
	}

	public final Amplicon getAmplicon() {
		return amplicon;
	}

	public final void setReadData(ReadData readData) {
		this.readData = readData;
	}

	public final ReadData getReadData() {
		return readData;
	}
}
