package com.melsato.amplicons.cli.reportalign;

import com.melsato.Pair;
import com.melsato.StringUtilities;
import com.melsato.amplicons.cli.NucleotideCharSequence;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReadData;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AlignMeta;

import java.awt.geom.Line2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A lightweight version of an AlignLine, holding only the fields needed to report a gap-collapsed alignment line.
 */
public class AlignLineLite {
    
    private final Log log = LogFactory.getLog(this.getClass());
    
    private final boolean isReferenceLine;  //INVARIANT 
    private final Amplicon amplicon;
    private final String consensusLabel;
    private final int forwardReadCount; 
    private final int reverseReadCount;
    private final int strand;                    //INVARIANT
    private String readName;
    
    private final int queryCoordStart; // 1-based, inclusive
    private final int queryCoordEnd;   // 1-based, inclusive
    private int collapsedRefRangeStart; 
    private int collapsedRefRangeEnd;
    private final int gapsRejectedLeft; 
    private final int numGapsRejectedInsideCollapsedRefSeq;
    private final int marginLeftSize;
    private NucleotideCharSequence alignReadCollapsed;
    private final int marginRightSize;
    private final ReadData readData;
    
    private static final NucleotideCharSequence emptyNucleotideSequence = new NucleotideCharSequence("");
    
    private static final boolean assertionsOff = !AlignLineLite.class.desiredAssertionStatus();
    
    /**
     * <p>Builds a line from a cached calculation result.  When assertions are enabled, the inbound line is checked against
     * the cached match and the cached result field by field.</p>
     * 
     * @param newInbound the inbound query gap collapsed alignment that we want a cached match for.
     * @param cachedMatch the cached aligned query gap collapsed alignment that matched the inbound one.
     * @param cachedCalcResult the cached aligned query gap collapsed result of the calculation.
     */
    public AlignLineLite(AlignLineLite newInbound, AlignLineLite cachedMatch, AlignLineLite cachedCalcResult) {
        //CACHE INVARIANTS
        if (!assertionsOff) if (newInbound.isReferenceLine() != cachedMatch.isReferenceLine()) throw new AssertionError();
        if (!assertionsOff) if (newInbound.getAmplicon() != cachedMatch.getAmplicon()) throw new AssertionError();
        if (!assertionsOff) if (newInbound.getStrand() != cachedMatch.getStrand()) throw new AssertionError();
        if (!assertionsOff) if (newInbound.getQueryCoordBegin() != cachedMatch.getQueryCoordBegin()) throw new AssertionError();
        if (!assertionsOff) if (newInbound.getQueryCoordEnd() != cachedMatch.getQueryCoordEnd()) throw new AssertionError();
        if (!assertionsOff) if (newInbound.collapsedRefRangeStart != cachedMatch.collapsedRefRangeStart) throw new AssertionError();
        if (!assertionsOff) if (newInbound.collapsedRefRangeEnd != cachedMatch.collapsedRefRangeEnd) throw new AssertionError();
        if (!assertionsOff) if (newInbound.getGapsRejectedLeft() != cachedMatch.getGapsRejectedLeft()) throw new AssertionError();
        if (!assertionsOff) if (newInbound.getNumGapsRejectedInsideCollapsedRefSeq() != cachedMatch.getNumGapsRejectedInsideCollapsedRefSeq()) throw new AssertionError();
        if (!assertionsOff) if (newInbound.marginLeftSize != cachedMatch.marginLeftSize) throw new AssertionError();
        if (!assertionsOff) if (!newInbound.getAlignReadCollapsed().equals(cachedMatch.getAlignReadCollapsed())) throw new AssertionError();
        if (!assertionsOff) if (newInbound.marginRightSize != cachedMatch.marginRightSize) throw new AssertionError();
        //INBOUND-AGGREGATED-OUTBOUND INVARIANTS
        if (!assertionsOff) if (newInbound.isReferenceLine() != cachedCalcResult.isReferenceLine()) throw new AssertionError();
        if (!assertionsOff) if (newInbound.getAmplicon() != cachedCalcResult.getAmplicon()) throw new AssertionError();
        // Everything that describes the computed alignment comes from the cached result. The read
        // name and read data come from the inbound line, since they identify this read.
        this.isReferenceLine                        = cachedCalcResult.isReferenceLine;
        this.amplicon                               = cachedCalcResult.amplicon;
        // If the labels are equal, the cached instance is reused; otherwise the inbound label
        // wins.
        this.consensusLabel                         = newInbound.consensusLabel.equals(cachedCalcResult.consensusLabel) ? cachedCalcResult.consensusLabel : newInbound.consensusLabel;
        this.forwardReadCount                       = cachedCalcResult.forwardReadCount;
        this.reverseReadCount                       = cachedCalcResult.reverseReadCount;
        this.strand                                 = cachedCalcResult.strand;
        this.readName                               = newInbound.readName;
        this.queryCoordStart                        = cachedCalcResult.queryCoordStart;
        this.queryCoordEnd                          = cachedCalcResult.queryCoordEnd;
        this.collapsedRefRangeStart                 = cachedCalcResult.collapsedRefRangeStart;
        this.collapsedRefRangeEnd                   = cachedCalcResult.collapsedRefRangeEnd;
        this.gapsRejectedLeft                       = cachedCalcResult.gapsRejectedLeft;
        this.numGapsRejectedInsideCollapsedRefSeq   = cachedCalcResult.numGapsRejectedInsideCollapsedRefSeq;
        this.marginLeftSize                         = cachedCalcResult.marginLeftSize;
        this.alignReadCollapsed                     = cachedCalcResult.alignReadCollapsed;
        this.marginRightSize                        = cachedCalcResult.marginRightSize;
        this.readData                               = newInbound.readData;
        testInvariants();
    }
    
