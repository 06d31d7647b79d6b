/*
 * Builds one amplicon project from CLI scripts over two generated SFF read files, computes it once
 * for the whole class, and then checks what the computation jobs wrote: trim counts, consensus and
 * read alignment files, variant hit reports, align reports in several formats, reuse of cached
 * results, and a computation run in a child JVM that is stopped through its kill file. All helpers
 * share the static `context`, `dir`, `out` and `err`: `run` refills `out` and `err` on each call,
 * and `report` ends the current session and opens a fresh one on the named project.
 * `computeProject` must finish before any test, because the tests read project P's results, and
 * `endTest` clears the session after each test so the next one starts unopened.
 */
package com.melsato.amplicons.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.BaseException;
import com.melsato.DefaultMultiProgressModel;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ContextImpl;
import com.melsato.amplicons.cli.engine.DefaultCliFeedback;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;
import com.melsato.amplicons.cli.processreads.AmpliconContentSummary;
import com.melsato.amplicons.cli.processreads.ReadDataToReadDataTrim;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignGroupParser;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AllGlobal;
import com.melsato.testutil.SffWriter;

/**
 * The computation jobs, run through the CLI runner as Cli joins it and through the computation
 * process (UpdateComputations.main in a child JVM), on one project made by CLI commands and
 * computed once for the class. Reads: sample s1 has amplicon a1 with the known variant s(30,A),
 * a2 as the reference, and a read with no primer; sample s2 has a1 as the reference and a2 (reverse
 * reads only) with a substitution at 100 that the aligner finds.
 */
public class ComputationJobsTest {

    /**
     * Static so the home and work folders live for the whole class and are deleted once, after
     * `restoreHome`.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String REF = "TCTCATGCATCACATGTCGTATGTAGCGATAGTACATACGAGATACATCTCTATCAGACTACTGAGTAC"
            + "AGTCTCTCGCTATAGCTGTGCACTAGCAGTCACGCAGCTGCATGATAGCATGACGATATATATAGTGTAGA";
    /**
     * Primer1 of a1 is REF bases 1-18; primer2 is the reverse complement of bases 51-68, so a1's
     * target is bases 19-50.
     */
    private static final String A1_P1 = REF.substring(0, 18);
    private static final String A1_P2 = revcomp(REF.substring(50, 68));
    private static final String A2_P1 = REF.substring(72, 90);
    /**
     * a2 spans bases 73-138 the same way, leaving bases 91-120 as its target.
     */
    private static final String A2_P2 = revcomp(REF.substring(120, 138));
    /** Targets: a1 = positions 19-50 with T30A, a2 = 91-120 with C100A. */
    private static final String T1 = REF.substring(18, 50);
    /**
     * Index 11 of T1 is REF index 18 + 11 = 29, i.e. base 30, which is T in REF; this gives the
     * variant s(30,A).
     */
    private static final String T1_VAR = T1.substring(0, 11) + "A" + T1.substring(12);
    private static final String T2 = REF.substring(90, 120);
    /**
     * Index 9 of T2 is REF index 90 + 9 = 99, i.e. base 100 (a C), giving the substitution the
     * aligner later reports as 100:C/A.
     */
    private static final String T2_VAR = T2.substring(0, 9) + "A" + T2.substring(10);
    /**
     * Holds neither a1's nor a2's primers, so this read is expected to end in the untrimmed
     * output.
     */
    private static final String NO_PRIMER = "TCAGGATTACAGATTACAGATTACAGATTACA";

    /**
     * Kept so `restoreHome` can put the real home back after the class.
     */
    private static String savedHome;
    /**
     * Work directory: it holds the `sffs` folder and the project folders, and every relative path
     * in the scripts resolves against it.
     */
    private static File dir;
    private static Context context;
    /**
     * Standard output and error text of the most recent `run`, read by the tests right after each
     * call.
     */
    private static String out;
    private static String err;

