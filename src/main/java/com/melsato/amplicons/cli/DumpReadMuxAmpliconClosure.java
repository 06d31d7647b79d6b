/*
 * Writes, for each read data record that has multiplexers, the "assoc" script commands that link
 * it to those multiplexers and to the amplicons each one carries. Read data are sorted with
 * PrimaryProjectDataRecordComparator, and records without multiplexers are skipped. Within a
 * record, multiplexers are grouped by the exact amplicon set they map to, and each distinct set
 * becomes one command, smallest set first. A command either names its single multiplexer inline or
 * embeds a tab-separated here-document that ends with HERE_TERMINATOR. Commands are separated by
 * an extra '\n', and write failures surface as CommandException.
 */
package com.melsato.amplicons.cli;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.backindex.OneToMany;
import com.melsato.io.csv.CSVWriterWrapper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class DumpReadMuxAmpliconClosure implements Closure<Writer> {
    private final CliUtils _cliUtils;
    private final AmpliconProject _project;
    
    /**
     * Groups the record's multiplexers by amplicon set and writes one command per group, so
     * multiplexers with identical sets share a single table instead of repeating the amplicon
     * rows.
     */
    private static void dumpReadDataMux(final CliUtils cliUtils, final ReadData readData, final Collection<Mux> muxes, final Writer writer) throws IOException {
        // Keys are whole amplicon sets, so equal sets collapse into one entry; e.g. mux A→{x,y},
        // B→{x,y}, C→{} gives two keys: {}→{C} and {x,y}→{A,B}.
        final OneToMany<Set<Amplicon>, Mux> ampSetToMuxes = new OneToMany<Set<Amplicon>, Mux>();
        for (final Mux mux : muxes) {
            ampSetToMuxes.add(readData.getAmpliconsForMux(mux), mux);
        }
        
        final List<Set<Amplicon>> ampliconSetList = new ArrayList<Set<Amplicon>>(ampSetToMuxes.getOnes());
        // Ascending size puts the empty set, a multiplexer-only association, first;
        // Collections.sort is stable, so equal sizes keep the order returned by getOnes.
        Collections.sort(ampliconSetList, new Comparator<Set<Amplicon>>() {
            public int compare(final Set<Amplicon> o1, final Set<Amplicon> o2) {
                return o1.size() - o2.size();
            }
        });
        
        boolean first = true;
        for (final Set<Amplicon> ampSet : ampliconSetList) {
            // The separator goes only between groups, never before the first; since every command
            // already ends in '\n', this leaves one blank line between commands.
            if (!first) {
                writer.write('\n');
            }
            
            dumpReadDataAmpSetMuxes(cliUtils, readData, ampSet, ampSetToMuxes.getMany(ampSet), writer);
            first = false;
        }
    }
    
    /**
     * Chooses among three output shapes from the set size and the multiplexer count; only the
     * -readData value and inline multiplexer names go through cliUtils.quote, while table cells
     * are written as plain names.
     */
    private static void dumpReadDataAmpSetMuxes(final CliUtils cliUtils, final ReadData readData, final Set<Amplicon> ampSet, final Set<Mux> muxes, final Writer writer) throws IOException {
        final String readDataName = cliUtils.quote(readData.getName());
        
        // An empty amplicon set associates the read data with multiplexers alone, with no amplicon
        // or reference columns.
        if (ampSet.size() == 0) {
            if (muxes.size() == 1) {
                // With exactly one element, index 0 of the array is that multiplexer.
                writer.write("assoc -readData " + readDataName + " -multiplexer " + cliUtils.quote(muxes.toArray(new Mux[0])[0].getName()) + "\n");
            } else {
                writer.write("assoc -readData " + readDataName + " ");
                writer.write("-file - << HERE_TERMINATOR\n");
                final CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
                csvWriter.writeNext(new String[] { "multiplexer" });
                for (final Mux mux : muxes) {
                    csvWriter.writeNext(new String[] { mux.getName() });
                }
                writer.write("HERE_TERMINATOR\n");
            }
        } else if (muxes.size() == 1) {
            writer.write("assoc -readData " + readDataName + " -multiplexer " + cliUtils.quote(muxes.toArray(new Mux[0])[0].getName()) + " -file - << HERE_TERMINATOR\n");
            final CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
            csvWriter.writeNext(new String[] { "amplicon", "ofRef" });
            for (final Amplicon amplicon : ampSet) {
                final String[] row = new String[] {
                        amplicon.getName(),
                        cliUtils.getCanonicalNameOrNull(amplicon.getReferenceSeq())
                };
                csvWriter.writeNext(row);
            }
            writer.write("HERE_TERMINATOR\n");
        } else {
            writer.write("assoc -readData " + readDataName + " -file - << HERE_TERMINATOR\n");
            final CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
            csvWriter.writeNext(new String[] { "multiplexer", "amplicon", "ofRef" });
            for (final Mux mux : muxes) {
                for (final Amplicon amplicon : ampSet) {
                    final String[] row = new String[] {
                            mux.getName(),
                            amplicon.getName(),
                            cliUtils.getCanonicalNameOrNull(amplicon.getReferenceSeq())
                    };
                    csvWriter.writeNext(row);
                }
            }
            writer.write("HERE_TERMINATOR\n");
        }
    }
    
    public DumpReadMuxAmpliconClosure(final CliUtils cliUtils, final AmpliconProject project) {
        _cliUtils = cliUtils;
        _project = project;
    }

    @Override
    public void execute(final Writer writer) {
        try {
            final Collection<ReadData> readDatas = _project.getReadDatas();
            // Sorting a copy makes the output order independent of the project's collection
            // iteration order.
            final ReadData[] sortedReadData = readDatas.toArray(new ReadData[0]);
            Arrays.sort(sortedReadData, new PrimaryProjectDataRecordComparator());
        
            boolean first = true;
            for (final ReadData readData : sortedReadData) {
                final Collection<Mux> muxes = readData.getMuxes();
                // Records with no multiplexers write nothing and leave first unchanged, so no
                // stray separator is written before the first real block.
                if (muxes.size() > 0) {
                    if (!first) {
                        writer.write('\n');
                    }
                    dumpReadDataMux(_cliUtils, readData, muxes, writer);
                    first = false;
                }
            }
        } catch (final IOException e) {
            // Any write failure is rethrown as a CommandException carrying a fixed message.
            throw new CommandException("I/O problem dumping ReadData/Multiplex/Amplicons");
        }
    }
}
