package com.melsato.analysis;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReadData;

/**
 * <p>A class which understands an Align Line.</p>
 *
 */
public class AlignLine {
    private int prePad;
    private int postPad;
    private String alignString;
    private int readDepth;
    private AlignMeta meta;

    /**
     * <p>Constructs a new single align line with the given pre/post pads and the align string.</p>
     *
     * @param name        the name
     * @param prePad      the pre pad
     * @param postPad     the post pad
     * @param alignString the align string
     */
    public AlignLine(String name, int prePad, int postPad, String alignString) {
        setAlignString(alignString);
        setPrePad(prePad);
        setPostPad(postPad);
        readDepth = 1;
        meta = new AlignMeta(name);
    }

    /**
     * <p>Constructs a new AlignLine using a copy of the given alignment line, with a new reference range.</p>
     *
     * @param alignLineToCopy   the align line to copy
     * @param newRefRangeBegin  the new reference range begin value
     * @param newRefRangeEnd    the new reference range end value
     */
    public AlignLine(AlignLine alignLineToCopy, int newRefRangeBegin, int newRefRangeEnd) {
        // Copies share the align string and the synonym collection object rather than taking new
        // ones.
        this(alignLineToCopy.getMeta().getName(), alignLineToCopy.getPrePad(), alignLineToCopy.getPostPad(), alignLineToCopy.getAlignString());
        setReadDepth(alignLineToCopy.getReadDepth());
        AlignMeta metaToCopy = alignLineToCopy.getMeta();
        meta.setAmplicon(metaToCopy.getAmplicon());
        meta.setByteOffset(metaToCopy.getByteOffset());
        meta.setConsId(metaToCopy.getConsId());
        meta.setConsLabel(metaToCopy.getConsLabel());
        meta.setForwardReadCount(metaToCopy.getForwardReadCount());
        meta.setLeftClip(metaToCopy.getLeftClip());
        meta.setPercentIdentity(metaToCopy.getPercentIdentity());
        meta.setQueryAcc(metaToCopy.getQueryAcc());
        meta.setQueryAccHsp(metaToCopy.getQueryAccHsp());
        meta.setQueryCoords(metaToCopy.getQueryCoordsBegin(), metaToCopy.getQueryCoordsEnd());
        meta.setQueryLen(metaToCopy.getQueryLen());
        meta.setReadData(metaToCopy.getReadData());
        meta.setRefCoords(metaToCopy.getRefCoords());
        // Only the reference range differs from the copied line.
        meta.setRefRange(newRefRangeBegin, newRefRangeEnd);
        meta.setReverseReadCount(metaToCopy.getReverseReadCount());
        meta.setSample(metaToCopy.getSample());
        meta.setStrand(metaToCopy.getStrand());
        meta.setSynonyms(metaToCopy.getSynonyms());
        meta.setTargetAccHsp(metaToCopy.getTargetAccHsp());
    }

    /**
     * <p>The finalize method.</p>
     */
    @Override
    public final void finalize() {
        meta.finalize();
        meta = null;
        try {
            super.finalize();
        } catch (Throwable ignored) {
        }
    }

    /**
     * <p>A debug-friendly name.</p>
     *
     * @return a string containing key metadata
     */
    @Override
    public final String toString() {
        int synCount = 0;
        if (meta.getSynonyms() != null) {
            synCount = meta.getSynonyms().size();
        }
        return "AlignLine" +
                "[reads=" + readDepth +
                ",name=" + meta.getName() +
                ",consId=" + meta.getConsId() +
                ",amp=" + meta.getAmplicon() +
                ",samp=" + meta.getSample() +
                ",ref=" + meta.getRefRangeBegin() +
                ":" + meta.getRefRangeEnd() +
                ",pid=" + meta.getPercentIdentity() +
                ",qacc=" + meta.getQueryAccHsp() +
                ",tacc=" + meta.getTargetAccHsp() +
                ",syn count=" + synCount + "]";
    }

    /**
     * <p>Returns the alignment string with gap characters removed.</p>
     *
     * @return the string sans gaps ('-')
     */
    public final String getUngapped() {
        // Removes '-' gap characters; other pad symbols stay.
        return getAlignString().replaceAll("-", "");
    }