    /**
     * Writes both SFF files, creates project P through the CLI and runs the full computation,
     * which every test except the child-process one then reads.
     */
    @BeforeClass
    public static void computeProject() throws IOException, BaseException {
        savedHome = System.getProperty("user.home");
        // Points `user.home` at a temporary folder, so any configuration the CLI writes stays
        // under the test folder.
        System.setProperty("user.home", folder.newFolder("home").getPath());
        try {
            // Other tests in the same JVM may already have validated; the catch accepts only an
            // AssertionError whose message says "more than once", so any other failure still fails
            // the class.
            TransientConfig.validate(); // as Cli starts; it asserts being called once in a JVM
        } catch (AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("more than once"));
        }
        dir = folder.newFolder("work");
        File sffs = new File(dir, "sffs");
        sffs.mkdir();
        // Sample s1's file: reads 1-3 are forward and 4-5 reverse copies of a1 with T30A, reads
        // 6-8 are forward copies of the reference a2, and read 9 has no primer.
        SffWriter s1 = new SffWriter(400);
        for (int i = 1; i <= 5; i++) {
            s1.add(read(1, i), i <= 3 ? forward(A1_P1, T1_VAR, A1_P2) : reverse(A1_P1, T1_VAR, A1_P2));
        }
        for (int i = 6; i <= 8; i++) {
            s1.add(read(1, i), forward(A2_P1, T2, A2_P2));
        }
        // The file name shares its prefix with the read names made by `read(1, n)`.
        s1.add(read(1, 9), NO_PRIMER).write(new File(sffs, "IABCDEF01.sff"));
        // Sample s2's file: reads 1-3 forward and 4-5 reverse of the reference a1, then reads 6
        // and 7, both reverse copies of a2 with C100A.
        SffWriter s2 = new SffWriter(400);
        for (int i = 1; i <= 5; i++) {
            s2.add(read(2, i), i <= 3 ? forward(A1_P1, T1, A1_P2) : reverse(A1_P1, T1, A1_P2));
        }
        s2.add(read(2, 6), reverse(A2_P1, T2_VAR, A2_P2)).add(read(2, 7), reverse(A2_P1, T2_VAR, A2_P2))
                .write(new File(sffs, "IABCDEF02.sff"));