    /**
     * <p>Returns {@code true} if this line is the empty line made by {@link #getEmptyLine()}: an empty aligned read and -1 in the
     * range, count, gap and strand fields.  The parameter is not used.</p>
     */
    private boolean isThrowaway(AlignLineLite alignment) {
        // An empty line has -1 in every one of these fields and an empty aligned read. Any line
        // built this way counts as empty and skips the invariant tests.
        return this.alignReadCollapsed.equals(emptyNucleotideSequence) && 
                -1 == this.collapsedRefRangeEnd &&
                -1 == this.collapsedRefRangeStart &&
                -1 == this.forwardReadCount && 
                -1 == this.reverseReadCount &&
                -1 == this.numGapsRejectedInsideCollapsedRefSeq &&
                -1 == this.gapsRejectedLeft && 
                -1 == this.strand ;
    }
    
    /**
     * <p>Tests the class invariants: the number of aligned read bases (excluding gaps) must equal the query coord span + 1,
     * the query coords must be ordered according to the strand and be positive.</p>
     * <p>Also reports a "raised eyebrow" when the read align string starts or ends with a gap character.</p>
     * <p>The tests only run when debug logging is enabled; empty lines are skipped.</p>
     */
    private void testInvariants() {
        // The invariant tests are skipped unless debug logging is on. Even then they only throw
        // when assertions are enabled.
        if (!log.isDebugEnabled())
            return;
        boolean  passedInvariant = true;
        boolean   raisedEyebrow  = false;
        String msg = "";
        // Empty lines have -1 coords and no bases, which would fail every test.
        if (!isThrowaway(this)) { 
            // A read that begins or ends with a gap is only logged. It does not fail the
            // invariant.
            if ('-' == alignReadCollapsed.charAt(0) || '-' == alignReadCollapsed.charAt(alignReadCollapsed.length()-1)) {
                raisedEyebrow = true;
                msg += "The read alignment starts and/or ends with a gap position which means querryCoords are erroneous.  The read should be further clipped to nearest base(s). ";
            }
            int numBases = getAlignedReadBases();
            if (-1 == strand) {
                // On the reverse strand the query coords descend. Example: start 50, end 41 must
                // match 10 gapless bases.
                if (numBases != queryCoordStart - queryCoordEnd + 1)
                    passedInvariant = false;
                if (queryCoordEnd > queryCoordStart)
                    passedInvariant = false;
            }else{
                if (numBases != queryCoordEnd - queryCoordStart + 1)
                    passedInvariant = false;
                if (queryCoordStart > queryCoordEnd)
                    passedInvariant = false;
            }
            if (!passedInvariant)
                msg += "AlignedReadBases (" + numBases + ") should be equal to difference between querryCoords + 1.\n";
            // Both query coords must be 1 or more. Zero or negative coords fail here.
            if (queryCoordStart < 1 || queryCoordEnd < 1) {
                passedInvariant = false;
                msg += "Illegal for query coords of non-refSeq alignment to be negative: queryCoordStart(" + queryCoordStart + "), queryCoordEnd(" + queryCoordEnd + ").\n";
            }
        }
        // A failure is always logged, but it is raised as an AssertionError only when assertions
        // are enabled. A raised eyebrow alone never throws.
        if ( !passedInvariant || raisedEyebrow ) { 
            msg = "AlignLineLite: " + ((raisedEyebrow)?("raised eyebrow"):("failed invariant")) + " in ctor:\n" + msg;
            log.debug( msg );
            String recID;
            if (null == getReadData())
                recID = "null";
            else
                recID = getReadData().getRecordId();
            msg = "\tname, strand, amplicon, consLabel, recID, queryBegin, queryEnd, alignedReadBases: " + getReadName() + "," +
                getStrand()                       + "," + 
                getAmpliconName()                 + "," + 
                getConsLabel()                    + "," + 
                recID                             + "," +
                getQueryCoordBegin()              + "," +   
                getQueryCoordEnd()                + "," +
                getAlignedReadBases();
            log.debug( msg );
            if ( !passedInvariant && !assertionsOff )
                throw new AssertionError( "AlignLineLite: failed invariant in ctor:\n" + msg );
        }
    }
    