    /**
     * <p>Gets the query base number for the given align string offset.</p>
     *
     * @param column the requested align string offset
     * @return the query base number, or zero if it can't be determined
     */
    public final int getQueryBaseNum(int column) {
        int prePad = getPrePad();
        // Columns in the pre pad or lines with no query start (0) give 0.
        if (column < prePad) {
            return 0;
        }
        int queryPos = meta.getQueryCoordsBegin();
        if(queryPos == 0) {
            return 0;
        }
        int dist = column - prePad;
        String actualData = getAlignString();
        // A column just past the end is allowed, giving the base after the last one.
        if (dist > actualData.length()) {
            return 0;
        }
        // Reverse strand counts down, so query positions fall across the line.
        int queryInc = (getMeta().getStrand() < 0) ? -1 : 1;
        for (int i = 0; i < dist; i++) {
            if (actualData.charAt(i) != '-') {
                queryPos += queryInc;
            }
        }
        return queryPos;
    }

    /**
     * <p>Gets the actual value at the given align string offset.</p>
     *
     * @param column the requested align string offset
     * @return the actual value at the given offset
     */
    public final String getValueAt(int column) {

        int prePad = getPrePad();
        if (column < prePad)
            return "";

        column -= prePad;

        String actualData = getAlignString();
        int actualLen = actualData.length();

        if (column < actualLen) {
            return actualData.substring(column, column + 1);
        } else {
            return "";
        }
    }

    /**
     * <p>Returns the underlying meta data instance.</p>
     *
     * @return the meta data
     */
    public final AlignMeta getMeta() {
        return meta;
    }

    /**
     * <p>Gets the align string.</p>
     *
     * @return the actual align string
     */
    public final String getAlignString() {
        return alignString;
    }

    /**
     * <p>Sets the align string.</p>
     *
     * @param alignString the align string to set
     */
    public final void setAlignString(String alignString) {
        this.alignString = alignString;
    }

    /**
     * <p>Gets the post padding.</p>
     *
     * @return the post padding
     */
    public final int getPostPad() {
        return postPad;
    }

    /**
     * <p>Sets the post pad.</p>
     *
     * @param postPad the post pad to set
     */
    public final void setPostPad(int postPad) {
        this.postPad = postPad;
    }

    /**
     * <p>Gets the pre pad.</p>
     *
     * @return the pre pad
     */
    public final int getPrePad() {
        return prePad;
    }

    /**
     * <p>Sets the pre pad value.</p>
     *
     * @param prePad the pre pad to set
     */
    public final void setPrePad(int prePad) {
        this.prePad = prePad;
    }

    /**
     * <p>Returns the width of this alignment.</p>
     *
     * @return width of this alignment
     */
    public final int getWidth() {
        return getPrePad() + getPostPad() + getAlignString().length();
    }

    /**
     * <p>Returns the number of compressed reads that this AlignLine represents</p>
     *
     * @return the read depth
     */
    public final int getReadDepth() {
        return readDepth;
    }

    /**
     * <p>Sets the number of reads at this AlignLine instance</p>
     *
     * @param readDepth the number of reads
     */
    public final void setReadDepth(int readDepth) {
        this.readDepth = readDepth;
    }

    /**
     * <p>Returns the first occupied offset.</p>
     *
     * @return the min occupied align string offset
     */
    public final int getMinAlignmentOffset() {
        return getPrePad();
    }

    /**
     * <p>Returns the last occupied offset.</p>
     *
     * @return the max occupied align string offset
     */
    public final int getMaxAlignmentOffset() {
        return getPrePad() + getAlignString().length() - 1;
    }

    /**
     * Compares two AlignLines for natural ordering.
     *
     * @param rhs the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object
     *         is less than, equal to, or greater than the specified object.
     * @throws ClassCastException if the specified object's type prevents it
     *                            from being compared to this Object.
     */
    public final int compareTo(Object rhs) {
        int pivot = 0;
        if (this != rhs) {
            if (null == rhs) {
                pivot = -1;
            } else {

                AlignMeta rhsMeta = ((AlignLine) rhs).getMeta();
                // A line whose name equals its consensus label is ordered as a consensus.
                boolean isConsensusAlignment = rhsMeta.getName().equals(rhsMeta.getConsLabel());

                if (isConsensusAlignment) {
                    pivot = consensusCompareTo((AlignLine) rhs, rhsMeta);
                } else {
                    pivot = individualCompareTo((AlignLine) rhs, rhsMeta);
                }
            }
        }
        // Folded to -1, 0 or 1 regardless of the size of the difference.
        return (0 == pivot) ? 0 : (pivot > 0 ? 1 : -1);
    }

