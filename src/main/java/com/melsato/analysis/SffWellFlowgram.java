package com.melsato.analysis;

import com.melsato.amplicons.project.readData.domain.Accession;
import com.melsato.amplicons.project.readData.domain.Read;
import com.melsato.amplicons.project.readData.readsFile.ReadsDataReaderException;
import com.melsato.amplicons.project.readData.readsFile.sff.SFFFileReader;
import com.melsato.amplicons.project.readData.readsFile.sff.SFFHeader;
import com.melsato.analysis.wells.WellFlowgram;
import com.melsato.analysis.wells.WellStatus;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The flowgram of one read of an SFF file, read through the project's SFF reader.
 * <p>
 * Base positions given to the trimming and lookup methods are 1-based and count from the first
 * base after the key ("trimmed" coordinates); they always refer to the read as loaded, whatever
 * trimming or reversal has been applied since. The flowgram itself always shows the current flow
 * window: all flows after loading, fewer after trimming, reversed and complemented after
 * {@link #reverseComplement()}.
 */
public class SffWellFlowgram extends WellFlowgram {
    private static final Log LOG = LogFactory.getLog(SffWellFlowgram.class);

    private final String readId;
    private final File sffFile;
    private boolean loaded;

    private String key = "";
    private String untrimmedBases = "";
    /** 0-based flow (in the loaded flow numbering) of every untrimmed base. */
    private int[] baseFlows = new int[0];
    /** Flows as loaded, forward orientation. */
    private String loadedFlowChars = "";
    private float[] loadedSignals = new float[0];
    /** Length of the repeating flow order. */
    private int flowCycle = 4;

    /** Current window, in loaded numbering: flows firstFlow..lastFlow and bases firstBase..lastBase. */
    private int firstFlow;
    private int lastFlow = -1;
    private int firstBase;
    private int lastBase = -1;
    private boolean leftTrimmed;
    private boolean rightTrimmed;
    private boolean reversed;

    /**
     * @param readId the read accession in the SFF file
     * @param sffFile the SFF file holding the read
     */
    public SffWellFlowgram(String readId, File sffFile) {
        // Starts without flows or bases; load() or the factory methods fill them in.
        super(0, 0, 0, WellStatus.PassedFilter, 1f, 0, "", new float[0]);
        this.readId = readId;
        this.sffFile = sffFile;
    }

    /**
     * Reads the flowgram, bases and key of the read from the SFF file. Failure is logged and
     * leaves {@link #isLoaded()} false.
     */
    public void load() {
        // Cleared first, so every early return and every caught failure below leaves the flowgram
        // unloaded.
        loaded = false;
        if (sffFile == null || !sffFile.isFile()) {
            LOG.warn("SFF file missing for read " + readId + ": " + sffFile);
            return;
        }
        try {
            Read read = readFromSff();
            if (read == null) {
                LOG.warn("Read " + readId + " not found in " + sffFile);
                return;
            }
            Accession accession = read.getAccession();
            // A read without a point is placed at 0,0.
            int x = accession.getPoint() == null ? 0 : accession.getPoint().x;
            int y = accession.getPoint() == null ? 0 : accession.getPoint().y;
            setLocation(accession.getRegion(), x, y);
            int[] flowIndexes = read.getFlowIndexes();
            int[] flows = new int[flowIndexes.length];
            for (int i = 0; i < flows.length; i++) {
                // The reader numbers flows from 1; baseFlows is 0-based so it indexes
                // loadedSignals directly, e.g. reader flow 1 becomes flow 0.
                flows[i] = flowIndexes[i] - 1;
            }
            init(new String(read.getKeySequence()), read.getBases(), flows,
                    new String(read.getFlowgram().getFlows()), read.getFlowgram().getIntensities());
            loaded = true;
        } catch (ReadsDataReaderException e) {
            // Failures are logged and never thrown; callers must check isLoaded().
            LOG.error("Cannot read " + readId + " from " + sffFile, e);
        } catch (IOException e) {
            LOG.error("Cannot read " + readId + " from " + sffFile, e);
        } catch (RuntimeException e) {
            LOG.error("Cannot read " + readId + " from " + sffFile, e);
        }
    }

    /**
     * Looks the read up through the SFF reader. A file without a built-in index is scanned read by
     * read; the reader then needs an index file, so an empty one is put in a temporary directory.
     */
    private Read readFromSff() throws IOException, ReadsDataReaderException {
        File tempDir = null;
        SFFFileReader reader = null;
        try {
            if (SFFHeader.isIndexedSFFFile(sffFile)) {
                reader = new SFFFileReader(sffFile, 0);
            } else {
                tempDir = Files.createTempDirectory("sffindex").toFile();
                writeEmptyIndex(new File(tempDir, sffFile.getName() + ".idx"));
                reader = new SFFFileReader(sffFile, 0, tempDir);
            }
            long offset = reader.getFileOffset(readId);
            // An offset of 0 or less means the index has no entry. A read found at the offset
            // whose accession differs is ignored, and the read is looked up by id instead.
            Read read = offset > 0 ? reader.get(offset) : null;
            if (read == null || !readId.equals(read.getAccession().getAccno())) {
                read = reader.get(readId);
            }
            return read;
        } finally {
            // The reader is closed before its temporary index directory is deleted.
            if (reader != null) {
                reader.close();
            }
            if (tempDir != null) {
                for (File f : tempDir.listFiles()) {
                    f.delete();
                }
                tempDir.delete();
            }
        }
    }

    /** Writes an index file with no entries: magic, version, manifest length 0, index length 0. */
    private static void writeEmptyIndex(File indexFile) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(indexFile));
        try {
            // writeBytes writes one byte per character; both ints are written big-endian as 0.
            out.writeBytes(".mft1.00");
            out.writeInt(0);
            out.writeInt(0);
        } finally {
            out.close();
        }
    }

    private void init(String key, String bases, int[] baseFlows, String flowChars, float[] signals) {
        this.key = key;
        this.untrimmedBases = bases;
        this.baseFlows = baseFlows;
        this.loadedFlowChars = flowChars;
        this.loadedSignals = signals;
        // For example, a flow order "TACGTACGTA" gives a cycle of 4.
        this.flowCycle = findCycle(flowChars);
        firstFlow = 0;
        lastFlow = flowChars.length() - 1;
        firstBase = 0;
        lastBase = bases.length() - 1;
        leftTrimmed = false;
        rightTrimmed = false;
        reversed = false;
        // A fresh load shows every flow, untrimmed and forward.
        rebuild();
    }

    /** @return the length of the shortest repeating unit of the flow order */
    private static int findCycle(String flowChars) {
        // The smallest p for which every character equals the one p places before it. "TACG" has
        // none and gives 4; an empty order gives 1.
        for (int p = 1; p < flowChars.length(); p++) {
            boolean repeats = true;
            for (int i = p; i < flowChars.length() && repeats; i++) {
                repeats = flowChars.charAt(i) == flowChars.charAt(i - p);
            }
            if (repeats) {
                return p;
            }
        }
        return Math.max(1, flowChars.length());
    }

    /** Recomputes the shown flows from the loaded ones and the current window. */
    private void rebuild() {
        // A trim inside a homopolymer keeps its flow but takes the cut bases off its signal.
        int leftCut = 0;
        int rightCut = 0;
        // The else keeps a base from counting as both a left and a right cut. Example: flow 5
        // reads "GGG" with signal 3.0, and a left trim at the third G gives leftCut 2 and a shown
        // signal of 1.0.
        for (int b = 0; b < baseFlows.length; b++) {
            if (leftTrimmed && b < firstBase && baseFlows[b] == firstFlow) {
                leftCut++;
            } else if (rightTrimmed && b > lastBase && baseFlows[b] == lastFlow) {
                rightCut++;
            }
        }
        // An empty window, as after release(), gives no flows rather than a negative size.
        int n = Math.max(0, lastFlow - firstFlow + 1);
        char[] chars = new char[n];
        float[] signals = new float[n];
        for (int i = 0; i < n; i++) {
            int flow = firstFlow + i;
            float signal = loadedSignals[flow];
            if (flow == firstFlow) {
                signal -= leftCut;
            }
            if (flow == lastFlow) {
                signal -= rightCut;
            }
            // When reversed, the last loaded flow of the window is shown first.
            int j = reversed ? n - 1 - i : i;
            chars[j] = reversed ? complement(loadedFlowChars.charAt(flow)) : loadedFlowChars.charAt(flow);
            // Cuts can push a signal below zero; it is shown as 0.
            signals[j] = Math.max(0f, signal);
        }
        setFlows(new String(chars), signals);
    }

    private static char complement(char c) {
        switch (c) {
        case 'A': return 'T';
        case 'T': return 'A';
        case 'C': return 'G';
        case 'G': return 'C';
        case 'a': return 't';
        case 't': return 'a';
        case 'c': return 'g';
        case 'g': return 'c';
        // Characters other than the four bases, in either case, are kept as they are.
        default: return c;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Frees the flowgram data; the flowgram is no longer loaded.
     */
    public void release() {
        // The window becomes empty. Base bounds and the trim and reversal flags are not reset, but
        // the next load() resets them.
        loaded = false;
        key = "";
        untrimmedBases = "";
        baseFlows = new int[0];
        loadedFlowChars = "";
        loadedSignals = new float[0];
        firstFlow = 0;
        lastFlow = -1;
        setFlows("", new float[0]);
    }

    /**
     * @return a deep copy, which can be trimmed or reversed independently
     */
    @Override
    public Object clone() {
        SffWellFlowgram copy = (SffWellFlowgram) super.clone();
        // The arrays are copied so the copy does not share them with this flowgram.
        copy.baseFlows = baseFlows.clone();
        copy.loadedSignals = loadedSignals.clone();
        return copy;
    }

    /**
     * @return all called bases of the read, key included
     */
    public String getUntrimmedBases() {
        return untrimmedBases;
    }

    public int getKeyLength() {
        return key.length();
    }

    /** @return the index in the untrimmed bases of a 1-based trimmed position, clamped to the read */
    private int toUntrimmedIndex(int trimmedPos) {
        // Example: with key "TCAG", trimmed position 1 is untrimmed index 4. Positions past either
        // end are clamped to the first or last base.
        int index = key.length() + trimmedPos - 1;
        return Math.max(0, Math.min(untrimmedBases.length() - 1, index));
    }

    /**
     * Drops the flows after the flow of the given base.
     *
     * @param trimmedBase 1-based base position after the key
     */
    public void trimAtBaseRight(int trimmedBase) {
        // Without bases there is no base flow to cut at; this also keeps baseFlows indexing in
        // range.
        if (untrimmedBases.length() == 0) {
            return;
        }
        int base = toUntrimmedIndex(trimmedBase);
        // Trims only shrink the window: a later trim further right than an earlier one changes
        // nothing.
        lastBase = Math.min(lastBase, base);
        // lastBase is used instead of base, so the flow always matches the base actually kept.
        lastFlow = Math.min(lastFlow, baseFlows[lastBase]);
        rightTrimmed = true;
        rebuild();
    }

    /**
     * Drops the flows before the flow of the given base.
     *
     * @param trimmedBase 1-based base position after the key
     */
    public void trimAtBaseLeft(int trimmedBase) {
        if (untrimmedBases.length() == 0) {
            return;
        }
        int base = toUntrimmedIndex(trimmedBase);
        // As on the right, a trim can only move the start inward.
        firstBase = Math.max(firstBase, base);
        firstFlow = Math.max(firstFlow, baseFlows[firstBase]);
        leftTrimmed = true;
        rebuild();
    }

    /**
     * Reverses the flows and complements their nucleotides, giving the flowgram of the other
     * strand.
     */
    public void reverseComplement() {
        // A toggle: calling it twice gives the forward flowgram back. The window is unchanged.
        reversed = !reversed;
        rebuild();
    }

    /**
     * @param trimmedBase 1-based base position after the key
     * @return the 1-based number of the flow holding that base in the current flowgram, clamped to
     *         the current flows
     */
    public int getFlowNumFromTrimmedNuc(int trimmedBase) {
        if (untrimmedBases.length() == 0 || getNumFlows() == 0) {
            // With no bases or no flows, the answer is always the first flow.
            return 1;
        }
        int flow = baseFlows[toUntrimmedIndex(trimmedBase)];
        // Example: for window flows 10..19 and a base on flow 12, the number is 3 forward and 19 -
        // 12 + 1 = 8 reversed. A base outside the window is clamped to the first or last flow.
        int num = reversed ? lastFlow - flow + 1 : flow - firstFlow + 1;
        return Math.max(1, Math.min(getNumFlows(), num));
    }

    /** @return the nucleotide of the current flow at index i, continuing the flow order past the end */
    private char flowCharAt(int i) {
        int flow = reversed ? lastFlow - i : firstFlow + i;
        // The double modulo keeps the cycle position non-negative when a reversed index runs below
        // flow 0; for example, flow -1 with a cycle of 4 gives 3.
        int inCycle = ((flow % flowCycle) + flowCycle) % flowCycle;
        // Past either end of the loaded flows, the order repeats from the matching position of the
        // first cycle. This needs at least one loaded flow.
        char c = (flow >= 0 && flow < loadedFlowChars.length()) ? loadedFlowChars.charAt(flow)
                : loadedFlowChars.charAt(inCycle);
        return reversed ? complement(c) : c;
    }

    /**
     * Builds the flowgram a perfect read of sequence would give, using the flow order of this
     * flowgram from its current first flow. Characters other than A, C, G and T are skipped.
     *
     * @param name read id of the result
     * @param sequence the bases
     * @param withKey whether this read's key is put before the sequence
     */
    public SffWellFlowgram makeIdealFlowgram(String name, String sequence, boolean withKey) {
        StringBuilder bases = new StringBuilder();
        String all = (withKey ? key : "") + sequence.toUpperCase();
        for (int i = 0; i < all.length(); i++) {
            if ("ACGT".indexOf(all.charAt(i)) >= 0) {
                bases.append(all.charAt(i));
            }
        }
        // Every base is reached within one cycle of the flow order, unless the order lacks it.
        int maxFlows = loadedFlowChars.length() == 0 ? 0 : flowCycle * (bases.length() + 1);
        StringBuilder flowChars = new StringBuilder();
        float[] signals = new float[maxFlows];
        int[] flows = new int[bases.length()];
        int b = 0;
        while (b < bases.length() && flowChars.length() < maxFlows) {
            int flow = flowChars.length();
            char c = flowCharAt(flow);
            flowChars.append(c);
            while (b < bases.length() && bases.charAt(b) == c) {
                // Each base adds 1.0 to its flow, so the homopolymer "GG" gives a signal of 2.0 on
                // one flow.
                flows[b++] = flow;
                signals[flow] += 1f;
            }
        }
        SffWellFlowgram ideal = new SffWellFlowgram(name, sffFile);
        ideal.setLocation(getRegion(), getX(), getY());
        // If a base never occurs in the flow order, the flow limit stops the loop; only the bases
        // placed so far (the first b) are kept.
        ideal.init(withKey ? key : "", bases.substring(0, b), Arrays.copyOf(flows, b), flowChars.toString(),
                copyOf(signals, flowChars.length()));
        // Marked loaded even though it was not read from the file; a later load() would replace it
        // with the real read.
        ideal.loaded = true;
        return ideal;
    }

    /**
     * @return a loaded flowgram of this read showing the given flows, without base information
     */
    SffWellFlowgram withFlows(String flowChars, float[] signals) {
        SffWellFlowgram result = new SffWellFlowgram(readId, sffFile);
        result.setLocation(getRegion(), getX(), getY());
        // Without bases, trimming does nothing and getFlowNumFromTrimmedNuc always returns 1. The
        // flow cycle is still derived from flowChars.
        result.init("", "", new int[0], flowChars, signals);
        result.loaded = true;
        return result;
    }
}
