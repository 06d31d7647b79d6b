/*
 * Turns gap-aligned report lines into SAM records through the samtools library, leaving the choice
 * of output format and file to subclasses via makeWriter. beforeReport must run first: it builds a
 * header with one program record, one reference sequence taken from the first reference line, and
 * one read group for the report's sample, then opens the writer. writeLine then converts each line
 * into a record whose CIGAR, edit distance (NM) and mismatch string (MD) are derived by getCigar,
 * comparing the read with the collapsed reference sequence from the report notes. close shuts the
 * writer that beforeReport opened.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.amplicons.cli.reportalign.AlignLineLite;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.AlignLine;
import com.melsato.config.AboutInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMProgramRecord;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.SAMSequenceRecord;
import net.sf.samtools.SAMTag;
import net.sf.samtools.SAMValidationError;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * see SAM tags: http://samtools.sourceforge.net/SAM1.pdf
 * can repurpose pretty much everything but header and index.
 */
public abstract class SamBamWriter extends AlignmentWriterPlugin {
    public static final String TYPE_NAME = "SamBam";

    private static final String PREFERRED_FILE_EXTENSION = ".doNotUse";

    /**
     * Holds only the preferred extension; concrete subclasses pass their own type name and
     * extensions through the protected constructor.
     */
    private static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS = new LinkedHashSet<String>(Arrays.asList(new String[]{PREFERRED_FILE_EXTENSION}));

    /**
     * Matches whitespace, '@', '=' and '*', each of which convertToLegalReadAccno replaces with an
     * underscore.
     */
    private static Pattern SAM_SEQUENCE_NAME_SPLITTER_PATTERN = Pattern.compile("[\\s@=\\*]");

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Created in beforeReport by the subclass's makeWriter; writeLine and close depend on it being
     * set.
     */
    private SAMFileWriter outputSamWriter;

    /**
     * Built in beforeReport and shared with every record made in writeLine, which also reads its
     * single read group.
     */
    private SAMFileHeader header;

    private static final String ROCHE_454 = "ROCHE 454";

    private static final String PLATFORM_UNIT  = "GS FLX, GS FLX Titanium, GS Junior or GS Junior Titanium";

    private SamBamWriter(final AlignmentReportNotes notes, final boolean callerIsAvaGui, final ResettableIterator<AlignLine> guiAlignmentIterator) {
        super(TYPE_NAME, PREFERRED_FILE_EXTENSION, ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, guiAlignmentIterator);
    }

    protected SamBamWriter(final String typeName, final String preferredFileExt, final LinkedHashSet<String> acceptableFileExts, final AlignmentReportNotes notes, final boolean callerIsAvaGui, final ResettableIterator<AlignLine> guiAlignmentIterator) {
        super(typeName, preferredFileExt, acceptableFileExts, notes, callerIsAvaGui, guiAlignmentIterator);
    }

    public SamBamWriter() {
        this(null, false, null);
    }

