/*
 * Writes alignment lines as a delimited table with one row per line, and emits a header row just
 * before each reference line. Instances built with no notes and no iterator are registry
 * placeholders. getNewInstance builds working writers, and their init fixes the column keys from
 * the notes. A caller then runs writeHeader, which picks CSV or TSV and wraps the Writer, then
 * writeLine for each line, then close. Strand, count and read coordinate cells come from
 * FastaWriter's shared mappers, so the cell order in writeLine must match colKeys.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.TableFormat;
import com.melsato.amplicons.cli.reportalign.AlignLineLite;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.analysis.AlignLine;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableWriter extends AlignmentWriterPlugin {

    private static final Log log = LogFactory.getLog(TableWriter.class);

    public static final String TYPE_NAME = "Table";
    public static final String PREFERRED_FILE_EXTENSION = ".txt";
    /**
     * The generic table accepts both .txt and .csv. The delimiter is chosen later, in writeHeader,
     * from the notes or the file suffix.
     */
    public static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS =
            new LinkedHashSet<>(Arrays.asList(PREFERRED_FILE_EXTENSION, ".csv"));
    /**
     * Column names for the header row. The array length also sizes every row in writeLine.
     */
    private String[] colKeys;
    /**
     * Stays null until writeHeader runs, so writeLine and close depend on writeHeader having been
     * called first.
     */
    private CSVWriter csvWriter;
    private CliUtilsImpl cliUtils;
    private boolean mustWriteSequences;

    private TableWriter(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator, UsagePlurality usePlurality) {
        super(TYPE_NAME, PREFERRED_FILE_EXTENSION, ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, guiAlignmentIterator);
        init(usePlurality);
    }

    protected TableWriter(String typeName, String preferredFileExt, LinkedHashSet<String> acceptableFileExts,
                          AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator, UsagePlurality usePlurality) {
        super(typeName, preferredFileExt, acceptableFileExts, notes, callerIsAvaGui, guiAlignmentIterator);
        init(usePlurality);
    }

    private void init(UsagePlurality usePlurality) {
        setUsagePlurality(usePlurality);
        AlignmentReportNotes notes = getNotes();
        // Only the case where both are null counts as a placeholder. The else branch dereferences
        // notes, so it needs notes to be non-null.
        if (null == notes && null == getGuiAlignmentIterator()) {
            // Constructing a dummy (registry) object
            colKeys = null;
            csvWriter = null;
            cliUtils = null;
            mustWriteSequences = false;
        } else {
            // Constructing a non-dummy object from the notes passed by the caller
            assert (!(getUsagePlurality() == UsagePlurality.cliOnly && isCallerAvaGui()))
                    : "unexpected: caller is GUI but usage plurality is CLI only.";
            mustWriteSequences = notes.getMustWriteSequencesInAnnotation();
            // Individual read alignments get a ConsensusLabel column, giving 10 columns. Grouped
            // alignments instead get ForwardCount and ReverseCount after Strand, giving 11. Either
            // way, Alignment is appended when sequences are written.
            if (notes.getAlignGroup().isAlignmentofIndividualReads()) {
                colKeys = ("Accno#Sample#Amplicon#ConsensusLabel#Strand#RefStart#RefEnd#ReadStart#ReadEnd#AlignedReadBases" +
                        (mustWriteSequences ? "#Alignment" : "")).split("#");
            } else {
                colKeys = ("Accno#Sample#Amplicon#Strand#ForwardCount#ReverseCount#RefStart#RefEnd#ReadStart#ReadEnd#AlignedReadBases"
                        + (mustWriteSequences ? "#Alignment" : "")).split("#");
            }
            cliUtils = new CliUtilsImpl();
            FastaWriter.getHeaderLineFormatter();
        }
    }

    @Override
    public AlignmentWriterPlugin getNewInstance(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator) {
        // The new working writer inherits this placeholder's usage plurality.
        return new TableWriter(notes, callerIsAvaGui, guiAlignmentIterator, getUsagePlurality());
    }

    protected TableWriter(UsagePlurality usePlurality) {
        this(null, false, null, usePlurality);
    }

    @Override
    public final void writeHeader(final Writer writer) throws IOException {
        assert null != writer : "Expected a valid Writer object.";
        // An explicit format in the notes wins. Otherwise a suffix ending in .csv, in any case,
        // selects CSV, and everything else falls back to TSV. For example, no format with suffix
        // report.CSV gives CSV, while neither being set gives TSV.
        final ArgValidators.TableOutputFormat tofNullable = getNotes().getTableOutputFormatNullable();
        final String annotationFileSuffixNullable = getNotes().getAnnotationFileSuffix();
        TableFormat tableFormat = TableFormat.TSV;
        if (null != tofNullable) {
            tableFormat = tofNullable.equals(ArgValidators.TableOutputFormat.Csv) ? TableFormat.CSV : TableFormat.TSV;
        } else if (null != annotationFileSuffixNullable) {
            if (annotationFileSuffixNullable.toLowerCase().endsWith(".csv"))
                tableFormat = TableFormat.CSV;
            else
                tableFormat = TableFormat.TSV;
        }
        csvWriter = cliUtils.getCsvWriter(tableFormat, writer);
    }

    @Override
    public final void writeLine(String sampleName, boolean isAlignmentofIndividualReads, AlignLineLite alignLineLite,
                                int wrappingWidth, Writer writer) throws IOException {
        // col must end equal to colKeys.length. That holds only when isAlignmentofIndividualReads
        // agrees with the alignment group used in init: 3+2+5 cells against 10 keys, or 3+3+5
        // against 11. Otherwise the row overflows or keeps a null cell.
        String[] colVals = new String[colKeys.length];
        int col = 0;
        colVals[col++] = alignLineLite.getReadName();
        colVals[col++] = sampleName;
        String ampliconName = null;
        // Reference lines leave the Amplicon cell null.
        if (!alignLineLite.isReferenceLine()) {
            ampliconName = alignLineLite.getAmpliconName();
        }
        colVals[col++] = ampliconName;
        // map() reads the read-type flag that call() last set on each shared mapper
        for (FastaWriter.AbstractMapper mapper : FastaWriter.getHeaderLineFormatter()) {
            mapper.call(isAlignmentofIndividualReads, alignLineLite);
        }

        // These branch cells must follow the same order as the matching colKeys list chosen in
        // init.
        if (isAlignmentofIndividualReads) {
            colVals[col++] = alignLineLite.getConsLabel();
            colVals[col++] = FastaWriter.getStrandMapper().map(alignLineLite);
        } else {
            colVals[col++] = FastaWriter.getStrandMapper().map(alignLineLite);
            colVals[col++] = FastaWriter.getForwardCountMapper().map(alignLineLite);
            colVals[col++] = FastaWriter.getReverseCountMapper().map(alignLineLite);
        }

        // Reference coordinates are written as plain decimal strings.
        colVals[col++] = "" + alignLineLite.getRefCoordBegin();
        colVals[col++] = "" + alignLineLite.getRefCoordEnd();
        colVals[col++] = FastaWriter.getReadStartMapper().map(alignLineLite);
        colVals[col++] = FastaWriter.getReadEndMapper().map(alignLineLite);
        colVals[col++] = FastaWriter.getAlignedReadBasesMapper().map(alignLineLite);
        if (mustWriteSequences) {
            // Fills the trailing Alignment column, which exists only when mustWriteSequences was
            // set in init.
            CharSequence alignReadCollapsed = alignLineLite.getAlignReadCollapsedWithMargins();
            colVals[col++] = alignReadCollapsed.toString();
        }
        // A reference line writes the header row right before its own row, so the header repeats
        // before each reference line in the output.
        if (alignLineLite.isReferenceLine())
            csvWriter.writeNext(colKeys);
        csvWriter.writeNext(colVals);
    }

    /**
     * The CSV writer is closed only when a report filename is set. With no filename the caller
     * keeps ownership of the underlying Writer. A failed close is logged and thrown.
     */
    @Override
    protected final void close() throws IOException {
        if (null != getNotes().getReportFilename()) {
            try {
                csvWriter.close();
            } catch (IOException e) {
                log.error(e);
                throw e;
            }
        }
    }
}