    /**
     * Replaces the gap-collapsed aligned read sequence.
     */
    public final void replaceAlignReadCollapsedWith(NucleotideCharSequence newNucleotideSequence) {
        this.alignReadCollapsed = newNucleotideSequence;
    }
    
    /**
     * <p>Builds a line taking amplicon, consensus label, read counts, strand and read data from the meta of {@code alignLineRef}.</p>
     * 
     * @param isReferenceLine {@code true} for the reference line
     * @param alignLineRef the align line whose meta supplies the remaining fields; must not be null
     * @param name the read name
     * @param querryCoordStart the start of the read's query coordinates
     * @param querryCoordEnd the end of the read's query coordinates
     * @param collapsedRefRangeBegin
     * @param collapsedRefRangeEnd
     * @param gapsRejectedLeft
     * @param gapsRejectedInside
     * @param marginLeftSize
     * @param alignReadCollapsed
     * @param marginRightSize 
     */
    public AlignLineLite( boolean isReferenceLine, AlignLine alignLineRef, 
                          String  name,            int querryCoordStart,        int querryCoordEnd,
                          int     collapsedRefRangeBegin, 
                          int     collapsedRefRangeEnd, 
                          int     gapsRejectedLeft,
                          int     gapsRejectedInside, 
                          int     marginLeftSize,
                          NucleotideCharSequence alignReadCollapsed,
                          int     marginRightSize ) {
        this.isReferenceLine                        = isReferenceLine;
        this.readName                               = name;
        // alignLineRef must be non-null, because its meta supplies most of the fields.
        if (!assertionsOff) if (null == alignLineRef) throw new AssertionError();
        AlignMeta alignMeta = alignLineRef.getMeta();
        this.amplicon       = alignMeta.getAmplicon();
        this.consensusLabel = alignMeta.getConsLabel();
        this.forwardReadCount = alignMeta.getForwardReadCount();
        this.reverseReadCount = alignMeta.getReverseReadCount();
        this.strand             = alignMeta.getStrand();
        this.readData           = alignMeta.getReadData();
        this.queryCoordStart = querryCoordStart;
        this.queryCoordEnd   = querryCoordEnd;
        this.collapsedRefRangeStart = collapsedRefRangeBegin;
        this.collapsedRefRangeEnd   = collapsedRefRangeEnd;
        this.gapsRejectedLeft                       = gapsRejectedLeft;
        this.numGapsRejectedInsideCollapsedRefSeq   = gapsRejectedInside;
        this.marginLeftSize = marginLeftSize;
        this.alignReadCollapsed = alignReadCollapsed;
        this.marginRightSize = marginRightSize;
        testInvariants();
    }

    /**
     * <p>Builds a line from {@code alignLineRef}, then replaces the aligned read and the collapsed reference range with the given values.</p>
     */
    public AlignLineLite(AlignLine alignLineRef, boolean isReferenceLine, String refSeqCollapsedStr, int refRangeBegin,int refRangeEnd )
    {
        this(     alignLineRef,        isReferenceLine);
        this.alignReadCollapsed =      new NucleotideCharSequence(refSeqCollapsedStr);                                
        this.collapsedRefRangeStart   = refRangeBegin;
        this.collapsedRefRangeEnd     = refRangeEnd;
        // Invariants are tested again because the aligned read and range were replaced after the
        // delegated constructor ran its own tests.
        testInvariants();
    }

