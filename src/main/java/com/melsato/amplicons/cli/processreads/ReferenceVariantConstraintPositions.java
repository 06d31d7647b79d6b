package com.melsato.amplicons.cli.processreads;

import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.analysis.AlignLine;

import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps 1-based reference positions, and the inserts after them, into the columns of the gapped
 * reference alignment, then checks aligned reads against the base and insert constraints of a
 * variant.
 */
public class ReferenceVariantConstraintPositions {
    private static Log log = LogFactory.getLog(ReferenceVariantConstraintPositions.class);

    private static final int INVALID_POSITION = -1;
    /**
     * INVALID_RANGE is null, so the == tests against it are null checks.
     */
    private static final ReferenceVariantConstraintPositions.Range INVALID_RANGE = null;

    private AlignLine refseqAlignLine;
    private ReferenceSequence referenceSequence;
    private int[] refPositionToAlignOffset; // indexed by the original reference position, starting at 1.
    /**
     * Entry i holds the gap columns that follow reference base i; index 0 covers an insert before
     * the first base.
     */
    private Range[] insertPositionToAlignRange; // indexed by the original reference position, starting at 1.

    private class Range {
        int from = INVALID_POSITION;
        int to = INVALID_POSITION;

        public Range() {
        }

        public Range(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getFrom() {
            return from;
        }
        public void setFrom(int from) {
            this.from = from;
        }
        public int getTo() {
            return to;
        }
        public void setTo(int to) {
            this.to = to;
        }
    }

    public ReferenceVariantConstraintPositions(ReferenceSequence referenceSequence, AlignLine refseqAlignLine) {
        this.refseqAlignLine = refseqAlignLine;
        this.referenceSequence = referenceSequence;
        establishReferenceMappings();
    }

    /**
     	Maps reference positions (and the inserts following them) into alignment column space,
     	based on the gapped alignment of the reference sequence.

     	Invariant: refPositionToAlignOffset gives the column of a reference position in align-offset space.
     	The align offset is an index relative to the gapped alignment string
     	(first position is left aligned to string-offset 0).
     	Thus: text[refPositionToAlignOffset[index]] as a substring means using the character
     	**under the reference position of index** in the gapped alignment. So, 0 is a reserved index, and
     	real indexes start from 1.
    */
    private void establishReferenceMappings() {
        // this one can be "1" based: since the actual reference seq begins with a blank offset 0
        int mappingLength = getReferenceSequence().getSequence().length();
        int[] refToAlign = new int[mappingLength+1]; // a map from the reference sequence to the gapped alignment columns.
        Range[] insertToRange = new Range[mappingLength+1];

        AlignLine refseqAlign = getRefseqAlignLine();
        int firstRefPos = refseqAlign.getMeta().getRefCoordsBegin();
        //positions before the ref starts have no alignment column
        for(int i = 1; i<firstRefPos; i++) {
            refToAlign[i] = INVALID_POSITION;
        }
        if (refseqAlign.getPrePad() != 0) {
            log.error("Reference Sequence with non-zero prepad="+refseqAlign.getPrePad());
        }
        //no inserts before the ref starts
        for(int i = 0; i<=firstRefPos-1; i++) {
            insertToRange[i] = INVALID_RANGE;
        }
        String gappedAlignment = refseqAlign.getAlignString();
        // Starts one before the first base so the pre-increment below gives the first base its
        // position. For example, with firstRefPos 1 and "A--C", base 1 is at column 0, base 2 at
        // column 3, and insert 1 spans columns 1 to 2.
        int refPos = firstRefPos-1;
        int currAlignPos = refseqAlign.getPrePad()-1;
        boolean inGap = false;
        int fromGap = INVALID_POSITION;
        int toGap   = INVALID_POSITION;
        for(char c:gappedAlignment.toCharArray()) {
            currAlignPos++;
            if (c == '-') {
                if (inGap) {
                    toGap = currAlignPos;
                } else {
                    toGap   = currAlignPos;
                    fromGap = currAlignPos;
                    inGap = true;
                }
            } else {
                refPos++;
                if (inGap) {
                    // A gap run belongs to the base before it, so it is stored at refPos-1.
                    insertToRange[refPos-1] = new Range(fromGap,toGap);
                    inGap = false;
                } else {
                    insertToRange[refPos-1] = INVALID_RANGE;
                }
                refToAlign[refPos] = currAlignPos;
            }
        }
        if (inGap) {
            log.error("Alignment ended in gap for the reference sequence");
            // Trailing gaps are stored as an insert after the last base.
            insertToRange[refPos] = new Range(fromGap,toGap);
        }
        for(int i = refPos + 1; i <= mappingLength; i++) {
            // all the remaining positions
            refToAlign[i] = INVALID_POSITION;
            insertToRange[i] = INVALID_RANGE;
        }
        setRefPositionToAlignOffset(refToAlign);
        setInsertPositionToAlignRange(insertToRange);
    }


