package com.melsato.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.testutil.SffWriter;

/**
 * Reads flowgrams from small SFF files (key TCAG, flow order TACG repeated), with and without a
 * built-in index.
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
        String counts = "10100104001001002000000000000000"; // bases of BASES2 in each flow
        for (int i = 0; i < FLOWS.length(); i++) {
            assertEquals(counts.charAt(i) - '0' + 0.03f, fg.getFlowgramSignal(i), 1e-4f);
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

    private File writeSff(boolean withIndex) throws IOException {
        SffWriter writer = new SffWriter().add(READ1, BASES1).add(READ2, BASES2);
        return (withIndex ? writer.indexed() : writer).write(tmp.newFile(withIndex ? "indexed.sff" : "plain.sff"));
    }
}