    /**
     * <p>Builds a line from the meta, align string and pads of {@code alignLineRef}; the rejected gap counts are set to -1.</p>
     */
    public AlignLineLite(AlignLine alignLineRef, boolean isReferenceLine) 
    {
        this(   isReferenceLine, 
                alignLineRef.getMeta().getName(),  
                alignLineRef.getMeta().getAmplicon(), 
                alignLineRef.getMeta().getReadData(),
                alignLineRef.getMeta().getConsLabel(),
                alignLineRef.getMeta().getForwardReadCount(),
                alignLineRef.getMeta().getReverseReadCount(),
                alignLineRef.getMeta().getStrand(),
                alignLineRef.getMeta().getQueryCoordsBegin(),
                alignLineRef.getMeta().getQueryCoordsEnd(),
                alignLineRef.getMeta().getRefRangeBegin(),
                alignLineRef.getMeta().getRefRangeEnd(),
                -1,
                -1,
                alignLineRef.getPrePad(),
                new NucleotideCharSequence( alignLineRef.getAlignString() ),
                alignLineRef.getPostPad() );
        testInvariants();
    }

    /**
     * <p>Builds a line from all of its field values.</p>
     * 
     * @param isReferenceLine set true only if this aligned line is the reference
     * @param name
     * @param amplicon
     * @param readData
     * @param consensusLabel
     * @param forwardReadCount
     * @param reverseReadCount
     * @param strand
     * @param querryCoordStart
     * @param querryCoordEnd
     * @param collapsedRefRangeBegin
     * @param collapsedRefRangeEnd
     * @param gapsRejectedLeft
     * @param gapsRejectedInside
     * @param marginLeftSize
     * @param alignReadCollapsed
     * @param marginRightSize 
     */
    public AlignLineLite( boolean isReferenceLine,       String  name,                      Amplicon amplicon, ReadData readData,        
                          String  consensusLabel,
                          int     forwardReadCount,      int     reverseReadCount,          int     strand,
                          int     querryCoordStart,
                          int     querryCoordEnd,
                          int     collapsedRefRangeBegin, 
                          int     collapsedRefRangeEnd,
                          int     gapsRejectedLeft,
                          int     gapsRejectedInside, 
                          int     marginLeftSize,
                          NucleotideCharSequence     alignReadCollapsed,
                          int     marginRightSize ){
        this.isReferenceLine                        = isReferenceLine;
        this.readName                               = name;
        this.amplicon                               = amplicon;
        this.consensusLabel                         = consensusLabel;
        this.forwardReadCount                       = forwardReadCount;
        this.reverseReadCount                       = reverseReadCount;
        this.strand                                 = strand;
        this.readData                               = readData;
        // When both query coords are passed as zero, they are synthesized from the strand and the number of gapless bases.
        if (0 == querryCoordStart && 0 == querryCoordEnd) {
            int gaplessSeqLen = alignReadCollapsed.getNumGaplessBases();
            Pair<Integer, Integer> p;
            p = GapCollapsedAlignLineIterator.synthesizeQueryCoords( strand, gaplessSeqLen );
            querryCoordStart = p.getFirst();
            querryCoordEnd = p.getSecond();
        }
        this.queryCoordStart                        = querryCoordStart; 
        this.queryCoordEnd                          = querryCoordEnd;
        this.collapsedRefRangeStart                 = collapsedRefRangeBegin;
        this.collapsedRefRangeEnd                   = collapsedRefRangeEnd;
        this.gapsRejectedLeft                       = gapsRejectedLeft;
        this.numGapsRejectedInsideCollapsedRefSeq   = gapsRejectedInside;
        this.marginLeftSize                         = marginLeftSize;
        this.alignReadCollapsed                     = alignReadCollapsed;
        this.marginRightSize                        = marginRightSize;
        testInvariants();
    }

    /**
     * <p>Copy constructor; does not run the invariant tests.</p>
     * @param line 
     */
    private AlignLineLite(AlignLineLite line) {
        // The aligned read and other references are shared with the source line, not copied. Later
        // replacing the read on one line does not affect the other.
        alignReadCollapsed      = line.alignReadCollapsed;
        amplicon                = line.amplicon;
        collapsedRefRangeEnd    = line.collapsedRefRangeEnd;
        collapsedRefRangeStart  = line.collapsedRefRangeStart;
        consensusLabel          = line.consensusLabel;
        forwardReadCount        = line.forwardReadCount;
        gapsRejectedLeft        = line.gapsRejectedLeft;
        isReferenceLine         = line.isReferenceLine;
        marginLeftSize          = line.marginLeftSize;
        marginRightSize         = line.marginRightSize;
        numGapsRejectedInsideCollapsedRefSeq = line.numGapsRejectedInsideCollapsedRefSeq;
        queryCoordEnd           = line.queryCoordEnd;
        queryCoordStart         = line.queryCoordStart;
        readData                = line.readData;
        readName                = line.readName;
        reverseReadCount        = line.reverseReadCount;
        strand                  = line.strand;
    }
    
