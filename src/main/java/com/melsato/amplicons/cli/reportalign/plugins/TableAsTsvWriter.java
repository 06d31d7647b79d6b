/*
 * Provides a table writer plugin variant whose output format is fixed to tab delimited. The
 * registry holds a guiOnly placeholder with no notes or iterator. getNewInstance records the TSV
 * format in the caller's notes, then builds a working writer with the same plurality. The
 * inherited writeHeader later reads that recorded format.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.analysis.AlignLine;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class TableAsTsvWriter extends TableWriter {

    public static final String TYPE_NAME = "Table (Tab delimited)";
    /**
     * Tab delimited output still uses the .txt extension, the same preferred extension as the
     * generic table writer.
     */
    public static final String PREFERRED_FILE_EXTENSION = ".txt";
    public static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS = new LinkedHashSet<>(Arrays.asList(PREFERRED_FILE_EXTENSION));

    private TableAsTsvWriter(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator, UsagePlurality usePlurality) {
        super(TYPE_NAME, PREFERRED_FILE_EXTENSION, ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, guiAlignmentIterator, usePlurality);
    }

    /**
     * Sets the main output table format to TSV,
     * and returns a corresponding instance of this class.
     *
     * @return The AlignmentWriterPlugin reference
     */
    @Override
    public final AlignmentWriterPlugin getNewInstance(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator) {
        // Must precede writeHeader on the returned writer, which reads this format from the notes.
        // The notes must be non-null here.
        notes.setTableOutputFormatNullable(ArgValidators.TableOutputFormat.Tsv);
        return new TableAsTsvWriter(notes, callerIsAvaGui, guiAlignmentIterator, getUsagePlurality());
    }

    protected TableAsTsvWriter(UsagePlurality usePlurality) {
        this(null, false, null, usePlurality);
        // Reached only through the registry. Any plurality other than guiOnly fails here when
        // assertions are enabled.
        assert UsagePlurality.guiOnly == usePlurality : "unexpected use plurality: " + usePlurality;
    }

}
