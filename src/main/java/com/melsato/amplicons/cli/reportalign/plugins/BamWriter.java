/*
 * BAM variant of SamBamWriter: supplies the type name and the single ".bam" extension, and builds
 * the samtools file writer for the report file. A public no-argument constructor yields an
 * instance with null notes, used to call getNewInstance, which creates configured writers.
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

public class BamWriter extends SamBamWriter {
	public static final String TYPE_NAME = "BAM";	
	private static final String PREFERRED_FILE_EXTENSION = ".bam";
	private static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS = new LinkedHashSet<String>(Arrays.asList(PREFERRED_FILE_EXTENSION));
	
	private BamWriter(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator) {
		super(TYPE_NAME, PREFERRED_FILE_EXTENSION, ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, guiAlignmentIterator);
	}
	
	@Override
	public final AlignmentWriterPlugin getNewInstance(AlignmentReportNotes notes, boolean callerIsAvaGui, ResettableIterator<AlignLine> guiAlignmentIterator) {
		return new BamWriter(notes, callerIsAvaGui, guiAlignmentIterator);
	}
	
	public BamWriter() { 
		this(null, false, null); 
	}
	
	@Override
	protected final SAMFileWriter makeWriter(final SAMFileHeader header) {
		final SAMFileWriterFactory factory = new SAMFileWriterFactory();
		final boolean mustBuildIndex = true;
		factory.setCreateIndex(mustBuildIndex);
		final boolean mustCreateMd5File = false;
		factory.setCreateMd5File(mustCreateMd5File);
		//TODO add samtools tag to header
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		final boolean presorted = false;
		SAMFileWriter fileWriter = factory.makeBAMWriter(header, presorted, getNotes().getReportFilename());
		return fileWriter;
	}
}