        newSession();
        // The test expects `computation start` to have finished by the time the script reaches
        // `computation status`: status prints "stopped" and the final status file says done.
        runOk(projectScript("P") + "computation start\ncomputation status\n");
        assertEquals("stopped\n", out);
        assertTrue(status("P").contains("RootStatus\tDone - OK"));
    }

    /**
     * Ends the session after every test so the next test's `report` or `newSession` does not
     * inherit an open project.
     */
    @After
    public void endTest() {
        endSession();
    }

    @AfterClass
    public static void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    /**
     * Creates reference r1, both amplicons spanning the whole reference (`*`), the known variant
     * v1 and samples s1 and s2, then loads one read data per SFF file and links each sample to
     * every amplicon. It ends in `save`, because a modified project is refused by `computation
     * start`.
     */
    private static String projectScript(String name) {
        return "create project " + name + "\ncreate reference r1 -seq " + REF + "\n"
                + "create amplicon a1 -reference r1 -primer1 " + A1_P1 + " -primer2 " + A1_P2 + " -start * -end *\n"
                + "create amplicon a2 -reference r1 -primer1 " + A2_P1 + " -primer2 " + A2_P2 + " -start * -end *\n"
                + "create variant v1 -reference r1 -pattern \"s(30,A)\"\ncreate sample s1\ncreate sample s2\n"
                + "load -readGroup g1 -sffDir sffs -sffName IABCDEF01.sff -name rd1\n"
                + "load -readGroup g1 -sffDir sffs -sffName IABCDEF02.sff -name rd2\n"
                + "assoc -sample s1 -amplicon * -readData rd1\nassoc -sample s2 -amplicon * -readData rd2\nsave\n";
    }

    private static String read(int file, int n) {
        // E.g. `read(1, 9)` gives "IABCDEF01A0009", the name the untrimmed file is expected to
        // hold.
        return String.format("IABCDEF0%dA%04d", file, n);
    }

    private static String forward(String primer1, String target, String primer2) {
        // Because primer2 is already reverse-complemented, `revcomp(primer2)` restores the plus
        // strand, so `forward(A1_P1, T1, A1_P2)` is the key followed by REF bases 1-68 unchanged.
        return SffWriter.KEY + primer1 + target + revcomp(primer2);
    }

    private static String reverse(String primer1, String target, String primer2) {
        // Equals the key followed by the reverse complement of primer1 + target +
        // revcomp(primer2), the same amplicon read from the minus strand.
        return SffWriter.KEY + primer2 + revcomp(target) + revcomp(primer1);
    }

    private static String revcomp(String seq) {
        StringBuilder sb = new StringBuilder();
        for (int i = seq.length() - 1; i >= 0; i--) {
            // Complements by position in "ACGT"/"TGCA" while walking backwards, e.g. "AAC" becomes
            // "GTT"; a character outside ACGT gives index -1, and `charAt` then throws.
            sb.append("TGCA".charAt("ACGT".indexOf(seq.charAt(i))));
        }
        return sb.toString();
    }

    // ---- the CLI session, joined as Cli joins it

    private static void newSession() {
        // Each session gets a new context rooted at the work directory, so projects named in
        // scripts are folders under `dir`.
        context = new ContextImpl(new CliUtilsImpl().getSysLibDirProperty(), dir, 100);
    }

    private static void endSession() {
        if (context != null) {
            CliUtils cliUtils = new CliUtilsImpl();
            // Feedback is written into a StringWriter that nobody reads, so closing the session
            // prints nothing to the test output.
            PrintWriter writer = new PrintWriter(new StringWriter(), true);
            CliMainRunnerCallback callback = new CliMainRunnerCallback(cliUtils, writer, writer);
            cliUtils.clearProjectWarnModified(context,
                    new DefaultCliFeedback(cliUtils, writer, writer, callback, new InputDescriptionImpl()));
            // Clearing the field makes a second call, as from `report` followed by `endTest`, do
            // nothing.
            context = null;
        }
    }

    /**
     * Runs the script in the current context with fresh writers, keeps both texts in `out` and
     * `err`, and returns the callback's code, which the tests treat as 0 on success and -1 on a
     * refused command.
     */
    private static int run(String script) {
        CliUtils cliUtils = new CliUtilsImpl();
        StringWriter outText = new StringWriter();
        StringWriter errText = new StringWriter();
        PrintWriter outWriter = new PrintWriter(outText, true);
        CliMainRunnerCallback callback = new CliMainRunnerCallback(cliUtils, outWriter, new PrintWriter(errText, true));
        new CliRunnerImpl(cliUtils, outWriter).run(callback, new CliConfigImpl(CommandSet.ALL), context,
                new StringReader(""), "test.ava", new BufferedReader(new StringReader(script)));
        out = outText.toString();
        err = errText.toString();
        return callback.getReturnCode();
    }

    private static void runOk(String script) {
        int code = run(script);
        // The assertion message carries both texts, so a failing script shows its own output.
        assertEquals(out + err, 0, code);
        assertEquals("", err);
    }

    /**
     * Output of the script in a new session on the named project, taken over if needed: a project
     * the computation process ran on by itself stays in that process's control.
     */
    private static String report(String project, String script) {
        // Restarting the session drops whatever the previous script left open before the project
        // is opened again.
        endSession();
        newSession();
        int code = run("open " + project + " -control preempt\n" + script);
        assertEquals(out + err, 0, code);
        // Only lines marked ERROR fail here; other error-stream text such as warnings is allowed.
        assertFalse(err, err.contains("ERROR"));
        return out;
    }

    private static String status(String project) throws IOException {
        // The computation writes this file when it ends; its RootStatus line tells done from
        // cancelled.
        return read(new File(dir, project + "/Amplicons/Compute/finalComputationStatus.txt"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Linear search returning the first record with that name; none found throws AssertionError,
     * which fails the calling test.
     */
    private static <T extends PrimaryProjectDataRecord> T named(Iterable<T> records, String name) {
        for (T record : records) {
            if (name.equals(record.getName())) {
                return record;
            }
        }
        throw new AssertionError("no record " + name);
    }

    /**
     * Collects every line until the parser returns null, and closes the parser in `finally` even
     * when a read fails.
     */
    private static List<AlignLine> parse(AmpliconProject project, String nameField, File file) throws IOException {
        AlignGroupParser parser = new AlignGroupParser(new AlignGroup(project, nameField), null, file);
        try {
            List<AlignLine> lines = new ArrayList<AlignLine>();
            for (AlignLine line = parser.nextAlignLine(); line != null; line = parser.nextAlignLine()) {
                lines.add(line);
            }
            return lines;
        } finally {
            parser.close();
        }
    }

    // ---- the jobs

    @Test
    public void trimmingAndAlignmentFollowTheReads() throws IOException {
        // An empty script just opens P in a new session, so `context.getProject()` returns the
        // computed project.
        report("P", "");
        AmpliconProject project = context.getProject();
        ReadDataToReadDataTrim trim1 = new ReadDataToReadDataTrim(named(project.getReadDatas(), "rd1"));
        AmpliconContentSummary found1 = AmpliconContentSummary.makeFrom(trim1.getTrimAmpliconsFoundFile());
        // Five reads of a1 (three forward, two reverse) and the three forward a2 reads are found
        // in rd1.
        assertEquals(5, found1.getCount(named(project.getAmplicons(), "a1")));
        assertEquals(3, found1.getCount(named(project.getAmplicons(), "a2")));
        // The untrimmed file lists only the name of read 9, the read with no primer.
        assertEquals(read(1, 9) + "\n", read(trim1.getUntrimmedOutputFile()));
        AmpliconContentSummary found2 = AmpliconContentSummary.makeFrom(
                new ReadDataToReadDataTrim(named(project.getReadDatas(), "rd2")).getTrimAmpliconsFoundFile());
        assertEquals(5, found2.getCount(named(project.getAmplicons(), "a1")));
        // rd2 holds only two a2 reads, both reverse.
        assertEquals(2, found2.getCount(named(project.getAmplicons(), "a2")));

        Sample s1 = named(project.getSamples(), "s1");
        ReferenceSequence r1 = named(project.getReferenceSequences(), "r1");
        String prefix = project.getAlignmentFilePrefix(s1, r1);
        List<AlignLine> consensus = parse(project, AlignGroup.CONSENSUS, new File(prefix + ".consensusAlign.txt"));
        assertEquals(3, consensus.size());
        assertEquals(REF, consensus.get(0).getUngapped());
        String[] expected = {null, T1_VAR, T2};
        int[][] counts = {null, {3, 2}, {3, 0}};
        for (int i = 1; i < 3; i++) {
            AlignLine line = consensus.get(i);
            assertEquals(expected[i], line.getUngapped());
            // The pre-pad is the 0-based start of the target in REF: 18 for a1 and 90 for a2.
            assertEquals(REF.indexOf(i == 1 ? T1 : T2), line.getPrePad());
            assertEquals(i == 1 ? "a1" : "a2", line.getMeta().getAmplicon().getName());
            assertEquals(counts[i][0], line.getMeta().getForwardReadCount());
            assertEquals(counts[i][1], line.getMeta().getReverseReadCount());
        }
        List<AlignLine> reads = parse(project, AlignGroup.BASECALLED, new File(prefix + ".readAlign.txt"));
        // The reference line plus reads 1-8; read 9 was untrimmed and has no alignment.
        assertEquals(9, reads.size());
        for (int i = 1; i <= 8; i++) {
            AlignLine line = reads.get(i);
            assertEquals(read(1, i), line.getMeta().getName());
            assertEquals(i <= 5 ? T1_VAR : T2, line.getUngapped());
            // Reads 4 and 5 were written with `reverse`, so only they carry strand -1.
            assertEquals(i == 4 || i == 5 ? -1 : 1, line.getMeta().getStrand());
            assertEquals(consensus.get(i <= 5 ? 1 : 2).getMeta().getConsLabel(), line.getMeta().getConsLabel());
        }
        // The consensus view seeks to the reads of CON_1; its first read is written here with no
        // marker before the attributes.
        AllGlobal.progressModel = new DefaultMultiProgressModel();
        // Every line of the copy is the same as the file's except the first read's marker.
        File unmarked = new File(dir, "unmarked.readAlign.txt");
        Files.write(unmarked.toPath(), read(new File(prefix + ".readAlign.txt"))
                .replaceFirst("\n> /cId=", "\n/cId=").getBytes(StandardCharsets.UTF_8));
        AlignGroup global = new AlignGroup(project, new File(prefix + ".consensusAlign.txt"), AlignGroup.CONSENSUS,
                new HashSet<Amplicon>(Arrays.asList(named(project.getAmplicons(), "a1"))));
        AlignLine con1 = global.getOtherAlignLine(0);
        // All five a1 reads are still found after seeking to CON_1, even though the first one has
        // no marker.
        assertEquals(5, new AlignGroup(project, unmarked, global, con1).getOtherAlignLines().size());
    }

    @Test
    public void variantHitsCountTheReadsOfTheKnownAndTheFoundVariants() throws IOException {
        // Writes the same report as CSV to a file and as TSV to the output, so the two can be
        // compared.
        String tsv = report("P", "report variantHits -format csv -outputFile hits.csv\nreport variantHits -format tsv\n");
        String v1 = "r1\tv1\taccepted\ts(30,A)\t";
        // In s1 all three forward and both reverse reads carry s(30,A); in s2 none do, out of the
        // same denominators 3 and 2.
        assertEquals("Reference Name\tVariant Name\tVariant Status\tVariant Pattern\tSample Name\tForward Hits\t"
                + "Forward Denom\tReverse Hits\tReverse Denom\tRead Type\n"
                + v1 + "s1\t3\t3\t2\t2\tIndividual\n" + v1 + "s1\t3\t3\t2\t2\tConsensus\n"
                + v1 + "s2\t0\t3\t0\t2\tIndividual\n" + v1 + "s2\t0\t3\t0\t2\tConsensus\n", tsv);
        // The CSV equals the TSV with tabs turned into commas and the pattern quoted, since it
        // contains a comma.
        assertEquals(tsv.replace("s(30,A)", "\"s(30,A)\"").replace('\t', ','), read(new File(dir, "hits.csv")));

        // Loading detected variants adds the aligner's find as a putative variant; it is listed
        // before v1.
        runOk("computation loadDetectedVariants\nlist variant\nreport variantHits\n");
        assertTrue(out, out.startsWith("Name\tAnnotation\tReference\tPattern\tStatus\n100:C/A\t\tr1\ts(100,A)\tputative\n"
                + "v1\t\tr1\ts(30,A)\taccepted\n"));
        String found = "r1\t100:C/A\tputative\ts(100,A)\t";
        // In s1 the three forward a2 reads cover base 100 without the change, and no reverse a2
        // read exists there.
        assertTrue(out, out.contains(found + "s1\t0\t3\t0\t0\tConsensus\n"));
        // Both s2 a2 reads are reverse and both carry the substitution, in individual and
        // consensus rows.
        assertTrue(out, out.contains(found + "s2\t0\t0\t2\t2\tIndividual\n" + found + "s2\t0\t0\t2\t2\tConsensus\n"));
    }

    @Test
    public void alignReportInEachFormat() throws IOException {
        // Covers FASTA, Clustal, Table (CSV and TSV), SAM, BAM and Ace, with and without a column
        // range, to named files and to generated directories.
        report("P", "report align -sample s1 -reference r1 -readType consensus -outputFile s1.fa\n"
                + "report align -sample s1 -reference r1 -outputFormat Clustal -readType con -outputFile s1.aln\n"
                + "report align -sample * -reference r1 -outputFormat Table -tableOutputFormat csv -readType ind"
                + " -start 25 -end 40 -outputDirectory tab -makeDirectory all -outputSuffix .csv\n"
                + "report align -sample s1 -reference r1 -readType ind -outputFile s1ind.fa\n"
                + "report align -sample s2 -reference r1 -outputFormat Table -tableOutputFormat tsv -outputFile s2.tsv\n"
                + "report align -sample s1 -reference r1 -outputFormat SAM -readType individual -outputFile s1.sam\n"
                + "report align -sample s2 -reference r1 -outputFormat SAM -readType ind -start 100 -end 110"
                + " -outputFile s2cut.sam\n"
                + "report align -sample * -reference * -outputFormat BAM -makeDirectory all\n"
                + "report align -sample s2 -reference r1 -outputFormat Ace -readType ind -start 90 -end 120"
                + " -outputFile s2.ace\n");
        // Newlines are dropped so wrapped sequence lines join into one string that can be matched.
        String fasta = read(new File(dir, "s1.fa")).replace("\n", "");
        // The reference row spans 19-120, the union of both targets; CON_1 has strand "." because
        // a1 has reads on both strands.
        assertTrue(fasta, fasta.startsWith(">r1 sample=\"s1\" strand=+ refStart=19 refEnd=120" + REF.substring(18, 120)
                + ">CON_1 amplicon=\"a1\" strand=. forwardCount=3 reverseCount=2 refStart=19 refEnd=50"));
        // After CON_1's 32 bases, the 70 columns from 51 to 120 are gaps.
        assertTrue(fasta, fasta.contains(T1_VAR + "-".repeat(70) + ">CON_2 amplicon=\"a2\" strand=+ forwardCount=3 refStart=91"));
        String aln = read(new File(dir, "s1.aln"));
        // The first Clustal block covers columns 19-68: CON_1's 32 bases followed by 18 gap
        // columns, and a running count of 32.
        assertTrue(aln.contains("\nCON_1              " + T1_VAR + "------------------ 32\n"));
        // blocks of 50 columns over 19-120 start at 19, 69 and 119; the last one holds 119-120
        assertTrue(aln, aln.endsWith("\nCON_2              AT" + "-".repeat(48) + " 30\n                   **"
                + " ".repeat(48) + "\n\n\n"));

        // Clipped to 25-40, each row has 16 columns; ReadStart for forward read 1 is 25 - 19 + 1 =
        // 7 and ReadEnd is 40 - 19 + 1 = 22.
        String csv = read(new File(dir, "tab/s1/r1/s1_vs_r1.csv"));
        assertTrue(csv, csv.startsWith("Accno,Sample,Amplicon,ConsensusLabel,Strand,RefStart,RefEnd,ReadStart,ReadEnd,"
                + "AlignedReadBases,Alignment\nr1,s1,,,+,25,40,,,," + REF.substring(24, 40) + "\n"
                + read(1, 1) + ",s1,a1,CON_1,+,25,40,7,22,16," + T1_VAR.substring(6, 22) + "\n"));
        // For reverse read 5 the read coordinates count from the other end: 32 - 7 + 1 = 26 down
        // to 32 - 22 + 1 = 11.
        assertTrue(csv, csv.endsWith(read(1, 5) + ",s1,a1,CON_1,-,25,40,26,11,16," + T1_VAR.substring(6, 22) + "\n"));
        // Header, reference row and s2's five a1 reads; the a2 reads lie outside 25-40.
        assertEquals(7, read(new File(dir, "tab/s2/r1/s2_vs_r1.csv")).split("\n").length);
        // CON_2 in s2 has only reverse reads: 72 gap columns (19-90) precede its 30 bases, and the
        // read runs from 30 down to 1.
        assertTrue(read(new File(dir, "s2.tsv")).endsWith("\nCON_2\ts2\ta2\t-\t\t2\t91\t120\t30\t1\t30\t" + "-".repeat(72) + T2_VAR + "\n"));

        List<SAMRecord> sam = samRecords(new File(dir, "s1.sam"));
        // The reference record plus the eight aligned reads.
        assertEquals(read(new File(dir, "s1.sam")), 9, sam.size());
        for (int i = 1; i <= 8; i++) {
            SAMRecord record = sam.get(i);
            assertEquals(read(1, i), record.getReadName());
            assertEquals(i <= 5 ? 19 : 91, record.getAlignmentStart());
            assertEquals(i == 4 || i == 5, record.getReadNegativeStrandFlag());
            // MD "11T20" is 11 matches, the reference T at base 30, then 20 matches across a1's 32
            // bases; the a2 reads match over all 30.
            assertEquals(i <= 5 ? "11T20" : "30", record.getAttribute("MD"));
        }
        // a clip starting at the substitution at 100 counts the zero matches before it
        List<SAMRecord> cut = samRecords(new File(dir, "s2cut.sam"));
        // The clip 100-110 has 11 columns and begins at the mismatch, so the MD starts with a zero
        // count.
        assertEquals("0C10", cut.get(cut.size() - 1).getAttribute("MD"));
        List<SAMRecord> bam = samRecords(new File(dir, "s2/r1/s2_vs_r1.bam"));
        // sorted by position: the reference row and CON_1 both start at 19
        assertEquals(new HashSet<String>(Arrays.asList("r1", "CON_1")),
                new HashSet<String>(Arrays.asList(bam.get(0).getReadName(), bam.get(1).getReadName())));
        // The BAM holds the reference row and the two consensus lines, and CON_2 starts later, at
        // 91.
        assertEquals("CON_2", bam.get(2).getReadName());
        assertEquals("s2", bam.get(2).getHeader().getReadGroups().get(0).getSample());
        // The substitution is the 10th of CON_2's 30 bases, after 9 matches.
        assertEquals("9C20", bam.get(2).getAttribute("MD"));
        assertEquals(3, samRecords(new File(dir, "s1/r1/s1_vs_r1.bam")).size());

        String ace = read(new File(dir, "s2.ace"));
        // The range 90-120 makes a 31-base contig: REF base 90 (a C) followed by T2.
        assertTrue(ace, ace.startsWith("AS 1 3\nCO Contig1 31 3 1 U\nC" + T2 + "\n"));
        // Read 2.6 is complemented and starts at column 2, and its padded sequence begins with a
        // pad for base 90.
        assertTrue(ace, ace.contains("\nAF " + read(2, 6) + " C 2\n") && ace.contains("\n*" + T2_VAR + "\n"));
    }

    /** The report sorts clipped reads by their bases, whatever their offset in the read they come from. */
    @Test
    public void clippedReadsCompareAndHashByTheirBases() {
        // Equal contents built two ways: one as a whole sequence, one cut from the middle of a
        // longer sequence.
        NucleotideCharSequence fresh = new NucleotideCharSequence("ACG");
        NucleotideCharSequence odd = new NucleotideCharSequence("TACGTA").subSequence(1, 4);
        assertEquals(fresh, odd);
        assertEquals(fresh.hashCode(), odd.hashCode());
        // Cuts at offset 0 and at offset 1 of different sources must both compare equal on their
        // bases alone.
        assertEquals(0, new NucleotideCharSequence("TACGTA").subSequence(0, 3).compareTo(new NucleotideCharSequence("TAC")));
        assertEquals(0, new NucleotideCharSequence("GACG").subSequence(1, 4)
                .compareTo(new NucleotideCharSequence("TACG").subSequence(1, 4)));
    }

    /**
     * Reads every record into a list and closes the reader in `finally`.
     */
    private static List<SAMRecord> samRecords(File file) {
        SAMFileReader reader = new SAMFileReader(file);
        try {
            List<SAMRecord> records = new ArrayList<SAMRecord>();
            for (SAMRecord record : reader) {
                records.add(record);
            }
            return records;
        } finally {
            reader.close();
        }
    }

    /**
     * Back-dates two result files, reruns the computation, and checks they were not rewritten;
     * then checks that an unsaved change blocks a new start.
     */
    @Test
    public void secondStartReusesCachedResultsAndAModifiedProjectIsRefused() throws IOException {
        report("P", "");
        AmpliconProject project = context.getProject();
        File trimmed = new ReadDataToReadDataTrim(named(project.getReadDatas(), "rd1")).getTrimOutputFile();
        File aligned = new File(project.getAlignmentFilePrefix(named(project.getSamples(), "s2"),
                named(project.getReferenceSequences(), "r1")) + ".consensusAlign.txt");
        // One hour earlier (3,600,000 ms); unchanged times after the rerun show both files were
        // reused.
        long past = System.currentTimeMillis() - 3600000L;
        assertTrue(trimmed.setLastModified(past) && aligned.setLastModified(past));
        File finalStatus = new File(dir, "P/Amplicons/Compute/finalComputationStatus.txt");
        // Deleting the final status lets the test see that the rerun finished again.
        assertTrue(finalStatus.delete());

        runOk("computation start\n");
        assertTrue(status("P").contains("RootStatus\tDone - OK"));
        assertEquals(past, trimmed.lastModified());
        assertEquals(past, aligned.lastModified());

        assertTrue(finalStatus.delete());
        // `create sample s3` leaves the project modified without a save, so the start that follows
        // is refused.
        assertEquals(-1, run("create sample s3\ncomputation start\n"));
        assertTrue(err, err.startsWith("ERROR: The project must be unmodified in order to start a computation"));
        // The refused start writes no final status.
        assertFalse(finalStatus.exists());
    }

    @Test
    public void computationProcessComputesAndIsStoppedThroughTheKillFile() throws Exception {
        newSession();
        // Q gets the same script as P but is closed instead of computed, so only the child process
        // computes it.
        runOk(projectScript("Q") + "close\n");
        File q = new File(dir, "Q");
        Process process = startComputationProcess(q, toolsDir());
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        String script = "report variantHits\nreport align -sample s2 -reference r1\n";
        // Both projects must give the same reports, so the child JVM computes exactly what the
        // in-process run computed.
        assertEquals(report("P", script), report("Q", script));
        assertTrue(status("Q").contains("RootStatus\tDone - OK"));
        endSession();

        // a trimmer that waits for the kill file keeps the next computation running until it is stopped
        File slowTools = folder.newFolder("slowTools");
        // Every tool but `primertrim` links to the real one, so only trimming is slowed.
        for (String tool : new String[] {"holdlock", "locklauncher", "alignsampleref", "getsignaldist"}) {
            Files.createSymbolicLink(new File(slowTools, tool).toPath(), new File(toolsDir(), tool).toPath());
        }
        File started = new File(slowTools, "started");
        File trimmer = new File(slowTools, "primertrim");
        Files.write(trimmer.toPath(), ("#!/bin/sh\ntouch '" + started + "'\nprev=; for a in \"$@\"; do\n"
                + "  [ \"$prev\" = --killFile ] && kill=\"$a\"; prev=\"$a\"\ndone\n"
                + "i=0; while [ ! -e \"$kill\" ] && [ $i -lt 600 ]; do sleep 0.1; i=$((i+1)); done\n"
                + "exec '" + new File(toolsDir(), "primertrim") + "' \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(trimmer.setExecutable(true));
        process = startComputationProcess(q, slowTools);
        try {
            // Waits up to 1200 × 50 ms = 60 s for the marker, stopping early if the child dies.
            for (int i = 0; i < 1200 && !started.exists() && process.isAlive(); i++) {
                Thread.sleep(50);
            }
            assertTrue(started.exists());

            newSession();
            // While the child runs, status shows "running" and a second start is refused, so the
            // script returns -1.
            assertEquals(-1, run("open Q -control preempt\ncomputation status\ncomputation start\n"));
            assertTrue(out, out.endsWith("running\n"));
            assertTrue(err, err.contains("ERROR: A computation on the project already appears to be running"));
            runOk("computation stop\n");
            assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        } finally {
            // Destroys the child if any assertion above fails, so it does not outlive the test.
            process.destroy();
        }
        // The test expects a computation stopped through its kill file to exit with 100 and leave
        // a Cancelled status.
        assertEquals(100, process.exitValue());
        runOk("computation status\n");
        assertEquals("stopped\n", out);
        assertTrue(status("Q"), status("Q").contains("RootStatus\tCancelled"));
    }

    private static File toolsDir() {
        String tools = System.getProperty("com.melsato.toolsDir");
        // Made absolute so neither the symbolic links nor the child JVM's `-D` value depend on a
        // working directory.
        return new File(tools != null ? tools : "stubs").getAbsoluteFile();
    }

    /** Starts UpdateComputations.main on the project in a child JVM, as the GUI's launcher does. */
    private static Process startComputationProcess(File project, File tools) throws IOException {
        // Same Java executable, temporary home, class path and tools directory as this JVM, with
        // the project folder as the only argument.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"), "-Dcom.melsato.toolsDir=" + tools,
                "-cp", System.getProperty("java.class.path"), UpdateComputations.class.getName(), project.getPath());
        // Both output streams go to a log beside the project, e.g. `Q.log` in the work directory.
        builder.redirectErrorStream(true).redirectOutput(new File(project.getParentFile(), project.getName() + ".log"));
        return builder.start();
    }
}