    /**
     * Get a new insert sequence. Insert coordinate should be the position of the preceding base...
     * @param insertPos
     * @param aligned
     * @return the insert content only or null (no insert!)
     */
    final public String getInsertContents(int insertPos, AlignLine aligned) {
        try {
            ReferenceVariantConstraintPositions.Range insertRange = getInsertPositionToAlignRange()[insertPos];
            if (insertRange == INVALID_RANGE) {
                return null;
            }
            int from = insertRange.getFrom();
            int to   = insertRange.getTo();
            int alignOffset = aligned.getPrePad();
            // Reference columns are converted to the read's own string offsets by subtracting the
            // read's pre-pad.
            from -= alignOffset;
            to   -= alignOffset;

            StringBuilder sb = new StringBuilder();
            String alignString = aligned.getAlignString();

            // Gap characters in the read are dropped, so an empty string means the read has gap
            // characters at the insert columns and no inserted bases.
            for (char c:alignString.substring(from,to + 1).toCharArray()) {
                if (c != '-') {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (Exception e) { // indexing errors etc.
            return null;
        }
    }

    final public String getBaseContent(int refPos, AlignLine aligned) {
        try {
            // Positions that are unmapped give -1 here, which leads to a substring error and
            // therefore null.
            int alignOffset = getRefPositionToAlignOffset()[refPos] - aligned.getPrePad();

            return aligned.getAlignString().substring(alignOffset,alignOffset + 1);
        } catch (Exception e) { // indexing errors etc.
            return null;
        }
    }

    final public boolean hasCoverage(AlignLine aligned, VariantConstraints varConstraints) {
        // The read must cover the columns of both the lowest and the highest constrained position.
        int varMinAlignOffset = refPositionToAlignOffset[varConstraints.getMinPos()];
        boolean allOk = varMinAlignOffset >= aligned.getMinAlignmentOffset();
        if (allOk) {
            int varMaxAlignOffset = refPositionToAlignOffset[varConstraints.getMaxPos()];
            allOk = varMaxAlignOffset <= aligned.getMaxAlignmentOffset();
        }
        return allOk;
    }

    public final boolean hasVariant(AlignLine aligned, VariantConstraints varConstraints) {
        boolean allOk = hasCoverage(aligned, varConstraints);

        //For checking, we need the base only at the positions and the insert contents.

        base_check:
        if (allOk) {
            Map<Integer, String> baseConstraints = varConstraints.getBaseConstraints();
            for(Map.Entry<Integer,String> refBaseEntry:baseConstraints.entrySet()) {
                //like insert positions, base positions are also 1-based.
                String alignValue = getBaseContent(refBaseEntry.getKey(),aligned);
                if (!refBaseEntry.getValue().equals(alignValue)) {
                    allOk = false;
                    break base_check;
                }
            }
        }
        insert_check:
        if (allOk) {
           Map<Integer, String> insertConstraints = varConstraints.getInsertConstraints();
            for(Map.Entry<Integer,String> insertEntry:insertConstraints.entrySet()) {
                String alignValue = getInsertContents(insertEntry.getKey(),aligned);
                if (!insertEntry.getValue().equals(alignValue)) {
                    allOk = false;
                    break insert_check;
                }
            }
        }
        if (allOk) {
           Set<Integer> insertDisallowed = varConstraints.getInsertsDisallowed();
            for(Integer insertPos:insertDisallowed) {
                String alignValue = getInsertContents(insertPos,aligned);
                // Both null (no insert range) and an empty string (only gap characters) count as
                // no insert.
                if (alignValue != null && alignValue.length() > 0) {
                    allOk = false;
                    break;
                }
            }
        }
        return allOk;
    }

    public final ReferenceSequence getReferenceSequence() {
        return referenceSequence;
    }

    public final void setReferenceSequence(ReferenceSequence referenceSequence) {
        this.referenceSequence = referenceSequence;
    }

    public final AlignLine getRefseqAlignLine() {
        return refseqAlignLine;
    }

    public final void setRefseqAlignLine(AlignLine refseqAlignLine) {
        this.refseqAlignLine = refseqAlignLine;
    }

    public final Range[] getInsertPositionToAlignRange() {
        return insertPositionToAlignRange;
    }

    public final void setInsertPositionToAlignRange(Range[] insertPositionToAlignRange) {
        this.insertPositionToAlignRange = insertPositionToAlignRange;
    }

    public final int[] getRefPositionToAlignOffset() {
        return refPositionToAlignOffset;
    }

    public final void setRefPositionToAlignOffset(int[] refPositionToAlignOffset) {
        this.refPositionToAlignOffset = refPositionToAlignOffset;
    }

}
