/*
 * Writes an annotation table next to the report by delegating to a TableWriter instance built with
 * the same notes, GUI flag and iterator. The constructor opens the annotation file and writes the
 * table header at once, and each writeLine passes one line with width -1 and a null writer. The
 * notes must name a report file, since the annotation path is derived from it.
 */
package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.amplicons.cli.reportalign.AlignLineLite;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.analysis.AlignLine;
import com.melsato.collections.registry.FileFilterPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AnnotationReporter {
	 private boolean isAlignmentofIndividualReads;
	 private String sampleName;
	 private TableWriter tableWriterDelegate;

	 public AnnotationReporter(boolean callerIsGUI, AlignmentReportNotes notes, ResettableIterator<AlignLine> dummyAlignmentIterator) throws IOException {
		 isAlignmentofIndividualReads = notes.getAlignGroup().isAlignmentofIndividualReads();
		 sampleName = notes.getSample().getName();
		 // Annotation path is the report path, then "_annot" for GUI callers, then the notes'
		 // annotation suffix.
		 final File outputFile = new File(notes.getReportFilename().getAbsolutePath()+(callerIsGUI? "_annot" : "")+notes.getAnnotationFileSuffix());		
		 tableWriterDelegate = (TableWriter) new TableWriter(FileFilterPlugin.UsagePlurality.bothCliAndGUI).getNewInstance(notes, callerIsGUI, dummyAlignmentIterator);
		 tableWriterDelegate.writeHeader(new FileWriter(outputFile));
	 }
	 
	 public final void writeLine(AlignLineLite line) throws IOException {
		 tableWriterDelegate.writeLine(sampleName, isAlignmentofIndividualReads, line, -1, null);
	 }
	 
	 public final void close() throws IOException {
		 tableWriterDelegate.close();
	 }
}