    @Override
    protected final void beforeReport(final AlignmentReportNotes notes, final ResettableIterator<AlignLineLite> filteredAlignmentsIt) {
        // A fresh header per report, so any header from an earlier run is discarded.
        header = new SAMFileHeader();
        final String programName = "Amplicon Variant Analyzer";
        final String programVersion = AboutInfo.getProductVersion();
        if (notes.getAlignGroup().isAlignmentofIndividualReads()) {
            header.setSortOrder(SAMFileHeader.SortOrder.unsorted);
        } else {
            header.setSortOrder(SAMFileHeader.SortOrder.unsorted);
        }
        header.setGroupOrder(SAMFileHeader.GroupOrder.none);
        final List<SAMProgramRecord> programRecords = new LinkedList<SAMProgramRecord>();

        {
            final String programGroupId = "AVA"; // program id should satisfy rule [!-?A-~]{1,}
            SAMProgramRecord programRecord = new SAMProgramRecord(programGroupId);
            programRecord.setProgramName(programName);
            programRecord.setProgramVersion(programVersion);
            programRecords.add(programRecord);
            header.setProgramRecords(programRecords);
        }
        String comment = "www.vendor.example, " + programName + " " + programVersion + " for the 454 Sequencing System.";
        header.addComment(comment);
        {
            final List<SAMSequenceRecord> list = new LinkedList<SAMSequenceRecord>();
            // This loop advances the iterator it was given, stopping right after the first
            // reference line; if no reference line exists the dictionary stays empty.
            while(filteredAlignmentsIt.hasNext()) {
                AlignLineLite line = filteredAlignmentsIt.next();
                if (line.isReferenceLine()) {
                    // The sequence length is the range begin plus the aligned base count minus
                    // one, so a reference beginning at 1 with 200 aligned bases gives a length of
                    // 200.
                    final SAMSequenceRecord record = new SAMSequenceRecord(convertToLegalReadAccno(line.getReadName()), line.getGapCollapsedRefRangeBegin() + line.getAlignedReadBases() - 1);
                    list.add(record);
                    // only the first reference line goes into the sequence dictionary; this report has a single reference.
                    break;
                }
            }
            final SAMSequenceDictionary sequenceDictionary = new SAMSequenceDictionary(list);
            header.setSequenceDictionary(sequenceDictionary);
        }
        {
            // A single read group whose id is the sample's record id; writeLine asserts that every
            // line's sample name equals this group's sample.
            final List<SAMReadGroupRecord> readGroup = new LinkedList<SAMReadGroupRecord>();
            Sample sample = notes.getSample();
            SAMReadGroupRecord readGroupRecord = new SAMReadGroupRecord(sample.getRecordId());
            readGroupRecord.setSample(sample.getName());
            readGroup.add(readGroupRecord);
            header.setReadGroups(readGroup);
        }
        // Validation problems are logged one by one, and the assertion then stops the run when
        // assertions are enabled; otherwise writing goes on with the header as built.
        List<SAMValidationError> errors = header.getValidationErrors();
        if (!errors.isEmpty()) {
            for (SAMValidationError error : errors) {
                log.error(error);
            }
            assert false : "Header has validation errors.";
        }
        // The writer is made only after the header is complete, because the header is handed to it
        // at creation.
        outputSamWriter = makeWriter(header);
        setupIndexFileIfNeeded(header);
    }

    /**
     * per spec from http://samtools.sourceforge.net/SAM1.pdf
     *
     * @param accno real read accession number
     * @return sequence name that matches 'Sequence Name' specification
     */
    public static String convertToLegalReadAccno(String accno) {
        // Each illegal character becomes '_' separately, so "read 1=x" becomes "read_1_x".
        return SAM_SEQUENCE_NAME_SPLITTER_PATTERN.matcher(accno).replaceAll("_");
    }

    /**
     * Hook called once the writer exists; it does nothing here, and subclasses may override it.
     */
    protected void setupIndexFileIfNeeded(SAMFileHeader header) {
        //unused for SAM
    }

    /**
     * Returns null until beforeReport has run.
     */
    protected final SAMFileHeader getSamHeader() {
        return this.header;
    }

    protected abstract SAMFileWriter makeWriter(SAMFileHeader header);

    @Override
    protected final void close() throws IOException {
        // Requires beforeReport to have run, since that is where the writer is assigned.
        outputSamWriter.close();
    }

    /**
     * Carries the NM and MD tag names paired with their values from getCigar back to writeLine;
     * both getters return null until set.
     */
    static class StatsVisitor {
        private Pair<String, Integer> editDistance;
        private Pair<String, String> mismatchingPositions; //MD tag

        public void setEditDistance(int dist) {
            this.editDistance = new PairImpl(SAMTag.NM.toString(), dist);
        }

        public Pair<String, Integer> getEditDistance() {
            return editDistance;
        }

