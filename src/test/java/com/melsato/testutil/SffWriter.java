package com.melsato.testutil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes small SFF files for tests: big-endian, flowgram format 1, key TCAG, flow order TACG
 * repeated, no index. Each read's bases should start with the key; every flow signal is the
 * number of bases the flow incorporates times 100, plus 3. Usage:
 * {@code new SffWriter().add("READ1", "TCAGACGT").write(file)}.
 */
public final class SffWriter {
    /** Key sequence written into the header. */
    public static final String KEY = "TCAG";

    private final String flows;
    /**
     * Insertion order fixes the order of read sections in the file; adding a name again replaces
     * its bases but keeps its first position.
     */
    private final Map<String, String> reads = new LinkedHashMap<String, String>();

    /** A writer with 32 flows per read. */
    public SffWriter() {
        this(32);
    }

    /** A writer with the given number of flows (TACG repeated) per read; the bases must fit. */
    public SffWriter(final int numFlows) {
        final StringBuilder sb = new StringBuilder();
        // Flow i is "TACG" at i % 4, so any count works, e.g. 6 gives TACGTA.
        while (sb.length() < numFlows) {
            sb.append("TACG".charAt(sb.length() % 4));
        }
        flows = sb.toString();
    }

    /** Adds a read (name, bases including the key); returns this writer. */
    public SffWriter add(final String name, final String bases) {
        reads.put(name, bases);
        return this;
    }

    /** Writes the file and returns it. */
    public File write(final File file) throws IOException {
        // The header has 31 fixed bytes, then the flow chars and the key, padded to a multiple of
        // 8: 32 flows give 31 + 32 + 4 = 67, padded to 72.
        final int headerLength = pad8(31 + flows.length() + KEY.length());
        final ByteArrayOutputStream sections = new ByteArrayOutputStream();
        for (final Map.Entry<String, String> read : reads.entrySet()) {
            sections.write(readSection(read.getKey(), read.getValue()));
        }
        final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(0x2E736666);
            out.write(new byte[] {0, 0, 0, 1});
            out.writeLong(0); // index offset: no index
            out.writeInt(0);
            out.writeInt(reads.size());
            out.writeShort(headerLength);
            out.writeShort(KEY.length());
            out.writeShort(flows.length());
            out.writeByte(1);
            out.writeBytes(flows);
            out.writeBytes(KEY);
            // out.size() counts the bytes written so far, so this zero-fills up to headerLength.
            out.write(new byte[headerLength - out.size()]);
            sections.writeTo(out);
        } finally {
            out.close();
        }
        return file;
    }

    /** Read header, padded name, then flowgram, flow indexes, bases and qualities, padded. */
    private byte[] readSection(final String name, final String bases) throws IOException {
        final int[] counts = flowCounts(bases);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The read header has 16 fixed bytes plus the name: "READ1" gives 21, padded to 24.
        final int headerLength = pad8(16 + name.length());
        out.writeShort(headerLength);
        out.writeShort(name.length());
        out.writeInt(bases.length());
        out.writeShort(KEY.length() + 1); // clip quality left: first base after the key
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBytes(name);
        out.write(new byte[headerLength - out.size()]);
        for (final int count : counts) {
            // Zero-base flows still get a signal of 3.
            out.writeShort(count * 100 + 3);
        }
        int previous = 0;
        for (int f = 0; f < counts.length; f++) {
            for (int c = 0; c < counts[f]; c++) {
                // Bases repeated within one flow get a step of 0, e.g. "TT" in flow 1 gives steps
                // 1, 0.
                out.writeByte(f + 1 - previous); // 1-based flow index, as a step from the last base
                previous = f + 1;
            }
        }
        out.writeBytes(bases);
        for (int i = 0; i < bases.length(); i++) {
            out.writeByte(30);
        }
        final int dataLength = out.size() - headerLength;
        // Only the data part after the read header is padded, so the whole section stays a
        // multiple of 8.
        out.write(new byte[pad8(dataLength) - dataLength]);
        return bytes.toByteArray();
    }

    /** Number of bases incorporated in every flow. */
    private int[] flowCounts(final String bases) {
        final int[] counts = new int[flows.length()];
        int b = 0;
        // Each flow takes all consecutive bases equal to its char; a flow with no match counts 0
        // and the next flow is tried.
        for (int f = 0; f < flows.length() && b < bases.length(); f++) {
            while (b < bases.length() && bases.charAt(b) == flows.charAt(f)) {
                counts[f]++;
                b++;
            }
        }
        // Bases left over once the flows run out mean the read cannot be encoded.
        if (b < bases.length()) {
            throw new IllegalArgumentException("Bases of a read do not fit in " + flows.length() + " flows: " + bases);
        }
        return counts;
    }

    /**
     * Rounds up to a multiple of 8: 21 gives 24, and 24 stays 24.
     */
    private static int pad8(final int length) {
        return (length + 7) / 8 * 8;
    }
}
