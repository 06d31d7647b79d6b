/*
 * Carries the settings for producing one alignment report: the source alignment file and its
 * group, the sample and reference, an amplicon filter, a reference range with margin and wrapping
 * width, the annotation options, a table format, and the destination. The constructor sets
 * everything through the setters and leaves the output stream and the gap information null for
 * later setters to fill. The destination is either a report file fixed at construction or an
 * output stream set afterwards, and assertions check that both are not set. Whether an annotation
 * file is produced depends only on whether the suffix is null.
 */
package com.melsato.amplicons.cli.reportalign;

import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.AlignGroup;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;

public class AlignmentReportNotes {
    private ArgValidators.ReadType readType;
    private File alignmentFile;
    private AlignGroup alignGroup;
    private Sample sample;
    private ReferenceSequence refSeq;
    /**
     * Stores the collection it is handed, not a copy, so later changes by the caller show up here.
     */
    private Collection<Amplicon> ampliconFilter;
    private int refStart;
    private int refEnd;
    private int reportMargin;
    private int wrappingWidth;
    /**
     * Can only be set at construction, because its setter is private.
     */
    private File reportFilename;
    /**
     * Null until setOutputStream is called, since the constructor never sets it.
     */
    private OutputStream outputStream;
    private String annotationFileSuffix;
    /**
     * Stored independently of annotationFileSuffix, so the flag is kept even when no annotation
     * file is generated.
     */
    private boolean mustWriteSequencesInAnnotation;
    private ArgValidators.TableOutputFormat tableOutputFormatNullable;
    
    /**
     * Gap information for the report; null until set.
     */
    private GapCollapsedAlignLineIterator.GapInformation gapInfo;

    /**
     * If a non-null reportFilename is passed here, a later setOutputStream call fails its
     * assertion when assertions are enabled.
     */
    public AlignmentReportNotes(
                    ArgValidators.ReadType readType, 
                    File alignmentFile, 
                    AlignGroup alignGroup,
                    Sample sample, 
                    ReferenceSequence refSeq,
                    Collection<Amplicon> ampliconFilter,
                    int refStart, 
                    int refEnd, 
                    int reportMargin, 
                    int wrappingWidth, 
                    File reportFilename,
                    String annotationFileSuffix,
                    boolean mustWriteSequencesInAnnotation,
                    ArgValidators.TableOutputFormat tableOutputFormatNullable
                    )
    { 
        // Going through the setters keeps their checks in force; setReportFilename runs while
        // outputStream is still null, so its assertion holds during construction.
        this.setReadType(readType);
        this.setAlignmentFile(alignmentFile);
        this.setAlignGroup(alignGroup);
        this.setSample(sample);
        this.setRefSeq(refSeq);
        this.setAmpliconFilter(ampliconFilter);
        this.setRefStart(refStart);
        this.setRefEnd(refEnd);
        this.setReportMargin(reportMargin);
        this.setWrappingWidth(wrappingWidth);
        this.setReportFilename(reportFilename);
        this.setAnnotationFileSuffix(annotationFileSuffix);
        this.setMustWriteSequencesInAnnotation(mustWriteSequencesInAnnotation);
        this.setTableOutputFormatNullable(tableOutputFormatNullable);
        this.gapInfo = null;
    }
    /**
     * @param ampliconFilter the ampliconFilter to set
     */
    public final void setAmpliconFilter(Collection<Amplicon> ampliconFilter) {
        this.ampliconFilter = ampliconFilter;
    }
    /**
     * @return the ampliconFilter
     */
    public final Collection<Amplicon> getAmpliconFilter() {
        return ampliconFilter;
    }
    public final void setAlignGroup(AlignGroup alignGroup) {
        this.alignGroup = alignGroup;
    }
    public final AlignGroup getAlignGroup() {
        return alignGroup;
    }
    public final void setAlignmentFile(File alignmentFile) {
        this.alignmentFile = alignmentFile;
    }
    public final File getAlignmentFile() {
        return alignmentFile;
    }
    public final void setSample(Sample sample) {
        this.sample = sample;
    }
    public final Sample getSample() {
        return sample;
    }
    public final void setRefSeq(ReferenceSequence refSeq) {
        this.refSeq = refSeq;
    }
    public final ReferenceSequence getRefSeq() {
        return refSeq;
    }
    public final void setReadType(ArgValidators.ReadType readType) {
        this.readType = readType;
    }
    public final ArgValidators.ReadType getReadType() {
        return readType;
    }
    public final void setRefStart(int refStart) {
        this.refStart = refStart;
    }
    public final int getRefStart() {
        return refStart;
    }
    public final void setRefEnd(int refEnd) {
        this.refEnd = refEnd;
    }
    public final int getRefEnd() {
        return refEnd;
    }
    public final void setReportMargin(int reportMargin) {
        this.reportMargin = reportMargin;
    }
    public final int getReportMargin() {
        return reportMargin;
    }
    
    /**
     * @param wrappingWidth the wrappingWidth to set
     */
    public final void setWrappingWidth(int wrappingWidth) {
        this.wrappingWidth = wrappingWidth;
    }
    /**
     * @return the wrappingWidth
     */
    public final int getWrappingWidth() {
        return wrappingWidth;
    }
    public final void setGapInfo(GapCollapsedAlignLineIterator.GapInformation gapInfo) {
        this.gapInfo = gapInfo;
    }
    public final GapCollapsedAlignLineIterator.GapInformation getGapInfo() {
        return gapInfo;
    }
    /**
     * The file the report is dumped to. Not expected together with an output stream.
     */
    private void setReportFilename(File reportFilename) {
        // This check runs only with assertions enabled; otherwise the filename is stored whatever
        // the stream holds.
        assert null == getOutputStream() : 
            "unexpected: preparing to dump to " + getReportFilename() + " but " +
            "an output stream was already set.";
        this.reportFilename = reportFilename;
    }
    public final File getReportFilename() {
        return reportFilename;
    }
    public final void setOutputStream(OutputStream stream) {
        // A stream can be set only if null was passed for reportFilename at construction; with
        // assertions disabled the check is skipped and both destinations can be set.
        assert null == getReportFilename() : 
            "unexpected: prepared to dump to " + getReportFilename() + " but " +
            "an output stream was just set.";
        this.outputStream = stream;
    }
    public final OutputStream getOutputStream() {
        return outputStream;
    }
    /**
     * Return the suffix to use for the annotation file;
     * null when no annotation file is to be generated.
     */
    public final String getAnnotationFileSuffix() {
        return annotationFileSuffix;
    }
    public final void setAnnotationFileSuffix(String annotationFileSuffix) {
        this.annotationFileSuffix = annotationFileSuffix;
    }
    public final boolean getMustGenerateAnnotationFile() {
        // Worked out from the suffix on each call, so setting the suffix to null turns annotation
        // output off.
        return (null != getAnnotationFileSuffix());
    }
    /**
     * Whether the annotation file also includes the raw sequences.
     */
    public final void setMustWriteSequencesInAnnotation(boolean mustWrite) {
        this.mustWriteSequencesInAnnotation = mustWrite;
    }
    public final boolean getMustWriteSequencesInAnnotation() {
        return mustWriteSequencesInAnnotation;
    }
    /**
     * The table output format of the report; may be null.
     */
    public final void setTableOutputFormatNullable(ArgValidators.TableOutputFormat tableOutputFormat) {
        this.tableOutputFormatNullable = tableOutputFormat;
    }
    /**
     * The table output format of the report; may be null.
     */
    public final ArgValidators.TableOutputFormat getTableOutputFormatNullable() {
        return tableOutputFormatNullable;
    }
}
