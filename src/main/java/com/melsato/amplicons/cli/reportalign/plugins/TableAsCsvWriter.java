/*
 * Provides a table writer plugin variant whose output format is fixed to comma delimited. The
 * registry holds a guiOnly placeholder built with no notes or iterator. getNewInstance records the
 * CSV format in the caller's notes, then builds a working writer that keeps the same plurality.
 * The inherited writeHeader later reads that format to choose the CSV writer.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.analysis.AlignLine;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class TableAsCsvWriter extends TableWriter {

    public static final String TYPE_NAME = "Table (Comma delimited)";
    public static final String PREFERRED_FILE_EXTENSION = ".csv";
    /**
     * Holds only the preferred extension, so a file filter built from this set accepts only .csv
     * names.
     */
    public static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS = new LinkedHashSet<>
        (Arrays.asList(PREFERRED_FILE_EXTENSION));

    private TableAsCsvWriter(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator, UsagePlurality usePlurality) {
        super(TYPE_NAME, PREFERRED_FILE_EXTENSION, ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, guiAlignmentIterator, usePlurality);
    }

    /**
     * Sets the main output table format to CSV,
     * and returns a corresponding instance of this class.
     *
     * @return The AlignmentWriterPlugin reference
     */
    @Override
    public final AlignmentWriterPlugin getNewInstance(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator) {
        // Must happen before writeHeader runs on the returned writer, because writeHeader reads
        // this format from the notes. The notes must be non-null here.
        notes.setTableOutputFormatNullable(ArgValidators.TableOutputFormat.Csv);
        return new TableAsCsvWriter(notes, callerIsAvaGui, guiAlignmentIterator, getUsagePlurality());
    }

    protected TableAsCsvWriter(UsagePlurality usePlurality) {
        this(null, false, null, usePlurality);
        // Reached only through the registry. The assertion rejects any other plurality when
        // assertions are enabled.
        assert UsagePlurality.guiOnly == usePlurality : "unexpected use plurality: " + usePlurality;
    }


}