        public void setMismatchingPositions(String mismatchingPositions) {
            this.mismatchingPositions = new PairImpl(SAMTag.MD.toString(), mismatchingPositions);
        }

        public Pair<String, String> getMismatchingPositions() {
            return mismatchingPositions;
        }
    }

    @Override
    public final void writeLine(final String sampleName, final boolean isAlignmentofIndividualReads, final AlignLineLite alignLineLite, final int wrappingWidth, final Writer writer) throws IOException {
        // Binding the record to the shared header lets it resolve reference index 0 to the single
        // dictionary sequence.
        final SAMRecord record = new SAMRecord(header);
        assert header.getReadGroups().get(0).getSample().equals(sampleName) : "header in unexpected state.";
        record.setReadUnmappedFlag(false);
        record.setReadName(convertToLegalReadAccno(alignLineLite.getReadName()));
        // A strand of -1 sets the reverse flag; 0 (reference) and 1 leave it forward.
        record.setReadNegativeStrandFlag(alignLineLite.getStrand() < 0);
        record.setReferenceIndex(0);
        record.setAlignmentStart(alignLineLite.getRefCoordBegin());
        //TODO: eventually check that this is consistent with the alignLineLite.getAlignLineReferenceCollapsedWithMargins().length:
        String readBases = alignLineLite.getAlignReadCollapsed().toString();
        // Gap characters are stripped from the stored bases because the gaps are expressed by the
        // CIGAR instead.
        record.setReadBases(readBases.replace("-","").getBytes());

        StatsVisitor statsVisitor = new StatsVisitor();
        // The reference line from the notes is the template every read is compared against; the
        // visitor must be filled by this call before the two attribute lines read it.
        Cigar cigar = getCigar(getNotes().getGapInfo().getRefSeqCollapsed(), alignLineLite, statsVisitor);
        record.setCigar(cigar);
        record.setAttribute(statsVisitor.getEditDistance().getFirst(), statsVisitor.getEditDistance().getSecond());
        record.setAttribute(statsVisitor.getMismatchingPositions().getFirst(), statsVisitor.getMismatchingPositions().getSecond());

        int unknownQuality = 255;
        // 255 is the SAM value for a mapping quality that is not available.
        record.setMappingQuality(unknownQuality);

        // Each CIGAR validation error is logged and, with assertions enabled, stops the run at the
        // first one.
        List<SAMValidationError> errors = record.validateCigar(-1);
        if (null != errors) {
            for(SAMValidationError error :errors) {
                String errMsg = error.getRecordNumber() + ": " + error.getReadName() + ": " + error.getMessage();
                log.error(errMsg);
                assert false : errMsg;
            }
        }
        outputSamWriter.addAlignment(record);
        updateIndex(record);
    }

    protected void updateIndex(SAMRecord record) {
        // TODO: update BAM index
    }

