/*
 * Produces plain-text SAM output by supplying the writer factory step that SamBamWriter's
 * beforeReport calls once the header is built. It registers the SAM type name and the .sam
 * extension, and getNewInstance makes configured copies from a no-argument prototype.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.analysis.AlignLine;

import java.util.Arrays;
import java.util.LinkedHashSet;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;

public class SamWriter extends SamBamWriter {
    public static final String TYPE_NAME = "SAM";

    private static final String PREFERRED_FILE_EXTENSION = ".sam";

    private static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS = new LinkedHashSet<String>(Arrays.asList(PREFERRED_FILE_EXTENSION));

    private SamWriter(final AlignmentReportNotes notes, final boolean callerIsAvaGui, final ResettableIterator<AlignLine> guiAlignmentIterator) {
        super(TYPE_NAME, PREFERRED_FILE_EXTENSION, ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, guiAlignmentIterator);
    }

    @Override
    public final AlignmentWriterPlugin getNewInstance(final AlignmentReportNotes notes, final boolean callerIsAvaGui, final ResettableIterator<AlignLine> guiAlignmentIterator) {
        return new SamWriter(notes, callerIsAvaGui, guiAlignmentIterator);
    }

    public SamWriter() {
        this(null, false, null);
    }

    @Override
    protected final SAMFileWriter makeWriter(SAMFileHeader header) {
        // The false argument tells the factory that records are not presorted, and the file comes
        // from the report notes.
        return new SAMFileWriterFactory().makeSAMWriter(header, false, this.getNotes().getReportFilename());
    }
}
