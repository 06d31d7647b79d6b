/*
 * Parses one alignment file into a reference line plus other aligned lines, keeps only a window of
 * reference coordinates, and labels every reference column with a position. Each file-reading
 * constructor sets the name field and consensus id, then calls initFiltered, which reads the first
 * parsed line as the reference, clips it and every later line to the window, and indexes the later
 * lines by ReadSpecifier. assignPositionLabels must run after both the reference line and the
 * reference sequence are set, because it reads the sequence's start position. The base-called
 * constructor reuses the reference line and filter window of a consensus group.
 */
package com.melsato.analysis;

import com.melsato.ProgressModel;
import com.melsato.SingleOfMultiProgressModel;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.gui.align.ReadSpecifier;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlignGroup {
    /** commons-logging Log */
    static final Log log = LogFactory.getLog(AlignGroup.class);
    
    // static, user-interface labels etc
    private static final Resources RESOURCES =
        ResourceFactory.get(AlignGroup.class);
    
    /**
     * The two accepted name-field values; isAlignmentofIndividualReads tests for BASECALLED, and
     * initFiltered sets the global flag when the name field equals CONSENSUS.
     */
    public static final String CONSENSUS = "consensusId";
    public static final String BASECALLED = "id";
    
    public static final String UNKNOWN_NAME = "<?>";

    /** the number of bases preceding ref-start and after ref-end which
     * will be included when file parsing is filtering input on positions */
    public final static int FILTER_BASE_MARGIN = 10;

    /** parent link */
    private final AmpliconProject parentAmpliconProject;
    
    /** in-memory storage for AlignLines */
    private Set<Amplicon> ampliconsFound;
    /**
     * Supplies the user start position used to number columns in assignPositionLabels and
     * getColForReferencePosition.
     */
    private ReferenceSequence referenceSequence;
    /** the alignline of the reference sequence */
    private AlignLine refseqAlignLine;
    /** label ref positions with nn.nnn (each block of insertions are
     * numbered nn.n, nn.nn, nn.nnn); this array has a coordinate for each
     * column in refseqAlignLine */
    private String[] posnLabels;
    /** the alignlines of all the other sequences */
    private Vector<AlignLine> otherAlignLines;
    /**
     * Filled by initFiltered with one key per synonym id of a line, so several keys can point to
     * the same AlignLine; lines without synonyms are not reachable through it.
     */
    private HashMap<ReadSpecifier, AlignLine> specToAlignLine;
    private boolean globalFlag;

    /** the rowkey of the consensus to which this AlignGroup is attached */
    private long consId = Integer.MAX_VALUE;

    /**
     * Set only by the base-called constructor or setConsAlignLine; null for consensus alignments.
     */
    private AlignLine consAlignLine;

    /** indicates whether it's the consensusId or the original id line */
    private String nameField;

    /**
     * Requested window start in reference coordinates, stored before it is clipped to the
     * reference line's own range; the base-called constructor copies both bounds from the
     * consensus group.
     */
    private int filterPositionStart;

    private int filterPositionEnd;

    /**
     * Every file-reading constructor sets this to true before parsing, so initFiltered then
     * reports progress through AllGlobal.progressModel.
     */
    private boolean showParsingProgress;
        
    /**
     * Clears the collections in place, so sets and vectors already handed out by
     * getAmpliconsFound, getOtherAlignLines or getAlignLineReadSpecs empty too; posnLabels becomes
     * null, so getPosnLabel cannot be used afterwards.
     */
    public final void release() {
        if (ampliconsFound != null) ampliconsFound.clear();
        referenceSequence = null;
        refseqAlignLine = null;
        posnLabels = null;
        if (otherAlignLines != null) otherAlignLines.clear();
        if (specToAlignLine != null) specToAlignLine.clear();
        consAlignLine = null;
    }

    /** the exception thrown if there is a problem parsing the input file */
    public class AlignGroupParserException extends Exception {

    }
    
    /** constructor for an alignment of consensus sequences */
    public AlignGroup(AmpliconProject ampliconProject) 
    {
        this(ampliconProject, CONSENSUS);
    }
    
    /** if alignmentTypeString is
     * "consensusId", then the alignment is of consensus sequences;
     * otherwise, it is a difference-view of base-called reads. */
    public AlignGroup(AmpliconProject ampliconProject, String alignmentTypeString)
    {
        // Checked only when assertions are enabled; the other constructors accept any name field.
        assert alignmentTypeString.equals(CONSENSUS) ||
               alignmentTypeString.equals(BASECALLED);

        setNameField(alignmentTypeString);
        // Same value as the field initializer; only the base-called constructor stores a real
        // consensus id.
        setConsId(Integer.MAX_VALUE);

        parentAmpliconProject = ampliconProject;
    }
    
    /**
     * constructor that parses the specified file, keeping only the region
     * covered by the given amplicons (plus a margin) and only lines
     * belonging to those amplicons
     *
     */
    public AlignGroup(AmpliconProject ampliconProject, File file, String nameField,
                      Set<Amplicon> ampliconFilter)
    {
        parentAmpliconProject = ampliconProject;

        setNameField(nameField);
        setConsId(Integer.MAX_VALUE);

        int minStart = -1;
        int maxEnd = -1;
        ReferenceSequence refSeq = null;
        
        // Builds the union span of all amplicon targets, e.g. targets 100–200 and 150–300 give
        // 100..300. The set must be non-empty, since refSeq is dereferenced below. A mismatched
        // reference is only logged, and the first amplicon's reference is kept.
        for (Amplicon amp : ampliconFilter) {
            int start = amp.getTargetStart();
            int end = amp.getTargetEnd();
            if (minStart == -1) {
                refSeq = amp.getReferenceSeq();
                minStart = start;
                maxEnd = end;
            } else {
                if (start < minStart) minStart = start;
                if (end > maxEnd) maxEnd = end;
                if (refSeq != amp.getReferenceSeq()) {
                    log.error("AlignGroup sent a set of Amplicons not all on the same ReferenceSequence!");
                }
            }
        }
        setReferenceSequence(refSeq);
        
        setShowParsingProgress(true);
        // Widens the span by FILTER_BASE_MARGIN on each side and clamps it to the reference
        // length, e.g. 100..300 becomes 90..310.
        refseqAlignLine = initFiltered(file,
                                       Math.max(0, minStart-FILTER_BASE_MARGIN),
                                       Math.min(maxEnd+FILTER_BASE_MARGIN, refSeq.getSequence().length()),
                                       ampliconFilter);
        assignPositionLabels();
     }

    /**
     * constructor for legacy loads; for a legacy project, fake
     * project data is created from the parsed file
     *
     */
    public AlignGroup(AmpliconProject ampliconProject, File file, String nameField)
    {
        parentAmpliconProject = ampliconProject;

        setNameField(nameField);
        setConsId(Integer.MAX_VALUE);

        setShowParsingProgress(true);
        // Parses with an effectively open window; the legacy project data below is derived from
        // the resulting reference line.
        refseqAlignLine = initLegacy(file);
        log.debug("Doing legacy load and creating fake project data");
        // set up a theoretical reference sequence
        // parse to an amplicon
        // throw in a fake sample
        AmpliconProject ap = AmpGlobal.getCurrentProject();
        // Tests the current global project, not the ampliconProject argument; only a legacy
        // project gets a reference built from the ungapped reference line (start position 1), one
        // amplicon and one sample.
        if (ap.isLegacyProject()) {
            ReferenceSequence r = ap.makeReferenceSequence();
            r.setName("theRef");
            r.setStartPos(1);
            r.setAnnotation("Sequence from " + ap.getProjectDirPath());
            r.setSequence(getRefseqAlignLine().getUngapped());
            ap.add(r);
            setReferenceSequence(r);

            Amplicon amp = ap.makeAmplicon();
            amp.setAnnotation("Legacy Amplicon for " + ap.getProjectDirPath());
            amp.setReferenceSeq(r);
            amp.setName("Legacy_Amplicon");
            ap.add(amp);
            Set<Amplicon> amps = new HashSet<Amplicon>();
            amps.add(amp);
            setAmpliconsFound(amps);

            Sample samp = ap.makeSample();
            samp.setAnnotation("Legacy Sample for " + ap.getProjectDirPath());
            samp.setName("Legacy_Sample");
            ap.add(samp);
        }
        // Needs the reference sequence, which this constructor sets only inside the legacy branch.
        assignPositionLabels();
     }

    /**
     * the constructor for single-read sequences; add an AlignGroup
     * to a pre-existing aligngroup for an ampliconConsensus and parse
     * the individual base calls from the specified file.
     *
     */
    public AlignGroup(AmpliconProject ampliconProject,
                      File consFile,
                      AlignGroup globalAlign,
                      AlignLine consAlignLine) {
        parentAmpliconProject = ampliconProject;

        setNameField(BASECALLED);
        // Takes the consensus row key from the consensus line's metadata.
        setConsId(consAlignLine.getMeta().getConsId());
        // Shares the consensus group's reference AlignLine object; the reference line that
        // initFiltered parses from consFile is discarded, so columns and labels follow the
        // consensus group's reference.
        refseqAlignLine = globalAlign.getRefseqAlignLine();
        this.consAlignLine = consAlignLine;
        setReferenceSequence(globalAlign.getReferenceSequence());

        setShowParsingProgress(true);
        // Uses the same window as the consensus group; a null filter keeps lines from any
        // amplicon.
        initFiltered(consFile,
                     globalAlign.getFilterPositionStart(),
                     globalAlign.getFilterPositionEnd(),
                     null);
        assignPositionLabels();
    }

    private AlignLine initLegacy(File file) {
        // Requests reference coordinates 0..100000; initFiltered then clips this to the
        // coordinates the reference line actually covers.
        return initFiltered(file, 0, 100000, null);
    }
    
    /**
     * Replaces specToAlignLine and otherAlignLines with fresh collections on every call, returns
     * the clipped reference line, and records the amplicons of the kept lines.
     */
    private AlignLine initFiltered(File file,
                                   int refStart,
                                   int refEnd,
                                   Set<Amplicon> ampliconFilter) {
        ProgressModel progressAdapter = null;
        if (isShowParsingProgress()) {
            progressAdapter =
                new SingleOfMultiProgressModel(AllGlobal.progressModel,
                                               new Object());
            // Started before parsing and finished in the finally block on every path.
            progressAdapter.start(false);
        } else {
            progressAdapter = null;
        }

        AlignLine referenceLine = null;
        AlignGroupParser agp = null;

        try {
            setFilterPositionStart(refStart);
            setFilterPositionEnd(refEnd);

            specToAlignLine = new HashMap<ReadSpecifier, AlignLine>();
            otherAlignLines = new Vector<AlignLine>();

            // Local set that shadows the field; it is only stored through setAmpliconsFound after
            // parsing succeeds.
            Set<Amplicon> ampliconsFound = new HashSet<Amplicon>();

            agp = new AlignGroupParser(this, progressAdapter, file);
            try {
                // get reference sequence
                referenceLine = agp.nextAlignLine();
                // Adjusts the reference metadata before its coordinate range is read below.
                referenceLine.getMeta().adjustForReference();

                // Intersects the requested window with the reference line's range, e.g. requested
                // 90..310 against a reference covering 1..250 gives 90..250.
                int actualRefStart = Math.max(refStart, referenceLine.getMeta().getRefCoordsBegin());
                int actualRefEnd = Math.min(refEnd, referenceLine.getMeta().getRefCoordsEnd());

                // Converts reference coordinates to alignment column offsets, which are used to
                // test and clip every later line.
                int refStartAlign = referenceLine.getAlignOffset(actualRefStart);
                int refEndAlign =
                    referenceLine.getAlignOffset(actualRefEnd);
                referenceLine.filterToAlignOffsets(refStartAlign, refEndAlign,
                                                   actualRefStart, actualRefEnd);

                // get others
                AlignLine next;
                while ((next = agp.nextAlignLine()) != null) {
                    // Drops lines with nothing inside the window, and then lines whose amplicon is
                    // not in a non-null filter.
                    if (! next.hasContentsIn(refStartAlign, refEndAlign))
                        continue;
                    if (ampliconFilter != null &&
                        ! ampliconFilter.contains(next.getMeta().getAmplicon())) {
                        continue;
                    }
                    next.filterToAlignOffsets(refStartAlign, refEndAlign,
                                              actualRefStart, actualRefEnd);
                    Amplicon nextAmplicon = next.getMeta().getAmplicon();
                    // Lines without an amplicon are still kept but add nothing to the found set.
                    if (nextAmplicon != null) ampliconsFound.add(nextAmplicon);

                    otherAlignLines.addElement(next);

                    Vector<String> synonyms = next.getMeta().getSynonyms();
                    ReadData readData = next.getMeta().getReadData();

                    if (synonyms != null) {
                        for (String id : synonyms) {
                            specToAlignLine.put(new ReadSpecifier(id, readData),
                                                next);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while reading lines, including a missing first line, is logged
                // with its cause and rethrown as a RuntimeException that carries only the file
                // name.
                log.error("Unhandled exception " + e, e);
                throw new RuntimeException("Parsing problem with " + file);
            }
            setGlobal(getNameField().equals(CONSENSUS));
            
            // In a legacy project the project's first amplicon, in set iteration order, is added
            // so the found set is not empty.
            if (AmpGlobal.getCurrentProject().isLegacyProject()) {
                AmpliconProject ap = AmpGlobal.getCurrentProject();
                Set<Amplicon> amps = ap.getAmplicons();
                if (! amps.isEmpty()) {
                    ampliconsFound.add(amps.toArray(new Amplicon[0])[0]);
                }
            }
            setAmpliconsFound(ampliconsFound);
        } catch (IOException e) {
            // Reached when an IOException escapes the outer block rather than the inner one.
            log.error("Problem parsing " + file + ": " + e);
            throw new RuntimeException("Parsing problem with " + file);
        } finally {
            if (agp!=null) agp.close();
            if (progressAdapter!=null) progressAdapter.finish();
        }

        return referenceLine;
    }

    public final boolean isGlobal() {
        return globalFlag;
    }

    public final void setGlobal(boolean globalFlag) {
        this.globalFlag = globalFlag;
    }

    public final boolean isAlignmentofIndividualReads() {
        return BASECALLED.equals(getNameField());
    }

     /** find the longest string of gaps (dashes); return
      * the minimum number of digits needed to hold that number
      * expressed as an integer (1, 2, 3) ) */
    private static int getGapDigits(AlignLine al) {
        int maxGapW = 0, thisGapW = 0;
        int len = al.getAlignString().length()+
            al.getPrePad()+al.getPostPad();

        for (int i=0; i<len; i++) {
            String thisPosn = al.getValueAt(i);
            if (thisPosn.equals("-")) {
                thisGapW++;
            } else {
                if (thisGapW>maxGapW) maxGapW=thisGapW;
                thisGapW = 0;
            }
        }

        int digits = 0;

        if (maxGapW>9999) {
            digits = 5;
        } else if (maxGapW>999) {
            digits = 4;
        } else if (maxGapW>99) {
            digits = 3;
        } else if (maxGapW>9) {
            digits = 2;
        } else {
            digits = 1;
        }

        return digits;
    }


    /**
     * Zero-pads the fraction to the common width, e.g. whole 57, numFrac 3 and digits 2 give
     * "57.03", so every label inside one insertion block has the same width.
     */
    private String fmtPosn(int whole, int numFrac, int digits) {
        int useDigits = 0;

        if (numFrac>9999) {
            useDigits = 5;
        } else if (numFrac>999) {
            useDigits = 4;
        } else if (numFrac>99) {
            useDigits = 3;
        } else if (numFrac>9) {
            useDigits = 2;
        } else {
            useDigits = 1;
        }

        StringBuilder ans = new StringBuilder();
        ans.append(whole).append('.');
        for (int i=0; i<digits-useDigits; i++) {
            ans.append('0');
        }
        ans.append(numFrac);

        return ans.toString();
    }

    public final String getPosnLabel(int column) {
        return posnLabels[column];
    }

    public final boolean isReferenceInsertion(int column) {
        // Only gap columns get labels containing a dot; base columns get plain integers.
        return getPosnLabel(column).indexOf('.')!=-1;
    }

    /**
     * Numbering starts at startPos − 1 + refCoordsBegin − 1. For example, start position 1 and
     * refCoordsBegin 101 give 100, so the first base column is "101", and two gap columns after
     * base 105 become "105.1" and "105.2" when digits is 1.
     */
    private void assignPositionLabels() {
        AlignLine al = getRefseqAlignLine();
        int len = al.getAlignString().length();
        posnLabels = new String[len];
        int digits = getGapDigits(al); // widest string of insertions, in dashes

        int userSaysRefStart = getReferenceSequence().getStartPos();
        int whole = userSaysRefStart - 1 + al.getMeta().getRefCoordsBegin()-1;
        int numFrac = 0;

        for (int i=0; i<len; i++) {
            String thisPosn = al.getValueAt(i);
            if (thisPosn.equals("-")) {
                numFrac++;
                posnLabels[i] = fmtPosn(whole, numFrac, digits);
            } else {
                numFrac = 0;
                whole++;
                posnLabels[i]=whole+"";
            }
        }

    }

    /**
     * return the column corresponding to the specified
     * reference positions.
     */
    public final int getColForReferencePosition(int refPos) {
        AlignLine al = getRefseqAlignLine();
        int len = al.getAlignString().length();

        int userSaysRefStart = getReferenceSequence().getStartPos();
        int wholePos = userSaysRefStart - 1 + al.getMeta().getRefCoordsBegin()-1;

        if (refPos<=wholePos || refPos>wholePos+len) return -1;

        for (int col=0; col<len; col++) {
            String thisPosn = al.getValueAt(col);
            if (! thisPosn.equals("-")) {
                wholePos++;
                if (refPos == wholePos) return col;
            }
        }

        return -1;
    }

    /**
     * Returns the live vector, so changes made by callers affect this group.
     */
    public final Vector getOtherAlignLines() {
        return otherAlignLines;
    }

    public final AlignLine getOtherAlignLine(int i) {
        return otherAlignLines.elementAt(i);
    }

    /** return the alignline for the specified read sequence */
    public final AlignLine getAlignLine(ReadSpecifier readSpec) {
        // Returns null when no line was registered for that specifier.
        return specToAlignLine.get(readSpec);
    }

    /** return the readspecifiers that have alignlines */
    public final Set<ReadSpecifier> getAlignLineReadSpecs() {
        // The key set is backed by the map, so release() empties it too.
        return specToAlignLine.keySet();
    }

    public final void setOtherAlignLines(Vector<AlignLine> otherAlignLines) {
        this.otherAlignLines = otherAlignLines;
    }

    public final AlignLine getRefseqAlignLine() {
        return refseqAlignLine;
    }

    public final void setRefseqAlignLine(AlignLine refseqAlignLine) {
        this.refseqAlignLine = refseqAlignLine;
    }

    /**
     * Writes the group's kind, reference line and other lines at debug level.
     */
    private void dump() {
        String whatKind  = "consensus reads";
        if (getNameField().equals(BASECALLED)) {
            whatKind = "baseCalled";
        }
        log.debug("AlignGroup : "+whatKind);
        log.debug("Reference : "+refseqAlignLine);
        log.debug("Other lines :");
        for (int i=0; i<otherAlignLines.size(); i++) {
            log.debug(otherAlignLines.elementAt(i));
        }
    }

    public final AlignLine getConsAlignLine() {
        return consAlignLine;
    }

    public final void setConsAlignLine(AlignLine consAlignLine) {
        this.consAlignLine = consAlignLine;
    }

    public final ReferenceSequence getReferenceSequence() {
        return referenceSequence;
    }

    public final void setReferenceSequence(ReferenceSequence referenceSequence) {
        this.referenceSequence = referenceSequence;
    }

    public final int getFilterPositionEnd()
    {
        return filterPositionEnd;
    }

    private void setFilterPositionEnd(int filterPositionEnd)
    {
        this.filterPositionEnd = filterPositionEnd;
    }

    public final int getFilterPositionStart()
    {
        return filterPositionStart;
    }

    private void setFilterPositionStart(int filterPositionStart)
    {
        this.filterPositionStart = filterPositionStart;
    }

    public final AmpliconProject getParentProject() {
        return parentAmpliconProject;
    }

    /**
     * Null until a file has been parsed, and never set by the two constructors that take no file.
     */
    public final Set<Amplicon> getAmpliconsFound() {
        return ampliconsFound;
    }

    private void setAmpliconsFound(Set<Amplicon> ampliconsFound) {
        this.ampliconsFound = ampliconsFound;
    }

    public final boolean isShowParsingProgress()
    {
        return showParsingProgress;
    }

    public final void setShowParsingProgress(boolean showParsingProgress)
    {
        this.showParsingProgress = showParsingProgress;
    }

    /**
     * @param consId The consId to set.
     */
    public void setConsId(long consId)
    {
        this.consId = consId;
    }

    /**
     * @return Returns the consId.
     */
    public long getConsId()
    {
        return consId;
    }

    /**
     * @param nameField The nameField to set.
     */
    public void setNameField(String nameField)
    {
        this.nameField = nameField;
    }

    /**
     * @return Returns the nameField.
     */
    public String getNameField()
    {
        return nameField;
    }
}
