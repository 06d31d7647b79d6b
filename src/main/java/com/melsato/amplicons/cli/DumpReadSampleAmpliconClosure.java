/*
 * Writes "assoc" script commands that link each read data record to its non-multiplexed samples.
 * Each sample is classified by isAllAmpliconsAssociated. A sample whose amplicons are all covered
 * by the read data is listed by name only, in one table. Every other sample is written in a second
 * table, one row per amplicon actually associated. Read data are visited in the project's
 * collection order without sorting, with a '\n' written after every record except the last.
 */
package com.melsato.amplicons.cli;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.Sample;
import com.melsato.io.csv.CSVWriterWrapper;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedList;

public final class DumpReadSampleAmpliconClosure implements Closure<Writer> {
    private final CliUtils _cliUtils;
    private final AmpliconProject _project;
    
    /**
     * Returns true when every amplicon of the sample is among the read data's amplicons for it;
     * extra read amplicons don't matter, and a sample with no amplicons returns true. Example:
     * sample {a,b}, read {a} → false.
     */
    private static boolean isAllAmpliconsAssociated(final ReadData readData, final Sample sample) {
        final Collection<Amplicon> amplicons = sample.getAmplicons();
        final Collection<Amplicon> readAmplicons = readData.getAmpliconsForNonMuxSample(sample);
        for (final Amplicon amplicon : amplicons) {
            if (readAmplicons.contains(amplicon)) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Writes a one-column table of sample names, used when each listed sample's whole amplicon set
     * is covered.
     */
    private static void dumpSampleAssoc(final CliUtils cliUtils, final ReadData readData, final Collection<Sample> samples, final Writer writer) throws IOException {
        final String readDataName = cliUtils.quote(readData.getName());
        
        writer.write("assoc -readData " + readDataName + " ");
        writer.write("-file - << HERE_TERMINATOR\n");
        final CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
    
        csvWriter.writeNext(new String[] { "sample" });
        for (final Sample sample : samples) {
            csvWriter.writeNext(new String[] { sample.getName() });
        }
        
        writer.write("HERE_TERMINATOR\n");
    }
    
    /**
     * Writes one row per sample and associated amplicon, so partially covered samples list exactly
     * the amplicons this read data has for them.
     */
    private static void dumpFullAssoc(final CliUtils cliUtils, final ReadData readData, final Collection<Sample> samples, final Writer writer) throws IOException {
        final String readDataName = cliUtils.quote(readData.getName());
        
        writer.write("assoc -readData " + readDataName + " ");
        writer.write("-file - << HERE_TERMINATOR\n");
        final CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
    
        csvWriter.writeNext(new String[] { "sample", "amplicon", "ofRef" });
        for (final Sample sample : samples) {
            final Collection<Amplicon> amplicons = readData.getAmpliconsForNonMuxSample(sample);
            for (final Amplicon amplicon : amplicons) {
                final String[] row = new String[] {
                        sample.getName(),
                        amplicon.getName(),
                        cliUtils.getCanonical(amplicon.getReferenceSeq())
                };
                csvWriter.writeNext(row);
            }
        }
        
        writer.write("HERE_TERMINATOR\n");
    }
    
    private static void dumpReadData(final CliUtils cliUtils, final ReadData readData, final Writer writer) throws IOException {
        // LinkedList keeps both groups in the order getNonMuxSamples returned them.
        final Collection<Sample> sampleAssoc = new LinkedList<Sample>();
        final Collection<Sample> fullAssoc = new LinkedList<Sample>();
        
        final Collection<Sample> samples = readData.getNonMuxSamples();
        for (final Sample sample : samples) {
            if (isAllAmpliconsAssociated(readData, sample)) {
                sampleAssoc.add(sample);
            } else {
                fullAssoc.add(sample);
            }
        }
        
        if (!sampleAssoc.isEmpty()) {
            dumpSampleAssoc(cliUtils, readData, sampleAssoc, writer);
            // The separator is written only when a second table follows, so a single table never
            // gains a trailing blank line.
            if (!fullAssoc.isEmpty()) {
                writer.write('\n');
            }
        }
        
        if (!fullAssoc.isEmpty()) {
            dumpFullAssoc(cliUtils, readData, fullAssoc, writer);
        }
    }
    
    public DumpReadSampleAmpliconClosure(final CliUtils cliUtils, final AmpliconProject project) {
        _cliUtils = cliUtils;
        _project = project;
    }

    @Override
    public void execute(final Writer writer) {
        try {
            final Collection<ReadData> readDatas = _project.getReadDatas();
            // The size is taken up front so the loop can tell which record is last and skip the
            // separator after it.
            final int numReadDatas = readDatas.size();
        
            int i = 0;
            for (final ReadData readData : readDatas) {
                dumpReadData(_cliUtils, readData, writer);
                if (++i != numReadDatas) {
                    writer.write('\n');
                }
            }
        } catch (final IOException e) {
            throw new CommandException("I/O problem dumping references");
        }
    }
}