    /**
     * <p>Copies {@code line} with a new collapsed reference range.</p>
     * @param line 
     */
    public AlignLineLite(AlignLineLite line, int collapsedRefRangeStart, int collapsedRefRangeEnd) {
        // The range is replaced without rerunning the invariant tests.
        this(line);
        this.collapsedRefRangeEnd   = collapsedRefRangeEnd;
        this.collapsedRefRangeStart = collapsedRefRangeStart;
        // other fields were already set by the copy constructor
    }

    public final ReadData getReadData() {
        return readData;
    }

    /**
     * A {@link AlignLineLite} that carries no alignment data, used when clipping leaves nothing of the read.
     * 
     * @return 
     */
    private AlignLineLite getEmptyLine() {
        // Every -1 here is what isThrowaway checks for. Changing any of these values would make
        // empty lines fail the invariant tests. The consensus label is null.
        return new AlignLineLite(this.isReferenceLine, this.readName, this.amplicon, this.readData,
                null,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                0,
                emptyNucleotideSequence,
                0);
    }
    
    /**
     * <p>Clips this line to the 0-based collapsed reference columns {@code extremaLeftOffset..extremaRightOffset}, also removing
     * gaps left at either end of the clipped read, and recalculates query coords, rejected gaps and margins.</p>
     * 
     * @return the clipped line, or an empty line if nothing of the read remains after clipping.
     */
    public final AlignLineLite clipTo(GapCollapsedAlignLineIterator.GapInformation gapInfo, int extremaLeftOffset,  int extremaRightOffset) { 
        // Collapsed reference range fields are 1-based; clipping works in 0-based columns, so 1 is
        // subtracted here and added back when the result is built.
        int left    = collapsedRefRangeStart-1;
        int right   = collapsedRefRangeEnd-1;  
        // Treats both ranges as segments on the x axis; if they do not touch at all, nothing of
        // the read survives and an empty line is returned.
        if ( !Line2D.linesIntersect(extremaLeftOffset, 0.0, extremaRightOffset, 0.0, left, 0.0, right, 0.0 ) )
            return getEmptyLine();
        left    = Math.max( left , extremaLeftOffset );
        right   = Math.min( right, extremaRightOffset );
        // A..B is the part of the read cut off on the left and C..D the part cut off on the right,
        // all in 0-based collapsed columns. When nothing is cut, B = A-1 or C = D+1 and the
        // trimmed count is zero.
        int A = collapsedRefRangeStart-1;
        int B = left-1;
        int C = right+1;
        int D = collapsedRefRangeEnd-1;
        // Example: range 11..20 (A=10, D=19) clipped to columns 12..15 gives B=11, C=16, so 2
        // columns are trimmed on the left and 4 on the right.
        int numLeftTrimmed  = B - A + 1;
        int numRightTrimmed = D - C + 1;
        // Shifts left and right to offsets within the aligned read, whose first character sits at
        // column A.
        left  -= A;
        right -= A;
        NucleotideCharSequence alignReadCollapsedCopy = getAlignReadCollapsed();
        NucleotideCharSequence clippedAlignRead = alignReadCollapsedCopy.subSequence(
                left,
                right +1 ); 
        int firstBaseOffsetFromLeft = clippedAlignRead.findFirstNonGapFromLeft();
        // A clipped window that holds only gaps has no read base left, so it yields an empty line.
        if (firstBaseOffsetFromLeft < 0) {
            return this.getEmptyLine();
        }
            
        int  firstBaseOffsetFromRight =  clippedAlignRead.findFirstNonGapFromRight();
        // trim gaps from both ends of the clipped read
        if (0 != firstBaseOffsetFromLeft || 0 != firstBaseOffsetFromRight) {
            B += firstBaseOffsetFromLeft;
            left += firstBaseOffsetFromLeft;
            right -= firstBaseOffsetFromRight;
            C -= firstBaseOffsetFromRight;
            clippedAlignRead = alignReadCollapsedCopy.subSequence(
                left,
                right +1 ); 
            numLeftTrimmed += firstBaseOffsetFromLeft;
            numRightTrimmed += firstBaseOffsetFromRight;
        }
        // Everything of the read outside the final window. Its gaps are subtracted from the
        // trimmed column counts so only real bases change the query coords.
        NucleotideCharSequence leftTrim = alignReadCollapsedCopy.subSequence(0, left);
        NucleotideCharSequence rightTrim = alignReadCollapsedCopy.subSequence(right+1, alignReadCollapsedCopy.length());
        // Back to collapsed-frame columns for the gap lookups and the new range.
        left += A;
        right += A;
        assert (clippedAlignRead.length() == right - left + 1) : "length failed.";
        int numLeftGapsInTrim = leftTrim.getNumGaps();
        int numRightGapsInTrim = rightTrim.getNumGaps();
        int numLeftTrimmedGapless = numLeftTrimmed-numLeftGapsInTrim;
        int numRightTrimmedGapless = numRightTrimmed-numRightGapsInTrim;
        int revisedQuerryCoordStart=0, revisedQuerryCoordEnd=0;
        switch (getStrand())
        {   case -1:
            {
                assert (queryCoordStart >= queryCoordEnd) : "queryCords failed.";
                // On the reverse strand the query coords run downward, start >= end, so
                // left-trimmed bases lower the start and right-trimmed bases raise the end.
                revisedQuerryCoordStart = queryCoordStart - numLeftTrimmedGapless;
                revisedQuerryCoordEnd = queryCoordEnd + numRightTrimmedGapless;
                break;
            }
        default:
            {
                if (queryCoordStart > queryCoordEnd)
                    assert (queryCoordStart <= queryCoordEnd) : "failed: queryCoordStart <= queryCoordEnd; start, end: " + queryCoordStart + ", " + queryCoordEnd;
                // Forward strand: left-trimmed bases raise the start and right-trimmed bases lower
                // the end. Example: start 1, end 50, 3 bases cut on the left and 2 on the right
                // gives 4..48.
                revisedQuerryCoordStart = queryCoordStart + numLeftTrimmedGapless;
                revisedQuerryCoordEnd = queryCoordEnd - numRightTrimmedGapless;
            }
        }
        // Gaps rejected left of the line are counted over columns 0..B, which includes any gap
        // columns just trimmed from the left end.
        int revisedGapsRejectedLeft =  gapInfo.numRejectedBetweenInclusiveInCollapsedFrame(0,    B);
        int revisedGapsRejectedInside = gapInfo.numRejectedBetweenInclusiveInCollapsedFrame(left,     right);
        // Margins are the distances from the clipped read to the extrema on each side; zero when
        // the read reaches the extremum.
        int  revisedMarginLeftSize = left - extremaLeftOffset;
        int revisedMarginRightSize = extremaRightOffset - right;
        // The new line runs the invariant tests. They check that the gapless base count equals the
        // span of the revised query coords.
        AlignLineLite result = new AlignLineLite(isReferenceLine, readName, amplicon, readData,
                consensusLabel,
                forwardReadCount,
                reverseReadCount,
                strand,
                revisedQuerryCoordStart,
                revisedQuerryCoordEnd,
                left+1,
                right+1,
                revisedGapsRejectedLeft,
                revisedGapsRejectedInside,
                revisedMarginLeftSize,
                clippedAlignRead,
                revisedMarginRightSize);
        return result; 
    }
    
