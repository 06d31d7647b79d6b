/*
 * Writes the filtered alignments as an ACE assembly file with one contig, built from the first
 * alignment line as the reference. writeReport takes that first element as the reference and
 * counts the rest. It then rewinds the iterator for two more passes. writeHeader emits the AS,
 * CO/BQ, AF and BS records and the reference's RD entry. printRealReadSeqEntries emits an RD/QA/DS
 * entry for each non-reference line and passes every line to the optional annotation reporter.
 * Fields filled in early steps are read by later ones, so the call order inside writeHeader
 * matters. Gap characters '-' are written as ACE pads '*'.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.amplicons.cli.NucleotideCharSequence;
import com.melsato.amplicons.cli.reportalign.AlignLineLite;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.analysis.AlignLine;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AceWriter extends AlignmentWriterPlugin { // shared state makes this not thread safe!
    public static final String TYPE_NAME = "Ace";
    private static final String PREFERRED_FILE_EXTENSION = ".ace";
    /**
     * Holds only the preferred ".ace" extension; LinkedHashSet keeps insertion order.
     */
    private static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS = new LinkedHashSet<String>(Arrays.asList(new String[]{PREFERRED_FILE_EXTENSION}));
    private final Log log = LogFactory.getLog(this.getClass());

    /**
     * Uses the 12-hour "hh" field with no AM/PM marker; the formatted text becomes the DS TIME
     * value.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE MMM dd hh:mm:ss yyyy");
    private static final int SEQ_BLOCK_WIDTH = 50; // Bases per sequence line.
    private static final int FAKE_QUAL_SCORE = 30; // Constant quality score value.
    private static final char FORWARD_ORIENTATION_CODE = 'U'; // Strand + or possibly unknown orientation.
    private static final char REVERSE_ORIENTATION_CODE = 'C'; // Strand - or reverse complement

    /**
     * First element of the filtered iterator; its padded sequence sets the contig columns, and its
     * range begin is the origin for every AF offset.
     */
    private AlignLineLite refSeq;

    private String customDateStamp;
    private String referenceNameAsPrinted;
    private int readCount; // number of non-reference reads
    private int numColumns;
    /**
     * Null until calcReferenceAsContig runs, so getConsensusAlignLen before printReferenceAsContig
     * throws NullPointerException.
     */
    private String referenceAsContigAlign;


    /**
     * getNewInstance creates a new object through this constructor, so each report works on its
     * own set of fields.
     */
    private AceWriter(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator) {
        super(TYPE_NAME, PREFERRED_FILE_EXTENSION, ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, guiAlignmentIterator);
    }

    @Override
    public final AlignmentWriterPlugin getNewInstance (AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator) {
        return new AceWriter(notes, callerIsAvaGui, guiAlignmentIterator);
    }

    public AceWriter () {
        this(null, false, null);
    }

    @Override
    protected final void writeReport(final AlignmentReportNotes notes, final ResettableIterator<AlignLineLite> filteredAlignmentsIt, final Writer writer) {
        // Rewinds so that the emptiness check and the choice of reference both start at the first
        // element.
        filteredAlignmentsIt.reset();

        if (! filteredAlignmentsIt.hasNext()) {
            String msg = "Can not write report without any alignments!";
            log.error(msg);
            throw new RuntimeException(msg);
        }

        final int wrappingWidth = notes.getWrappingWidth();
        // Checked only when the JVM runs with assertions enabled.
        assert (wrappingWidth <= 60) : "Wrapping width must be in the range 1..60.";

        refSeq = filteredAlignmentsIt.next();
        // The contig gets one column per character of the reference's padded sequence, including
        // its margins.
        numColumns = refSeq.getAlignReadCollapsedWithMargins().length();
        {
            readCount = 0;
            // Counting pass: a reference followed by 4 reads leaves readCount at 4, and the AS and
            // CO lines then report 5.
            while (filteredAlignmentsIt.hasNext()) {
                filteredAlignmentsIt.next();
                readCount++;
            }
        }
        // Rewind needed because writeHeader and the entry pass both read again from the first
        // element.
        filteredAlignmentsIt.reset();

        final AnnotationReporter annotReporter = this.getAnnotationReporter();
        try {
            // The whole header, including the reference's RD entry, must come before the per-read
            // entries.
            writeHeader(writer, filteredAlignmentsIt);

            printRealReadSeqEntries(writer, filteredAlignmentsIt, annotReporter);

        } catch (IOException e) {
            // IOException is wrapped because writeReport declares no checked exceptions.
            log.error(e);
            throw new RuntimeException(e);

        } finally {
            try {
                // Runs whether or not writing failed; a close failure also becomes a
                // RuntimeException and replaces any exception from the try block.
                if (null != annotReporter) annotReporter.close();
            } catch (IOException e) {
                log.error(e);
                throw new RuntimeException(e);
            }
        }
    }

    public final void writeHeader (Writer writer, final ResettableIterator<AlignLineLite> filteredAlignmentsIt) throws IOException {
        // Whitespace becomes '_' because ACE fields are separated by spaces; the name comes from
        // the notes, not from the first alignment line.
        referenceNameAsPrinted = this.getNotes().getRefSeq().getName().replaceAll("\\s", "_");

        // Order matters: printReferenceAsContig computes the padded reference, and printBSLine and
        // printRefSeqEntry then read it.
        printHeader();
        printReferenceAsContig();
        printReferenceAsRead();
        printRealReads(filteredAlignmentsIt);
        printBSLine();
        // Must run before any DS line; printRefSeqEntry and later printRealReadSeqEntries read
        // customDateStamp.
        setCustomDateStamp();
        printRefSeqEntry(); 
    }

    public static SimpleDateFormat getDateFormatter () {
        return FORMATTER;
    }

    private void setCustomDateStamp () {
        Date dNow = new Date();
        customDateStamp = getDateFormatter().format(dNow);
    }

    /**
     * Adds one so the reference counts as a read, e.g. 4 real reads give 5.
     */
    private int getReadCount () { return readCount + 1; } // includes the reference read
    private int getColumns () { return numColumns; }
    private int getConsensusAlignLen () { return referenceAsContigAlign.length(); }
    private int getNumContigs () { return 1; }
    private char getContigOrientation () { return FORWARD_ORIENTATION_CODE; }

    private void printBSLine () throws IOException {
        // Base segment: the whole consensus range is taken from the reference read.
        // -------------- Prints: 1, startBasePairPos [1-based], endBasePairPos [1-based]
        writeln("BS 1 " + getConsensusAlignLen() + " " + referenceNameAsPrinted);
        writeln();
    }

    private void printHeader () throws IOException {
        writeln("AS " + getNumContigs() + " " + getReadCount());
    }

    private void calcReferenceAsContig() {
        StringBuilder sb = new StringBuilder();
        final NucleotideCharSequence ns = refSeq.getAlignReadCollapsedWithMargins();
        // Copies the reference column by column, turning each '-' into '*', e.g. "AC-GT" becomes
        // "AC*GT".
        for(int visCol=0 ; visCol < getColumns(); visCol++) {
            final char refValue = ns.charAt(visCol);
            if ('-'==refValue) {
                sb.append ("*");
            } else {
                sb.append (refValue);
            }
        }
        referenceAsContigAlign = sb.toString();
    }

    public final void printReferenceAsContig () throws IOException {
        calcReferenceAsContig();
        final String consensusAlign = referenceAsContigAlign;
        // Record fields: contig name, padded length, read count including the reference, one base
        // segment, and orientation U.
        writeln("CO Contig1 " + consensusAlign.length() + " " + getReadCount() + " 1 " + getContigOrientation());
        printSeqBlocks(consensusAlign, SEQ_BLOCK_WIDTH);
        writeln("BQ");
        printFakeQualityScores(consensusAlign, SEQ_BLOCK_WIDTH);
    }


    /**
     * The reference starts at contig column 1 because the contig is the reference itself.
     */
    private void printReferenceAsRead () throws IOException {
        // The integer following the orientation (U) indicates where the read starts relative to the global consensus.
        printAFLine(referenceNameAsPrinted, getContigOrientation(), 1);
    }

                
    private void printAFLine (String readId, char orientation, int firstNonGapCol) throws IOException {
        writeln("AF " + readId + " " + orientation + " " + firstNonGapCol);
    }


    /**
     * Writes one score per non-pad base, separated by spaces, and ends a line after every maxLen
     * scores or after the last one. For example, 120 bases with maxLen 50 give lines of 50, 50 and
     * 20 scores, then a blank line. With no bases, only the blank line is written.
     */
    private void printFakeQualityScores (String sequence, int maxLen) throws IOException {
        int currPos = 0;
        // Pads ('*') get no quality score; one score is written per remaining base.
        final String ungappedSeq = sequence.replaceAll("\\*", "");
        final int realPosCount = ungappedSeq.length();
        int linePos = 0;
        while (currPos <= (realPosCount-1)) {
            currPos++;
            linePos++;           
            // A line break is written instead of the trailing space when the line is full or the
            // final base is reached.
            if (   (linePos != maxLen) && !(currPos == realPosCount)   ) {
                write (Integer.toString(FAKE_QUAL_SCORE));
                write (" ");
            } else {
                writeln (Integer.toString(FAKE_QUAL_SCORE));
                linePos = 0;
            }
        }
        writeln();
    }


    /**
     * Splits the sequence into lines of maxLen characters. For example, length 120 with width 50
     * gives substrings [0,50), [50,100) and [100,120), then a blank line. An empty sequence yields
     * only the blank line.
     */
    private void printSeqBlocks (String sequence, int maxLen) throws IOException {
        int currPos = 0;
        final int maxPos = sequence.length() - 1;
        while (currPos <= maxPos ) {
            int blockLen = maxLen;
            // If the remainder is shorter than a full block...
            if ((currPos + blockLen - 1) > maxPos) {
                // Shortens the last block to the remaining characters, so substring stays within
                // bounds.
                blockLen = (maxPos - currPos + 1);
            }
            String block = sequence.substring(currPos, currPos + blockLen);
            writeln(block);
            currPos += blockLen;
        }
        writeln();
    }

    private void printRealReads (ResettableIterator<AlignLineLite> filteredAlignmentsIt) throws IOException {
        // Restarts at the first element and discards it, because the reference already received
        // its own AF line.
        filteredAlignmentsIt.reset();
        filteredAlignmentsIt.next();
        int row = 0;
        while (filteredAlignmentsIt.hasNext()) {
            AlignLineLite line = filteredAlignmentsIt.next();
            printAlignLineAsRead(row++, line);
        }
    }

    private void printAlignLineAsRead (int row, AlignLineLite line) throws IOException {
        String readId = line.getReadName().replaceAll("\\s", "_");
        // Strand -1 maps to 'C'; any other value maps to 'U'.
        char orientation = (-1 == line.getStrand()) ? REVERSE_ORIENTATION_CODE : FORWARD_ORIENTATION_CODE;
        // The offset is relative to the reference range begin, plus one. For example, a read
        // beginning at 25 against a reference beginning at 10 starts at column 16.
        printAFLine(
            readId,
            orientation,
            line.getGapCollapsedRefRangeBegin() - refSeq.getGapCollapsedRefRangeBegin() + 1  /*+ 1 for 1-based numbering */
        );
    }


    /**
     * The read-info count and the flags are both written as 0.
     */
    private void printRDLine (String name, int alignLen) throws IOException {
        /*
        RD <read name> <padded length> <number of_read_info items> <flags> 
        ------------- padded length: total number of characters contained in the read's sequence.
        */
        writeln("RD " + name + " " + alignLen + " 0 0");
    }


    private void printQALine (int alignLen) throws IOException {
        /*
        QA <read qual start> <read qual end> <read align start> <read align end> 
        --------------- here the whole read is used for both ranges.
        */
        writeln("QA 1 " + alignLen + " 1 " + alignLen);
    }


    private void printDSLine (String name) throws IOException {
        // The read name is used for both the chromat and the PHD file names. If setCustomDateStamp
        // has not run yet, Java string concatenation prints TIME as "null".
        writeln("DS CHROMAT_FILE: " + name + " PHD_FILE: " + name + ".phd.1" + " TIME: " + customDateStamp);
    }


    private void printRefSeqEntry () throws IOException {
        // The padded contig alignment serves as the reference read sequence.
        printSeqEntry(referenceNameAsPrinted, getConsensusAlignLen(), referenceAsContigAlign);
    }


    private void printRealReadSeqEntries (final Writer writer, final ResettableIterator<AlignLineLite> filteredAlignmentsIt, final AnnotationReporter annotReporter) throws IOException {
        filteredAlignmentsIt.reset();
        // Visits every line, including the reference, so the annotation reporter sees all of them.
        while (filteredAlignmentsIt.hasNext()) {
            AlignLineLite line = filteredAlignmentsIt.next();

            if (null != annotReporter) {
                // Called before the reference check so the reference line is also written to the
                // annotation report.
                annotReporter.writeLine(line);
            }
            // The reference's RD entry was already written by printRefSeqEntry in writeHeader.
            if (line.isReferenceLine()) continue;

            String lineStr = line.getAlignReadCollapsedWithMargins().toString(); 
            final int alignLen = lineStr.length();
            char[] buf = new char[alignLen];
            // Rewrites gap characters as pads, e.g. "AC-GT" becomes "AC*GT", matching the format
            // that printSeqEntry expects.
            for (int i=0; i<alignLen; i++) {
                buf[i] = lineStr.charAt(i);
                if ('-'==buf[i]) buf[i]='*';
            }
            lineStr = new String(buf);
            printSeqEntry (
                line.getReadName().replaceAll("\\s", "_"),
                lineStr.length(),
                lineStr
            );
        }
    }

    /**
     * Writes RD, the sequence blocks, QA and DS in that order; reads get no BQ quality block.
     */
    private void printSeqEntry (String name, int alignLen, String align) throws IOException {
            // gaps in align are expected to be '*' already
        printRDLine(name, alignLen);
        printSeqBlocks(align, SEQ_BLOCK_WIDTH);
        printQALine(alignLen);
        printDSLine(name);
    }
 
}
