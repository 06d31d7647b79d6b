/*
 * Writes delimited text tables of alignment statistics for one coverage-tree node, fixed when the
 * table is built. The constructor maps each node type to a WriteTextable, and getWriteTextable
 * picks the one for the node's type; a caller fetches it, then calls write with an output, a
 * format and an optional header list. The read, sample-overview and per-sample exports each open a
 * CSV writer on the given PrintWriter, using the format's first delimiter character. Each
 * optionally writes a header row, then emits data rows holding a value for every AlignmentStat.
 */
package com.melsato.amplicons.view.computation;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.amplicons.view.computation.coverage.AlignmentStat;
import com.melsato.amplicons.view.computation.coverage.CoverageModel;
import com.melsato.amplicons.view.computation.coverage.Node;
import com.melsato.amplicons.view.computation.coverage.Node.Type;
import com.melsato.analysis.FileFormat;
import com.melsato.analysis.WriteTextable;
import com.melsato.io.csv.CSVWriterWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoverageTable {
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Maps each node type to its export routine. Reads and Read share printReadData, which tells
     * them apart by checking the node's type.
     */
    private final Map<Type, WriteTextable> nodeToWriteTextable = new EnumMap<Type, WriteTextable>(Type.class);
    private final CoverageModel coverageModel;
    private final Node node;

    /**
     * The node decides which export is used and, for Read and Sample nodes, which ids it covers;
     * both model and node are kept for the writers below.
     */
    public CoverageTable(final CoverageModel coverageModel, final Node node) {
        this.coverageModel = coverageModel;
        this.node = node;

        nodeToWriteTextable.put(Type.Coverage, new WriteTextable() {
            @Override
            public void write(final PrintWriter output, final FileFormat format, final List<String> header) throws IOException {
            }
        });
        nodeToWriteTextable.put(Type.Reads, new WriteTextable() {
            @Override
            public void write(final PrintWriter output, final FileFormat format, final List<String> header) throws IOException {
                printReadData(output, format, header);
            }
        });
        nodeToWriteTextable.put(Type.Samples, new WriteTextable() {
            @Override
            public void write(final PrintWriter output, final FileFormat format, final List<String> header) throws IOException {
                printSampleOverview(output, format, header);
            }
        });
        nodeToWriteTextable.put(Type.Amplicons, new WriteTextable() {
            @Override
            public void write(final PrintWriter output, final FileFormat format, final List<String> header) throws IOException {
            }
        });
        nodeToWriteTextable.put(Type.Read, new WriteTextable() {
            @Override
            public void write(final PrintWriter output, final FileFormat format, final List<String> header) throws IOException {
                printReadData(output, format, header);
            }
        });
        nodeToWriteTextable.put(Type.Sample, new WriteTextable() {
            @Override
            public void write(final PrintWriter output, final FileFormat format, final List<String> header) throws IOException {
                printBySample(output, format, header);
            }
        });
        nodeToWriteTextable.put(Type.Amplicon, new WriteTextable() {
            @Override
            public void write(final PrintWriter output, final FileFormat format, final List<String> header) throws IOException {
            }
        });
    }

    /**
     * The choice is made when this method is called, from the node held since construction; the
     * returned writer reads the model and node from this table when write runs.
     */
    public WriteTextable getWriteTextable() {
        return nodeToWriteTextable.get(node.getType());
    }

    /**
     * Writes one row per (read, sample, amplicon) in the model: a read R1 with samples S1 and S2,
     * each holding amplicons A and B, gives four rows. The stat columns are looked up by amplicon
     * id and stat only, with no read or sample passed.
     */
    public void printReadData(final PrintWriter opw, final FileFormat format, final List<String> header) {
        // Only the first character of the format's delimiter is used as the separator.
        final CSVWriter csvWriter = new CSVWriterWrapper(opw, format.getDelimiter().charAt(0));

        // The header list is only checked for null and its contents are not written; the header
        // row is built here from node type names and stat names.
        if (header != null) {
            final List<String> headerLine = new ArrayList<String>(8);
            headerLine.add(Node.Type.Read.name());
            headerLine.add(Node.Type.Sample.name());
            headerLine.add(Node.Type.Amplicon.name());
            for (final AlignmentStat stat : AlignmentStat.values())
                headerLine.add(stat.name());
            csvWriter.writeNext(headerLine.toArray(new String[headerLine.size()]));
        }
        // A Reads node exports every read in the model; any other node routed here (the Read node)
        // exports only its own id.
        final List<String> reads = Type.Reads.equals(node.getType()) ? coverageModel.getReads() : Arrays.asList(node.getId());
        for (final String read : reads) {
            final List<String> samples = coverageModel.getSamples(read);
            for (final String sample : samples) {
                final List<String> amplicons = coverageModel.getAmplicons(read, sample);
                for (final String amplicon : amplicons) {
                    final List<String> dataLine = new ArrayList<String>(8);
                    dataLine.add(read);
                    dataLine.add(sample);
                    dataLine.add(amplicon);
                    for (final AlignmentStat stat : AlignmentStat.values()) {
                        dataLine.add(Double.toString(coverageModel.getForAmplicon(amplicon, stat)));
                    }
                    csvWriter.writeNext(dataLine.toArray(new String[dataLine.size()]));
                }
            }
        }
    }

    /**
     * One row per sample in the model, holding the sample id, the number of amplicons the model
     * lists for it, and each stat from getForSample; a sample with amplicons A, B and C gets 3 in
     * the second column.
     */
    public void printSampleOverview(final PrintWriter opw, final FileFormat format, final List<String> header) {
        final CSVWriter csvWriter = new CSVWriterWrapper(opw, format.getDelimiter().charAt(0));

        if (header != null) {
            final List<String> headerLine = new ArrayList<String>(8);
            headerLine.add(Node.Type.Sample.name());
            headerLine.add("Number " + Node.Type.Amplicons.name());
            for (final AlignmentStat stat : AlignmentStat.values())
                headerLine.add(stat.name());
            csvWriter.writeNext(headerLine.toArray(new String[headerLine.size()]));
        }
        final List<String> samples = coverageModel.getSamples();
        for (final String sample : samples) {
            final List<String> dataLine = new ArrayList<String>(8);
            final List<String> amplicons = coverageModel.getAmplicons(sample);
            dataLine.add(sample);
            dataLine.add(Integer.toString(amplicons.size()));
            for (final AlignmentStat stat : AlignmentStat.values()) {
                dataLine.add(Double.toString(coverageModel.getForSample(sample, stat)));
            }
            csvWriter.writeNext(dataLine.toArray(new String[dataLine.size()]));
        }
    }

    /**
     * Exports the amplicons of this Sample node, one row each, with the stats taken from
     * getForAmplicon.
     */
    public void printBySample(final PrintWriter opw, final FileFormat format, final List<String> header) {
        final CSVWriter csvWriter = new CSVWriterWrapper(opw, format.getDelimiter().charAt(0));

        if (header != null) {
            final List<String> headerLine = new ArrayList<String>(8);
            headerLine.add(Node.Type.Sample.name());
            headerLine.add(Node.Type.Amplicon.name());
            for (final AlignmentStat stat : AlignmentStat.values())
                headerLine.add(stat.name());
            csvWriter.writeNext(headerLine.toArray(new String[headerLine.size()]));
        }
        // A sample directly under the Coverage root is exported across all reads. Otherwise its
        // parent is taken as the read, and only the amplicons for that read and sample are listed.
        // The node must have a parent, since getParent is dereferenced without a check.
        final String read = node.getParent().getType() != Type.Coverage ? node.getParent().getId() : null;
        final String sample = node.getId();
        final List<String> amplicons = read != null ? coverageModel.getAmplicons(read, sample) : coverageModel.getAmplicons(sample);
        for (final String amplicon : amplicons) {
            final List<String> dataLine = new ArrayList<String>(8);
            dataLine.add(sample);
            dataLine.add(amplicon);
            for (final AlignmentStat stat : AlignmentStat.values()) {
                dataLine.add(Double.toString(coverageModel.getForAmplicon(amplicon, stat)));
            }
            csvWriter.writeNext(dataLine.toArray(new String[dataLine.size()]));
        }
    }
}