    /**
     * S - soft clipping
     * H - hard clipping
     * M - alignment match (can be a sequence match or mismatch)
     * I -insertion into the reference
     * D - deletion
     * P - padding (silent deletion)
     *
     * @param refSeq alignment record that serves as a reference.
     * @param read alignment record to describe against the reference.
     * @param visitor receives the edit distance and the mismatching positions.
     */
    private Cigar getCigar(final AlignLineLite refSeq, final AlignLineLite read, final StatsVisitor visitor) {
        String refSStr = refSeq.getAlignReadCollapsed().toString();
        String readStr = read.getAlignReadCollapsed().toString();
        int startPos = read.getGapCollapsedRefRangeBegin();
        int refSeqBeginPos = refSeq.getGapCollapsedRefRangeBegin();
        // The read's position inside the reference string, so character i of the read lines up
        // with character roffset + i of the reference.
        int roffset = startPos - refSeqBeginPos;
        assert roffset >= 0 : "expected the refSeq start position to be earlier or same as read";
        CigarOperator cigOpLast = null;
        CigarOperator cigOp = null;
        Cigar cigar = null;
        // Reference positions before the read's start are recorded as one hard clip, e.g. a start
        // of 5 gives 4H.
        if (startPos > 1) {//if not reading all the way from the first position  in the reference sequence, advance the reading header accordingly and add a hard clip tag:
            List<CigarElement> list = new ArrayList<CigarElement>(1);
            list.add(new CigarElement(startPos - 1, CigarOperator.HARD_CLIP));
            cigar = new Cigar(list);
        } else {
            cigar = new Cigar();
        }
        int opLen = 0;
        int len = read.getAlignReadCollapsed().length();
        int editDist = 0;
        StringBuilder mismatchingPositions  = new StringBuilder();
        int match = 0;
        // Runs of equal operators are merged: an element is emitted when the operator changes, and
        // the final run is emitted on the last column. Example: reference "ACGT", read "AC-T"
        // gives 2M1D1M, edit distance 1 and MD "2^G1".
        for (int i = 0; i < len; i++) {
            char rc = refSStr.charAt(roffset + i);
            char lc = readStr.charAt(i);
            if ('-' != rc && '-' != lc) {
                cigOp = CigarOperator.MATCH_OR_MISMATCH;
                if (rc == lc) {
                    match++;
                } else {
                    editDist++;
                    // A mismatch writes the count of matches seen since the last MD event, then
                    // the reference base, and resets the count.
                    mismatchingPositions.append(match);// report match counts, as established at the time a mismatch is encountered
                    match = 0;
                    mismatchingPositions.append(rc);
                }
            } else if ('-' == rc && '-' != lc) {
                cigOp = CigarOperator.INSERTION;
                editDist++;
            } else if ('-' != rc && '-' == lc) {
                cigOp = CigarOperator.DELETION;
                editDist++;
                // Only the first base of a deletion run writes the match count and '^'; later
                // deleted bases just append their reference base.
                if (cigOp != cigOpLast) {
                    mismatchingPositions.append(match);// report match counts, as established at the time a mismatch is encountered
                    match = 0;
                    mismatchingPositions.append('^');
                }
                mismatchingPositions.append(rc);//append the deleted reference base
            } else if ('-' == rc && '-' == lc) {
                // Columns gapped in both sequences become padding and add nothing to the edit
                // distance or the MD string.
                cigOp = CigarOperator.PADDING;
            } else {
                assert false : "unhandled pair: rc=" + rc + ", lc=" + lc;
            }
            // On the first column the previous operator is seeded with the current one so the run
            // starts at length 1.
            if (null == cigOpLast) {
                // first pass
                cigOpLast = cigOp;
            }
            if (cigOp == cigOpLast) {
                // extend
                opLen++;
            }
            if (cigOp != cigOpLast) {
                CigarElement ce = new CigarElement(opLen, cigOpLast);
                cigar.add(ce);
                cigOpLast = cigOp;
                opLen = 1;
            }
            // On the last column the current run is always closed; if the operator just changed,
            // the previous run was closed above and this adds a length-1 element.
            if (i == len - 1) {
                CigarElement ce = new CigarElement(opLen, cigOp);
                cigar.add(ce);
                cigOpLast = cigOp;
                opLen = 1;
            }
        }
        // Each closing step resets opLen to 1; an empty read never enters the loop and leaves
        // opLen at 0, so this assertion fails when enabled.
        assert 1 == opLen && cigOpLast == cigOp : "bad exit state: opLen: " + opLen + ", cigOpLast: " + cigOpLast + ", cigOp: " + cigOp;
        // MD must end with a number, so the trailing match count is always appended, even when it
        // is 0.
        mismatchingPositions.append(match);// report match counts at end of string that may still be in match buffer variable
        visitor.setEditDistance(editDist);
        visitor.setMismatchingPositions(mismatchingPositions.toString());
        return cigar;
    }
}