    public final boolean isReferenceLine() {
        return this.isReferenceLine;
    }

    public final void setName(String nameStr) {
        this.readName = nameStr;
    }
    public final String getReadName() {
        return this.readName;
    }

    public final Amplicon getAmplicon() {
        return amplicon;
    }

    /**
     * 
     * @return the amplicon's name, or "&lt;undefined&gt;" if there is no amplicon.
     */
    public final String getAmpliconName() {
        return (null == this.amplicon)?"<undefined>":this.amplicon.getName();
    }

    public final String getConsLabel() {
        return this.consensusLabel;
    }

    public final int getForwardReadCount() {
        return this.forwardReadCount;
    }

    public final int getReverseReadCount() {
        return this.reverseReadCount;
    }

    public final int getStrand() {
        return strand; 
    }

    /**
     * <p>Returns the gapless number of bases of the aligned read sequence (which may be the entire read but is often clipped).</p>
     * @return the number of gapless bases in {@link #alignReadCollapsed}.
     */
    public final int getAlignedReadBases() {
        return getAlignReadCollapsed().getNumGaplessBases();
    }

    /**
     * @return {@link #alignReadCollapsed}
     */
    public final NucleotideCharSequence getAlignReadCollapsed() {
        return this.alignReadCollapsed;
    }