    /**
     * <p>Extracts the individual compare code.</p>
     *
     * @param rhs     The right-hand side alignment for the comparison.
     * @param rhsMeta The right-hand side metadata for the comparison.
     * @return the signum indicating the ordering condition of 'this' and 'rhs'.
     */
    private int individualCompareTo(AlignLine rhs, AlignMeta rhsMeta) {
        int pivot;
        int xPrePad = getPrePad();
        int yPrePad = rhs.getPrePad();
        // Order: pre pad, align string, strand descending, name, then read data name or record id.
        pivot = xPrePad - yPrePad;
        if (0 == pivot) {
            pivot = getAlignString().compareTo(rhs.getAlignString());
            if (0 == pivot) {
                AlignMeta lhsMeta = getMeta();
                // Higher strand values sort first.
                pivot = rhsMeta.getStrand() - lhsMeta.getStrand();
                if (0 == pivot) {
                    pivot = lhsMeta.getName().compareTo(rhsMeta.getName());
                    if (0 == pivot) {
                        ReadData leftRD = lhsMeta.getReadData(), rightRD = rhsMeta.getReadData();
                        assert leftRD != null && rightRD != null : "Shouldn't be possible to have equal readNames AND null readData";
                        String leftName = leftRD.getName(), rightName = rightRD.getName();

                        if (leftName != null && rightName != null) {
                            // If the names aren't null, use them
                            pivot = leftName.compareTo(rightName);
                        } else {
                            // One or both read datas have null names... try using their identifiers
                            pivot = leftRD.getRecordId().compareTo(rightRD.getRecordId());
                        }

                        assert 0 != pivot : "You need another tie breaker!";
                    }
                }
            }
        }
        return pivot;
    }

    /**
     * <p>Extracts the consensus compare code.</p>
     *
     * @param rhs     The right-hand side alignment for the comparison.
     * @param rhsMeta The right-hand side metadata for the comparison.
     * @return the signum indicating the ordering condition of 'this' and 'rhs'.
     */
    private int consensusCompareTo(AlignLine rhs, AlignMeta rhsMeta) {
        int pivot = 0;

        AlignMeta lhsMeta = getMeta();
        // When grouping by amplicon, the amplicon's target start, then end, decides first.
        if (AmpliconProject.allowGroupConsensusByAmplicon()) {
            Amplicon lhsAmplicon = lhsMeta.getAmplicon();
            Amplicon rhsAmplicon = rhsMeta.getAmplicon();
            if (lhsAmplicon != rhsAmplicon) {
                if (lhsAmplicon.getTargetStart() < rhsAmplicon.getTargetStart() ||
                        (lhsAmplicon.getTargetStart() == rhsAmplicon.getTargetStart() &&
                                lhsAmplicon.getTargetEnd() < rhsAmplicon.getTargetEnd())) {
                    pivot = -1;
                } else {
                    pivot = 1;
                }
            }
        }
        if (pivot == 0) {
            int xDepth = getReadDepth();
            int yDepth = rhs.getReadDepth();
            // Deeper consensus lines sort first, after any amplicon ordering.
            pivot = yDepth - xDepth;
            if (0 == pivot) {
                int xPrePad = getPrePad();
                int yPrePad = rhs.getPrePad();
                pivot = xPrePad - yPrePad;
                if (0 == pivot) {
                    pivot = getAlignString().compareTo(rhs.getAlignString());
                    if (0 == pivot) {
                        pivot = rhsMeta.getStrand() - lhsMeta.getStrand();
                        if (0 == pivot) {
                            pivot = lhsMeta.getName().compareTo(rhsMeta.getName());
                            assert 0 != pivot : "You need another tie breaker!";
                        }
                    }
                }
            }
        }
        return pivot;
    }

