package com.melsato.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads flowgrams from SFF files written here byte by byte (big-endian, flowgram format 1, key
 * TCAG, flow order TACG repeated), with and without a built-in index.
 */
public class SffWellFlowgramTest {
    private static final String FLOWS = "TACGTACGTACGTACGTACGTACGTACGTACG"; // 32 flows
    private static final String READ1 = "E3MFGYR02JWQ7T";
    private static final String READ2 = "E3MFGYR02JWQ8A";
    // Flows of READ1: T . C . . A . G TT A C G, then empty flows.
    private static final String BASES1 = "TCAGTTACG";
    private static final String BASES2 = "TCAGGGGCATT";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsFlowgramFromUnindexedSff() throws IOException {
        SffWellFlowgram fg = load(READ2, writeSff(false));
        assertTrue(fg.isLoaded());
        assertEquals(BASES2, fg.getUntrimmedBases());
        assertEquals(4, fg.getKeyLength());
        assertEquals(32, fg.getNumFlows());
        assertEquals(FLOWS, fg.getFlowChars());
        int[] counts = flowCounts(BASES2);
        for (int i = 0; i < FLOWS.length(); i++) {
            assertEquals(counts[i] + 0.03f, fg.getFlowgramSignal(i), 1e-4f);
        }
        assertEquals(4.03f, fg.getMaxFlowgramSignal(), 1e-4f); // GGGG
    }

    @Test
    public void readsFlowgramThroughBuiltInIndex() throws IOException {
        SffWellFlowgram fg = load(READ1, writeSff(true));
        assertTrue(fg.isLoaded());
        assertEquals(BASES1, fg.getUntrimmedBases());
        assertEquals(2.03f, fg.getFlowgramSignal(8), 1e-4f); // TT
        assertEquals(0.03f, fg.getFlowgramSignal(12), 1e-4f);
    }

    @Test
    public void reportsMissingReadOrFile() throws IOException {
        assertFalse(load("E3MFGYR02JWQ9B", writeSff(false)).isLoaded());
        assertFalse(load(READ1, new File(tmp.getRoot(), "none.sff")).isLoaded());
    }

    @Test
    public void trimsReversesAndMapsBasesToFlows() throws IOException {
        SffWellFlowgram fg = load(READ1, writeSff(false));
        // Trimmed positions count after the key: 1 T(flow 9), 2 T(9), 3 A(10), 4 C(11), 5 G(12).
        assertEquals(10, fg.getFlowNumFromTrimmedNuc(3));

        SffWellFlowgram copy = (SffWellFlowgram) fg.clone();
        copy.trimAtBaseRight(4);
        assertEquals(11, copy.getNumFlows());
        copy.trimAtBaseLeft(2);
        assertEquals("TAC", copy.getFlowChars());
        // The cut T of the TT homopolymer is taken off the first flow.
        assertEquals(1.03f, copy.getFlowgramSignal(0), 1e-4f);
        assertEquals(2, copy.getFlowNumFromTrimmedNuc(3));
        assertEquals(32, fg.getNumFlows()); // the original is untouched

        copy.reverseComplement();
        assertEquals("GTA", copy.getFlowChars());
        assertEquals(2, copy.getFlowNumFromTrimmedNuc(3));
        assertEquals(1, copy.getFlowNumFromTrimmedNuc(4));
    }

    @Test
    public void alignsIdealFlowgramsWithPadding() throws IOException {
        SffWellFlowgram fg = load(READ1, writeSff(false));
        SffWellFlowgram a = fg.makeIdealFlowgram("A", "acgtacg", false);
        SffWellFlowgram b = fg.makeIdealFlowgram("B", "TACG", false);
        assertEquals("TACGTACG", a.getFlowChars());
        assertEquals(0f, a.getFlowgramSignal(0), 0f);
        assertEquals("TACG", b.getFlowChars());

        FlowgramAlign align = new FlowgramAlign(a, b, true);
        assertEquals("TACGTACG", align.getAlignedA().getFlowChars());
        assertEquals("PPPPTACG", align.getAlignedB().getFlowChars());
        assertEquals(5, align.findAlignedAFlow(5));

        FlowgramAlign reverse = new FlowgramAlign(b, a, true);
        assertEquals("PPPPTACG", reverse.getAlignedA().getFlowChars());
        assertEquals(6, reverse.findAlignedAFlow(2));
    }