    /**
     * <p>Returns {@link #alignReadCollapsed} with '-' padding for the left and right margins.</p>
     * 
     * @return the gap-collapsed aligned read with its margins.
     */
    public final NucleotideCharSequence getAlignReadCollapsedWithMargins() {
        NucleotideCharSequence alignReadCollapsedAndMarginated;
        // With no margins, the stored sequence is returned as is.
        if ( 0 == this.marginLeftSize && 0 == this.marginRightSize ) {
            alignReadCollapsedAndMarginated = getAlignReadCollapsed();
        } else {
            String alignment = getAlignReadCollapsed().toString();
            StringBuilder b = new StringBuilder( this.marginLeftSize + this.marginRightSize + alignment.length() );
            if (this.marginLeftSize > 0)
                b.append( StringUtilities.makePadding( this.marginLeftSize, '-' ) );
            b.append( alignment );
            if ( this.marginRightSize > 0  )
                b.append( StringUtilities.makePadding( this.marginRightSize, '-' ) );
            alignReadCollapsedAndMarginated = new NucleotideCharSequence(b.toString());
        }
        return alignReadCollapsedAndMarginated;
    }

    /**
     * @return the 1-based start of the gap-collapsed reference range.
     */
    public final int getGapCollapsedRefRangeBegin() { return this.collapsedRefRangeStart; }

    /**
     * @return the 1-based end of the gap-collapsed reference range.
     */
    public final int getGapCollapsedRefRangeEnd() { return this.collapsedRefRangeEnd; }

    /**
     * <p>Returns the start coordinate in the original reference for this line.</p>
     * 
     * @return the gap-collapsed range begin minus the gaps rejected to the left.
     */
    public final int getRefCoordBegin() {
        // Maps the collapsed begin back to the reference by removing the rejected gap columns to
        // its left.
        return getGapCollapsedRefRangeBegin()-getGapsRejectedLeft();
    }

    /**
     * <p>Returns the end coordinate in the original reference for this line.</p>
     * 
     * @return the gap-collapsed range end minus the gaps rejected to the left and inside the range.
     */
    public final int getRefCoordEnd() {
        // Example: collapsed range end 30, 4 gaps rejected left and 2 inside gives reference end
        // 24.
        return getGapCollapsedRefRangeEnd()-getGapsRejectedLeft() - getNumGapsRejectedInsideCollapsedRefSeq();
    }

    public final int getQueryCoordBegin() { return queryCoordStart; }

    public final int getQueryCoordEnd() { return queryCoordEnd; }