    /**
     * <p>Returns the align offset for the given sequence position.</p>
     *
     * @param seqPos the supposed sequence position
     * @return the align offset.  If no query position is known, then -1. If the sequence position is before the align, then zero. If the position is odd or can't be found, will return max align offset.
     */
    public final int getAlignOffset(int seqPos) {
        AlignMeta meta = getMeta();

        int queryPos = meta.getQueryCoordsBegin();
        if(queryPos == 0) {
            // No known query position, return negative value
            return -1;
        }
        int alignOffset = getPrePad();

        int queryInc = (meta.getStrand() < 0) ? -1 : 1;
        // Example: forward strand starting at 10 asked for 7 gives 0.
        if ((seqPos < queryPos && queryInc > 0) || (seqPos > queryPos && queryInc < 0)) {
            // the sequence position is before the align.
            return 0;
        }

        String localAlignString = getAlignString();
        int alignStringLen = localAlignString.length();
        boolean found = false;

        for (int i = 0; i < alignStringLen; i++) {
            if (localAlignString.charAt(i) != '-') {
                if (queryPos == seqPos) {
                    alignOffset += i;
                    found = true;
                    break;
                }
                queryPos += queryInc;
            }
        }

        // A position never reached returns the last column of the full width.
        if (!found) {
            return getWidth() - 1;
        }

        return alignOffset;
    }

    /**
     * <p>Reduces the align string between the two given offsets.</p>
     *
     * @param alignStart       the align string offset from which to begin (inclusive)
     * @param alignEnd         the align string offset to which to end (inclusive)
     * @param refCoordStart    the left reference coordinate (inclusive)
     * @param refCoordEnd      the right reference coordinate (inclusive)
     */
    public final void filterToAlignOffsets(int alignStart, int alignEnd, int refCoordStart, int refCoordEnd) {

        AlignMeta meta = getMeta();

        int prePad = getPrePad();
        // Example: pre pad 3 and alignStart 5 gives 2 alignment characters cut from the left.
        int consumedLeftAlignString = alignStart - prePad;
        int newPrePad = prePad;
        if (consumedLeftAlignString > 0) {
            newPrePad = 0;
        } else {
            newPrePad -= alignStart;
        }
        // Negative means characters past alignEnd are cut from the right.
        int neededRightPostPad = alignEnd - getMaxAlignmentOffset();
        int newPostPad = (neededRightPostPad > 0) ? neededRightPostPad : 0;

        String newAlignString = getAlignString();
        if (consumedLeftAlignString > 0) {
            if (neededRightPostPad < 0) {
                newAlignString = newAlignString.substring(consumedLeftAlignString, newAlignString.length() + neededRightPostPad);
                // Query coordinates are taken before the align string and pads change, since
                // getQueryBaseNum reads them.
                meta.setQueryCoords(getQueryBaseNum(alignStart), getQueryBaseNum(alignEnd));
                meta.setRefCoords(refCoordStart, refCoordEnd);
                // Reference ranges are 1-based while align offsets are 0-based.
                meta.setRefRange(alignStart + 1, alignEnd + 1);
            } else {
                newAlignString = newAlignString.substring(consumedLeftAlignString);
                meta.setQueryCoords(getQueryBaseNum(alignStart), meta.getQueryCoordsEnd());
                meta.setRefCoords(refCoordStart, meta.getRefCoordsEnd());
                meta.setRefRange(alignStart + 1, alignStart + 1 + newAlignString.length() - 1);
            }
        } else {
            if (neededRightPostPad < 0) {
                newAlignString = newAlignString.substring(0, newAlignString.length() + neededRightPostPad);
                meta.setQueryCoords(meta.getQueryCoordsBegin(), getQueryBaseNum(alignEnd));
                meta.setRefCoords(meta.getRefCoordsBegin(), refCoordEnd);
                meta.setRefRange(newPrePad + 1 + alignStart, newPrePad + 1 + alignStart + newAlignString.length() - 1);
            } else {
                meta.setRefRange(newPrePad + 1 + alignStart, newPrePad + 1 + alignStart + newAlignString.length() - 1);
            }
        }

        setPrePad(newPrePad);
        setPostPad(newPostPad);
        setAlignString(newAlignString);

    }

    /**
     * Determines if this AlignLine has data in the given range.
     *
     * @param alignStart the range start value (inclusive)
     * @param alignEnd   the range end value (inclusive)
     * @return true if there is align string data to display, else false
     */
    public final boolean hasContentsIn(int alignStart, int alignEnd) {
        // True when the occupied span [pre pad, last character] overlaps the inclusive range.
        return (getMinAlignmentOffset() <= alignEnd && getMaxAlignmentOffset() >= alignStart);
    }
}
