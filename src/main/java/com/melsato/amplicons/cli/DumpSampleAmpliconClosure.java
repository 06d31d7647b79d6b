/*
 * Writes one "assoc -sample" command for each sample that has amplicons, with a tab-separated
 * here-document of amplicon name and canonical reference, ending at HERE_TERMINATOR. Samples are
 * sorted with PrimaryProjectDataRecordComparator before writing. Samples with no amplicons are
 * skipped.
 */
package com.melsato.amplicons.cli;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.Sample;
import com.melsato.io.csv.CSVWriterWrapper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DumpSampleAmpliconClosure implements Closure<Writer> {
    private final CliUtils _cliUtils;
    private final AmpliconProject _project;
    
    /**
     * The header's column order must match the cells written by dumpAmpliconRow.
     */
    private static void dumpSampleHeader(final CSVWriter csvWriter) {
        csvWriter.writeNext(new String[] { "amplicon", "ofRef" });
    }
    
    private static void dumpAmpliconRow(final CliUtils cliUtils, final Amplicon amplicon, final CSVWriter csvWriter) {
        final String[] row = new String[] {
                amplicon.getName(),
                cliUtils.getCanonical(amplicon.getReferenceSeq())
        };
        csvWriter.writeNext(row);
    }
    
    private static void dumpSample(final CliUtils cliUtils, final Sample sample, final Writer writer) throws IOException {
        final String sampleName = cliUtils.quote(sample.getName());
        writer.write("assoc -sample " + sampleName + " -file - ");
        writer.write("<< HERE_TERMINATOR\n");
        
        final CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
        dumpSampleHeader(csvWriter);
        for (final Amplicon amplicon : sample.getAmplicons()) {
            dumpAmpliconRow(cliUtils, amplicon, csvWriter);
        }
        
        writer.write("HERE_TERMINATOR\n");
    }
    
    public DumpSampleAmpliconClosure(final CliUtils cliUtils, final AmpliconProject project) {
        _cliUtils = cliUtils;
        _project = project;
    }

    @Override
    public void execute(final Writer writer) {
        try {
            final Collection<Sample> unsortedSamples = _project.getSamples();
            final List<Sample> sortedSamples = new ArrayList<Sample>(unsortedSamples);
            Collections.sort(sortedSamples, new PrimaryProjectDataRecordComparator());
            final int numSamples = sortedSamples.size();
            
            int i = 0;
            for (final Sample sample : sortedSamples) {
                // i is incremented before the skip, so it counts position in the sorted list,
                // skipped samples included, and the separator is omitted only after the list's
                // last sample.
                ++i;
                if (sample.getAmplicons().isEmpty()) continue;
                dumpSample(_cliUtils, sample, writer);
                if (i != numSamples) {
                    writer.write('\n');
                }
            }
        } catch (final IOException e) {
            throw new CommandException("I/O problem dumping references");
        }
    } 
}