    /**
     * <p>Extends this line to the margin extrema, clipped to the reference.  The reference line gets the reference sequence filled
     * into its margins; other lines keep their sequence and record the margin sizes.</p>
     * @param gapInfo
     * @param marginExtremaLeft
     * @param marginExtremaRight
     * @param callerIsGUI
     * @return 
     */
    public final AlignLineLite addMargins(GapCollapsedAlignLineIterator.GapInformation gapInfo, int marginExtremaLeft, int marginExtremaRight, boolean callerIsGUI) {
        // For the GUI, the reference range is translated by the difference between the reference line's range begin and its query coord begin.
        int translationFromRefRangeToQueryCoord = 0;
        if (callerIsGUI) {
            // Only for the GUI caller, the reference range is shifted so that it lines up with the
            // reference line's query coords. Otherwise the shift is zero.
            translationFromRefRangeToQueryCoord = (gapInfo.getRefSeqCollapsed().getGapCollapsedRefRangeBegin() - gapInfo.getRefSeqCollapsed().getQueryCoordBegin());
        }
        // 0-based begin of the reference sequence
        int refRangeBegin = gapInfo.getRefSeqCollapsed().getGapCollapsedRefRangeBegin() - translationFromRefRangeToQueryCoord - 1;
        CharSequence refSeqCollapsedStr = gapInfo.getRefSeqCollapsed().getAlignReadCollapsed();
        // The margin extrema are clamped to the reference sequence, so the margins never reach
        // past column 0 or the reference's last column.
        int marginExtremaLeftClipped = Math.max(0, marginExtremaLeft);
        int marginExtremaRightClipped = Math.min((refRangeBegin + refSeqCollapsedStr.length() - 1), marginExtremaRight);
        int left = this.getGapCollapsedRefRangeBegin()-1;
        int right = this.getGapCollapsedRefRangeEnd()-1;
        int a = marginExtremaLeftClipped;
        int b = left-1;
        int c = right+1;
        int d = marginExtremaRightClipped;
        // Margin sizes are the column counts between the extrema and the line's own range. They
        // are zero or negative when the line already reaches an extremum.
        int marginLSize = b - a + 1;
        int marginRSize = d - c + 1;
        int revisedQueryCoordBegin  ,
            revisedQueryCoordEnd, 
            revisedCollapsedRefRangeBegin, 
            revisedCollapsedRefRangeEnd;
        int revisedGapsRejectedLeft  ;
        NucleotideCharSequence revisedAlignReadCollapsed;
        // The reference line absorbs its margins as reference sequence, so its range and query
        // coords grow and its margins become zero. Other lines keep their data and only record
        // margin sizes.
        if (this.isReferenceLine()) {
            int numGapsInLeftMargin = 0;
            int numGapsInRightMargin = 0;
            // Gap counts are only looked up for a nonempty margin. An empty margin gives a
            // reversed interval that is skipped.
            if (a <= b)
                numGapsInLeftMargin = gapInfo.numRejectedBetweenInclusiveInCollapsedFrame(a, b);
            if (c <= d)
                numGapsInRightMargin = gapInfo.numRejectedBetweenInclusiveInCollapsedFrame(c, d);
            // Converts the margin bounds to offsets into the reference string, which starts at
            // refRangeBegin.
            a -= refRangeBegin;
            b -= refRangeBegin;
            c -= refRangeBegin;
            d -= refRangeBegin;
            CharSequence leftMargin  = null;
            CharSequence rightMargin = null;
            leftMargin  = refSeqCollapsedStr.subSequence(a, b+1);
            rightMargin = refSeqCollapsedStr.subSequence(c, d+1);
            revisedAlignReadCollapsed = new NucleotideCharSequence(leftMargin.toString() + this.getAlignReadCollapsed().toString() + rightMargin.toString());
            revisedCollapsedRefRangeBegin = this.getGapCollapsedRefRangeBegin() - marginLSize;
            revisedCollapsedRefRangeEnd   = this.getGapCollapsedRefRangeEnd()   + marginRSize;
            // Query coords move only by the real bases added. Gap columns in the margins carry no
            // query position.
            revisedQueryCoordBegin = this.queryCoordStart - (marginLSize - numGapsInLeftMargin);
            revisedQueryCoordEnd   = this.queryCoordEnd   + (marginRSize - numGapsInRightMargin);
            // the margins are now part of the sequence
            marginLSize = 0;
            marginRSize = 0;
        } else {
            revisedAlignReadCollapsed     = this.getAlignReadCollapsed();
            revisedQueryCoordBegin        = this.queryCoordStart;
            revisedQueryCoordEnd          = this.queryCoordEnd;
            revisedCollapsedRefRangeBegin = this.collapsedRefRangeStart;
            revisedCollapsedRefRangeEnd   = this.collapsedRefRangeEnd;
        }
        left  = revisedCollapsedRefRangeBegin-1;
        right = revisedCollapsedRefRangeEnd-1;
        // Rejected gaps are recounted for the possibly widened range, so reference coords derived
        // from them stay right.
        revisedGapsRejectedLeft = gapInfo.numRejectedBetweenInclusiveInCollapsedFrame(0, left - 1);
        int revisedGapsRejectedInside = gapInfo.numRejectedBetweenInclusiveInCollapsedFrame(left, right);
        return new AlignLineLite(isReferenceLine,   readName,             amplicon,      readData,        
                consensusLabel,
                forwardReadCount,     reverseReadCount, strand,
                revisedQueryCoordBegin,    revisedQueryCoordEnd,
                revisedCollapsedRefRangeBegin,    revisedCollapsedRefRangeEnd,
                revisedGapsRejectedLeft,
                revisedGapsRejectedInside,
                marginLSize, 
                revisedAlignReadCollapsed,
                marginRSize );
    }

    public final int getGapsRejectedLeft() {
        return this.gapsRejectedLeft;
    }

    /**
     * @return the number of rejected reference gaps inside the collapsed reference range of this line.
     */
    public final int getNumGapsRejectedInsideCollapsedRefSeq() {
        return this.numGapsRejectedInsideCollapsedRefSeq;
    }

    public final int getMarginLeftSize() {
        return marginLeftSize;
    }

    public final int getMarginRightSize() {
        return marginRightSize;
    }

}