    private static SffWellFlowgram load(String readId, File sff) {
        SffWellFlowgram fg = new SffWellFlowgram(readId, sff);
        fg.load();
        return fg;
    }

    /** Number of bases incorporated in every flow. */
    private static int[] flowCounts(String bases) {
        int[] counts = new int[FLOWS.length()];
        int b = 0;
        for (int f = 0; f < FLOWS.length() && b < bases.length(); f++) {
            while (b < bases.length() && bases.charAt(b) == FLOWS.charAt(f)) {
                counts[f]++;
                b++;
            }
        }
        return counts;
    }

    private File writeSff(boolean withIndex) throws IOException {
        byte[] read1 = readSection(READ1, BASES1);
        byte[] read2 = readSection(READ2, BASES2);
        int headerLength = pad8(31 + FLOWS.length() + 4);
        long indexOffset = headerLength + read1.length + read2.length;

        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        indexEntry(entries, READ1, headerLength);
        indexEntry(entries, READ2, headerLength + read1.length);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream idx = new DataOutputStream(index);
        idx.writeBytes(".mft1.00");
        idx.writeInt(0); // manifest length
        idx.writeInt(entries.size());
        entries.writeTo(idx);

        File file = tmp.newFile(withIndex ? "indexed.sff" : "plain.sff");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(0x2E736666);
            out.write(new byte[] { 0, 0, 0, 1 });
            out.writeLong(withIndex ? indexOffset : 0);
            out.writeInt(withIndex ? index.size() : 0);
            out.writeInt(2);
            out.writeShort(headerLength);
            out.writeShort(4);
            out.writeShort(FLOWS.length());
            out.writeByte(1);
            out.writeBytes(FLOWS);
            out.writeBytes("TCAG");
            out.write(new byte[headerLength - out.size()]);
            out.write(read1);
            out.write(read2);
            if (withIndex) {
                index.writeTo(out);
            }
        } finally {
            out.close();
        }
        return file;
    }

    /** Read header, padded name, then flowgram, flow indexes, bases and qualities, padded. */
    private static byte[] readSection(String name, String bases) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int headerLength = pad8(16 + name.length());
        out.writeShort(headerLength);
        out.writeShort(name.length());
        out.writeInt(bases.length());
        out.writeShort(5); // clip quality left
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBytes(name);
        out.write(new byte[headerLength - out.size()]);
        int[] counts = flowCounts(bases);
        for (int count : counts) {
            out.writeShort(count * 100 + 3);
        }
        int previous = 0;
        int b = 0;
        for (int f = 0; f < counts.length; f++) {
            for (int c = 0; c < counts[f]; c++, b++) {
                out.writeByte(f + 1 - previous); // 1-based flow index, as a step from the last base
                previous = f + 1;
            }
        }
        out.writeBytes(bases);
        for (int i = 0; i < bases.length(); i++) {
            out.writeByte(30);
        }
        int dataLength = out.size() - headerLength;
        out.write(new byte[pad8(dataLength) - dataLength]);
        return bytes.toByteArray();
    }

    /** Accession, a zero byte, the offset in four base-255 digits, and 255. */
    private static void indexEntry(ByteArrayOutputStream out, String accno, long offset) throws IOException {
        out.write(accno.getBytes("US-ASCII"));
        out.write(0);
        for (int shift = 3; shift >= 0; shift--) {
            out.write((int) (offset / (long) Math.pow(255, shift) % 255));
        }
        out.write(255);
    }

    private static int pad8(int length) {
        return (length + 7) / 8 * 8;
    }
}
