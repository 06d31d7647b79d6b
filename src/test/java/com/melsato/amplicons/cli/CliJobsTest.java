/*
 * Runs the command-line program end to end. Each test passes script text to run(), which feeds it
 * through a CliRunnerImpl and records the exit code, the captured output and the error text. The
 * tests then check those along with the files written under a temporary work folder. All runs in a
 * test share one Context, so a project opened in one run is still open in the next. newSession
 * ends that session without saving and makes a fresh Context; tearDown ends the last session and
 * restores user.home.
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
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ContextImpl;
import com.melsato.amplicons.cli.engine.DefaultCliFeedback;
import com.melsato.amplicons.cli.engine.InputDescriptionImpl;
import com.melsato.testutil.SffWriter;

/**
 * The command-line jobs, each a script run through the program's own runner joined as Cli joins
 * it: a CliConfigImpl(ALL) and a CliRunnerImpl per script over one ContextImpl, a
 * CliMainRunnerCallback giving the exit code, and the project cleared at the end.
 */
public class CliJobsTest {

    /**
     * Holds both the fake home and the work folder; projects, tables and SFF files are all written
     * inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String savedHome;
    private File dir;
    /**
     * The session shared by every run call until newSession replaces it; it holds the open project
     * and the set values such as currDir and onErrors.
     */
    private Context context;
    /**
     * out and err hold the text of the most recent run only; each run replaces them.
     */
    private String out;
    private String err;

    @Before
    public void setUp() throws Exception {
        savedHome = System.getProperty("user.home");
        // Points the settings store at the temporary folder before validation.
        System.setProperty("user.home", folder.newFolder("home").getPath());
        dir = folder.newFolder("work");
        // Cli validates the settings before anything runs; once per program
        if (TransientConfig.getInstance() == null) {
            try {
                TransientConfig.validate();
            } catch (AssertionError e) {
                // another test made a settings store first; the instance is set all the same
            }
        }
        // The default session stops at the first failing command.
        context = newContext(false);
    }

    @After
    public void tearDown() {
        endSession();
        System.setProperty("user.home", savedHome);
    }

    private Context newContext(boolean continueOnErrors) {
        CliUtils cliUtils = new CliUtilsImpl();
        // dir is the starting folder: relative names in scripts, such as sffs, samples.csv or "set
        // currDir sub", resolve against it.
        Context c = new ContextImpl(cliUtils.getSysLibDirProperty(), dir, 100);
        c.setContinueOnErrors(continueOnErrors);
        return c;
    }

    /** Ends the session as Cli does, then starts a new one. */
    private void newSession(boolean continueOnErrors) {
        endSession();
        context = newContext(continueOnErrors);
    }

    private void endSession() {
        CliUtils cliUtils = new CliUtilsImpl();
        // The messages printed while clearing go into a sink nobody reads.
        StringWriter sink = new StringWriter();
        PrintWriter writer = new PrintWriter(sink, true);
        CliMainRunnerCallback callback = new CliMainRunnerCallback(cliUtils, writer, writer);
        // Clearing drops the open project without saving it; the end of the record test relies on
        // an unsaved removal not reaching the project file.
        cliUtils.clearProjectWarnModified(context,
                new DefaultCliFeedback(cliUtils, writer, writer, callback, new InputDescriptionImpl()));
    }

    /** Runs a script named "test.ava" (or "stdin") in the current session; returns the exit code. */
    private int run(String readerName, String script) {
        CliUtils cliUtils = new CliUtilsImpl();
        // New writers on each call keep one run's text apart from the last.
        StringWriter outText = new StringWriter();
        StringWriter errText = new StringWriter();
        PrintWriter outWriter = new PrintWriter(outText, true);
        CliMainRunnerCallback callback = new CliMainRunnerCallback(cliUtils, outWriter,
                new PrintWriter(errText, true));
        new CliRunnerImpl(cliUtils, outWriter).run(callback, new CliConfigImpl(CommandSet.ALL), context,
                new StringReader(""), readerName, new BufferedReader(new StringReader(script)));
        out = outText.toString();
        err = errText.toString();
        // The callback holds the exit code of the whole script: 0 when it ends cleanly, -1 after
        // an error, even in continue mode.
        return callback.getReturnCode();
    }

    private int run(String script) {
        return run("test.ava", script);
    }

    private void runOk(String script) {
        int code = run(script);
        // The failure message shows both output and errors so a failing script can be diagnosed.
        assertEquals(out + err, 0, code);
        // A run that succeeds must also have printed no error text.
        assertEquals("", err);
    }

    private String definition(String project) throws IOException {
        // The project definition file that save writes, under the project folder.
        return read(new File(dir, project + "/Amplicons/ProjectDef/ampliconsProject.txt"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int count(String text, String regex) {
        // MULTILINE lets ^ and $ match at each line, so a pattern like "^Samp_Amp\t" counts the
        // record lines of that kind in a definition.
        Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** The blocks of a setup script, sorted: the order of read data, and so of their blocks, may vary. */
    private static List<String> blocks(String script) {
        // Splits on one or more blank lines, so "a\n\nb\n\n\nc" gives three blocks; sorting makes
        // the comparison ignore their order.
        List<String> blocks = new ArrayList<String>(Arrays.asList(script.split("\n\n+")));
        Collections.sort(blocks);
        return blocks;
    }

    private void writeSffs() throws IOException {
        File sffs = new File(dir, "sffs");
        sffs.mkdir();
        // The three files hold the same two reads. The first two names fit a load with -filePrefix
        // RUN1 and -regions 1,2; the third is loaded by -sffName.
        for (String name : new String[] {"RUN1_01.sff", "RUN1_02.sff", "one.sff"}) {
            new SffWriter().add("READ1", "TCAGACGTACGTTTGACC").add("READ2", "TCAGACGTAC").write(new File(sffs, name));
        }
    }

    /**
     * One record of each kind, reused by several tests. With -start *, the listing gives start 9
     * and end 26. ACGTACGT covers positions 1 to 8, and CCGGGTTT, the reverse complement of
     * primer2, covers 27 to 34, so the amplicon spans the region between them.
     */
    private static final String RECORDS =
            "create reference r1 -seq ACGTACGTTTGACCATGCATGCAAACCCGGGTTT\n"
            + "create amplicon a1 -reference r1 -primer1 ACGTACGT -primer2 AAACCCGG -start *\n"
            + "create variant v1 -reference r1 -pattern \"s(12,C)\"\n"
            + "create sample s1\ncreate sample s2 -annotation \"second one\"\n"
            + "create readGroup g1\ncreate midGroup mg\n"
            + "create mid m1 -sequence ACGAGTGCGT -midGroup mg\ncreate mid m2 -sequence ACGCTCGACA -midGroup mg\n"
            + "create multiplexer x -encoding primer1\ncreate blueprint b1\n";

    @Test
    public void helpErrorsAndSessionSettings() throws IOException {
        // The command-line usage text documents the -onErrors option.
        assertTrue(Help.getCommandLineHelp().contains("-onErrors"));
        assertEquals(0, run("help create sample\nhelp general tabularCommands\n"));
        // Each help topic is printed in order, so output starts with the first one asked for.
        assertTrue(out, out.startsWith("create sample") && out.contains("Tabular commands"));

        // -onErrors stop: the run ends at the bad command with -1
        assertEquals(-1, run("show env\nfrobnicate now\nshow env\n"));
        // Only the first "show env" runs: the unknown command ends the script before the third
        // line, so onErrors=stop appears once.
        assertEquals(1, count(out, "^onErrors=stop$"));
        assertTrue(err, err.startsWith("ERROR: Unknown command 'frobnicate'\n  in 'test.ava' at line 2"));

        newSession(true);
        assertEquals(0, run("frobnicate\nset verbose true\nset currDir sub\nset outputFileOverwritePolicy error\n"
                + "show env\n"));
        // In continue mode the error is marked as ignored and later lines still run, giving exit
        // 0.
        assertTrue(err, err.startsWith("ERROR (ignored): Unknown command 'frobnicate'\n  in 'test.ava' at line 1"));
        assertTrue(out, out.contains("\nverbose=true\nonErrors=continue\noutputFileOverwritePolicy=error\n"));
        // currDir is stored as an absolute path resolved against the work folder.
        assertTrue(out, out.contains("currDir=" + new File(dir, "sub").getAbsolutePath() + "\n"));

        // a nested script runs in the current folder; the "error" policy stops its second write
        File sub = new File(dir, "sub");
        sub.mkdir();
        // The nested script writes the same output file twice, so the "error" overwrite policy
        // refuses the second write.
        Files.write(new File(sub, "inner.ava").toPath(),
                "list project -outputFile p.tsv\nlist project -outputFile p.tsv\n".getBytes(StandardCharsets.UTF_8));
        newSession(false);
        assertEquals(-1, run("create project P\nset currDir sub\nset outputFileOverwritePolicy error\n"
                + "util execute inner.ava\n"));
        // The first write succeeded, and it went into sub, the current folder, not the work
        // folder.
        assertTrue(read(new File(sub, "p.tsv")).startsWith("Path\tName\tAnnotation\n"));
        // Locations are stacked from the innermost script outward: the inner file by absolute path
        // and line, then the outer 'test.ava' line that ran it.
        assertTrue(err, err.contains("already exists")
                && err.contains("in '" + new File(sub, "inner.ava").getAbsolutePath() + "' at line 2\n"
                + "  in 'test.ava' at line 4"));

        // standard input of an interactive session: banner and prompts; errors do not end it
        newSession(false);
        context.setInteractive(true);
        // The unknown "nothing" still makes the final code -1, but the help line after it runs and
        // prints.
        assertEquals(-1, run("stdin", "nothing\nhelp exit\n"));
        assertTrue(out, out.contains("Type 'help' for help") && out.contains("> exit [<code>]"));
    }

    @Test
    public void projectAndRecordsOfEveryKindAreMadeListedRenamedRemovedAndSaved() throws IOException {
        // The project is renamed from P to Q, while its folder stays P. -orUpdate changes the
        // existing s2 instead of failing, and "-format csv" switches the sample listing to commas.
        runOk("create project P -annotation \"first\"\n" + RECORDS
                + "create sample s2 -orUpdate -annotation changed\n"
                + "update project -annotation second\nrename project Q\n"
                + "update amplicon a1 -annotation amp\nupdate multiplexer x -encoding both\n"
                + "list project\nlist reference\nlist amplicon\nlist variant\nlist sample -format csv\n"
                + "list readGroup\nlist midGroup\nlist mid\nlist multiplexer\nlist blueprint\n");
        assertEquals("Path\tName\tAnnotation\n" + new File(dir, "P").getAbsolutePath() + "\tQ\tsecond\n"
                + "Name\tAnnotation\tSequence\nr1\t\tACGTACGTTTGACCATGCATGCAAACCCGGGTTT\n"
                + "Name\tAnnotation\tReference\tPrimer1\tPrimer2\tStart\tEnd\na1\tamp\tr1\tACGTACGT\tAAACCCGG\t9\t26\n"
                + "Name\tAnnotation\tReference\tPattern\tStatus\nv1\t\tr1\ts(12,C)\taccepted\n"
                + "Name,Annotation\ns1,\ns2,changed\n"
                + "Name\tAnnotation\ng1\t\n"
                + "Name\tAnnotation\nmg\t\n"
                + "Name\tAnnotation\tSequence\tMidGroup\nm1\t\tACGAGTGCGT\tmg\nm2\t\tACGCTCGACA\tmg\n"
                + "Name\tAnnotation\tEncoding\nx\t\tboth\n", out.substring(0, out.indexOf("Name\tAnnotation\tAdaptorPrimerLinkage")));
        assertTrue(out, out.endsWith("b1\t\ta12b\t**\tprimer\t\t\t\t\t\t\n"));

        runOk("rename reference r1 r9\nrename amplicon a1 a9\nrename variant v1 v9\nrename sample s1 s9\n"
                + "rename readGroup g1 g9\nrename midGroup mg mg9\nrename mid m1 m9\nrename multiplexer x x9\n"
                + "rename blueprint b1 b9\n"
                + "remove variant v9\nremove mid m2\nremove sample s2\nsave\nclose\n");
        // close leaves the session with no project.
        assertFalse(context.isProjectSet());
        String saved = definition("P");
        // Each renamed record must appear exactly once in the saved definition; I\d+ matches the
        // generated identifiers.
        for (String record : new String[] {"AmpProjDesc\tI\\d+\tsecond\tQ", "RefSeq\tI\\d+\t-\tr9\t", "Amp\tI\\d+\tamp\ta9\t",
                "Sample\tI\\d+\t-\ts9", "RDG\tI\\d+\t-\tg9", "MIDG\tI\\d+\t-\tmg9", "MIDSeq\tI\\d+\t-\tI\\d+\tm9\t",
                "Mux\tI\\d+\t-\tI\\d+\tx9", "SeqBlue\t.*\tb9\t"}) {
            assertEquals(saved, 1, count(saved, "^" + record));
        }
        // The removed variant, sample and mid must be gone from the file.
        assertEquals(saved, 0, count(saved, "^(Variant|Sample\t.*s2|MIDSeq\t.*m2)"));

        newSession(false);
        runOk("open P\nremove sample *\nlist sample\nlist amplicon\n");
        // The empty sample list prints nothing, not even a header, so the output is just the
        // amplicon table.
        assertEquals("Name\tAnnotation\tReference\tPrimer1\tPrimer2\tStart\tEnd\na9\tamp\tr9\tACGTACGT\tAAACCCGG\t9\t26\n", out);
        // unsaved at the end of the session: the project file keeps the sample
        newSession(false);
        // The removal of all samples was never saved, so the definition on disk still holds s9.
        assertTrue(definition("P").contains("\ts9\n"));
    }

    @Test
    public void createProjectRunsTheProjectInitializationScript() throws IOException {
        File script = new File(dir, "init.ava");
        Files.write(script.toPath(), "create sample FromInit\nsave\n".getBytes(StandardCharsets.UTF_8));
        // The init script runs on each "create project" while this property is set; clearing it in
        // finally keeps it from running in other tests.
        System.setProperty("com.melsato.amplicons.cli.newProjectInitScript", script.getPath());
        try {
            runOk("create project P\nlist sample\n");
            // The sample comes from the init script, which created and saved it.
            assertEquals("Name\tAnnotation\nFromInit\t\n", out);
            // a failing line of the script is reported inside the command that ran it
            Files.write(script.toPath(), "frobnicate\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(-1, run("create project P2\n"));
            // The failing line is reported in the init script, then at the "create project" line
            // that ran it.
            assertTrue(err, err.startsWith("ERROR: Unknown command 'frobnicate'\n  in '" + script.getPath()
                    + "' at line 1\n  in 'test.ava' at line 1"));
        } finally {
            System.clearProperty("com.melsato.amplicons.cli.newProjectInitScript");
        }
    }

    @Test
    public void sffFilesAreLoadedIntoReadGroupsAndCommittedOnSave() throws IOException {
        writeSffs();
        // With -alias R, later commands can name the read data R01 and R02, though RUN1_02 still
        // lists under its file name. Read data with no -name take the base of the file name.
        runOk("create project P\ncreate blueprint b1\n"
                + "load -readGroup g1 -sffDir sffs -sffName one.sff -name single -blueprint b1\n"
                + "load -readGroup g2 -sffDir sffs -regions 1,2 -filePrefix RUN1 -alias R\n"
                + "update readData R02 -active false -annotation off\nrename readData R01 first\n"
                + "list readData\nlist readGroup\n");
        String sffDir = new File(dir, "sffs").getAbsolutePath();
        assertEquals("Name\tAnnotation\tReadGroup\tSymLink\tBlueprint\tActive\tSffDir\tSffName\n"
                + "first\t\tg2\tfalse\t\ttrue\t" + sffDir + "\tRUN1_01.sff\n"
                + "RUN1_02\toff\tg2\tfalse\t\tfalse\t" + sffDir + "\tRUN1_02.sff\n"
                + "single\t\tg1\tfalse\tb1\ttrue\t" + sffDir + "\tone.sff\n"
                + "Name\tAnnotation\ng1\t\ng2\t\n", out);
        File incoming = new File(dir, "P/Amplicons/sff_incoming");
        File committed = new File(dir, "P/Amplicons/sff");
        // Loaded files wait in sff_incoming; nothing is in sff until a save.
        assertEquals(3, incoming.list().length);
        assertEquals(0, committed.list().length);

        runOk("save\n");
        // The save moves all three files into sff, leaving sff_incoming empty.
        assertEquals(0, incoming.list().length);
        assertTrue(Files.readAllBytes(new File(committed, "RUN1_02.sff").toPath()).length > 0);
        assertEquals(3, committed.list().length);
        String saved = definition("P");
        // The saved read data record holds the inactive flag, annotation, file name, name and
        // source folder; Pattern.quote keeps the folder path literal.
        assertEquals(saved, 1, count(saved, "^RD\tI\\d+\tfalse\toff\tRUN1_02.sff\tRUN1_02\t" + Pattern.quote(sffDir)));

        // a file already in the project is refused
        assertEquals(-1, run("load -readGroup g1 -sffDir sffs -sffName one.sff -name again\n"));
        // one.sff was already loaded into the project, so loading it again fails.
        assertTrue(err, err.contains("one.sff already exists in project"));
    }

    @Test
    public void associationsAndParameters() throws IOException {
        writeSffs();
        runOk("create project P\n" + RECORDS
                + "create amplicon a2 -reference r1 -primer1 ACGTACGT -primer2 AAACCCGG -start 9 -end 26\n"
                + "load -readGroup g2 -sffDir sffs -regions 1,2 -filePrefix RUN1\n"
                + "load -readGroup g1 -sffDir sffs -sffName one.sff\n"
                + "assoc -sample s1 -amplicon *\nassoc -sample s2 -amplicon a2\n"
                + "assoc -sample s1 -amplicon a1 -readData one\n"
                + "assoc -multiplexer x -readGroup g2 -amplicon a2\n"
                + "assoc -multiplexer x -primer1Mid m1 -sample s1\nassoc -multiplexer x -primer1Mid m2 -sample s2\n"
                + "dissoc -multiplexer x -readData RUN1_02 -amplicon a2\ndissoc -multiplexer x -primer1Mid m2\n"
                + "dissoc -sample s2 -amplicon a2\n"
                + "parameter minReadCount 5\nparameter -name nMerThresholding -value fixed\nlist parameter\n"
                + "save -withParameters true\n");
        // Parameters never set still list with their defaults, between the two that were set.
        assertEquals("Name\tValue\nminReadCount\t5\nminReadPercentage\t0.25\ndirectionalSupport\tavailableData\n"
                + "nMerThresholding\tfixed\n", out);
        String saved = definition("P");
        assertEquals(saved, 2, count(saved, "^Samp_Amp\t"));
        assertEquals(saved, 1, count(saved, "^RD_Samp_Amp\t"));
        assertEquals(saved, 2, count(saved, "^RD_Mux\t"));
        assertEquals(saved, 1, count(saved, "^RD_Mux_Amp\t"));
        assertEquals(saved, 1, count(saved, "^Mux_Mid12_Samp\t"));
        // -withParameters true also writes the parameters to computeParams.txt as name=value
        // lines.
        String params = read(new File(dir, "P/Amplicons/ProjectDef/computeParams.txt"));
        assertTrue(params, params.contains("minReadCount=5") && params.contains("nMerThresholding=fixed"));

        // a wrong value and an association that clashes are refused
        assertEquals(-1, run("parameter nMerThresholding static\n"));
        // nMerThresholding takes only 'dynamic' or 'fixed'.
        assertTrue(err, err.contains("'dynamic' or 'fixed'"));
        assertEquals(-1, run("assoc -multiplexer x -primer1Mid m1 -sample s2\n"));
        // m1 already maps to s1 under x, so mapping it to s2 is refused.
        assertTrue(err, err.contains("pre-existing sample specification [primer1Mid m1->s1]"));
    }

    @Test
    public void tablesCreateRenameAndRemoveRecordsRowByRow() throws IOException {
        Files.write(new File(dir, "samples.csv").toPath(),
                "name,annotation\nt1,first\nt2,\"second, with comma\"\nt3,third\n".getBytes(StandardCharsets.UTF_8));
        // "-file -" with "<< END" reads the table from the following script lines up to END. CSV
        // needs -format csv; the amplicon table with no -format is read tab-separated.
        runOk("create project P\ncreate sample -file samples.csv -format csv\n"
                + "create reference -file - -format csv << END\nname,sequence\nr1,ACGTACGTTTGACCATGCATGCAAACCCGGGTTT\nEND\n"
                + "create amplicon -file - << END\nname\treference\tprimer1\tprimer2\tstart\tend\n"
                + "a1\tr1\tACGTACGT\tAAACCCGG\t*\t*\nEND\n"
                + "rename sample -file - << END\nname\tnewName\nt1\tu1\nEND\n"
                + "remove sample -file - << END\nname\nt3\nEND\n"
                + "list sample -outputFile samples2.csv\nlist amplicon\n");
        // With no -format, writing to a .csv file gives comma-separated text with the comma field
        // quoted again. Rows are in name order, t2 before u1.
        assertEquals("Name,Annotation\nt2,\"second, with comma\"\nu1,first\n", read(new File(dir, "samples2.csv")));
        assertEquals("Name\tAnnotation\tReference\tPrimer1\tPrimer2\tStart\tEnd\na1\t\tr1\tACGTACGT\tAAACCCGG\t9\t26\n", out);

        // a bad row names its table row; the rows before it are kept
        assertEquals(-1, run("create sample -file - << END\nname\nv1\nu1\nEND\nlist sample\n"));
        assertTrue(err, err.contains("'u1'"));
        assertEquals(0, run("list sample\n"));
        // The row before the failing one, v1, was created and kept.
        assertTrue(out, out.contains("\nv1\t\n"));

        // a quoted file name after '<' is read as the table
        Files.write(new File(dir, "more samples.tsv").toPath(), "name\nw1\n".getBytes(StandardCharsets.UTF_8));
        // The quoted name may contain spaces; it is resolved against the current folder.
        runOk("create sample -file - <\"more samples.tsv\"\nlist sample\n");
        assertTrue(out, out.contains("\nw1\t\n"));
    }

    @Test
    public void validationReportsFaultsAndFixesNames() throws IOException {
        writeSffs();
        runOk("create project P\n" + RECORDS + "load -readGroup g -sffDir sffs -sffName one.sff\n"
                + "assoc -sample s1 -amplicon a1 -readData one\nsave\nutil validateForComputation\n");
        // The file of the active read data "one" is deleted from the committed folder.
        assertTrue(new File(dir, "P/Amplicons/sff/one.sff").delete());
        assertEquals(-1, run("util validateForComputation\n"));
        assertTrue(err, err.startsWith("WARNING: File missing on disk for Active Read Data 'one'"));
        assertTrue(err, err.contains("ERROR: Project is not valid for computation"));
        // -silent hides the warnings but not the failure, so the exit code is still -1.
        assertEquals(-1, run("util validateForComputation -silent true\n"));
        assertFalse(err, err.contains("WARNING"));
        // removing the read data of the missing file does not stop later saves
        runOk("remove readData one\nsave\nsave\n");

        // an action left open after a closed one is refused
        assertEquals(-1, run("create variant v2 -reference r1 -pattern \"d(5)d(7m(9)\"\n"));
        // The pattern opens a bracket it never closes, and the error says so.
        assertTrue(err, err.contains("')' missing"));

        // An empty name makes validateNames fail, so the run returns -1.
        assertEquals(-1, run("rename sample s2 \"\"\nutil validateNames\n"));
        assertTrue(err, err.contains("Records are not unique or contain empty names"));
        // The fix gives the empty-named sample the name prefix N, suffix _ and a counter, making
        // N_1. The annotation "second one" shows it is the former s2. The second validateNames
        // then passes.
        runOk("util validateNames -fixPrefix N -fixSuffix _\nutil validateNames\nlist sample\n");
        assertEquals("Name\tAnnotation\nN_1\tsecond one\ns1\t\n", out);
    }

    @Test
    public void setupScriptAndCloneRecreateTheProject() throws IOException {
        writeSffs();
        // makeSetupScript writes a script that rebuilds the project. "clone C -copyReadData true"
        // makes a full copy named Copy. "-scriptOnly clone.ava" only writes the script that would
        // create D.
        runOk("create project P -annotation \"for copies\"\n" + RECORDS
                + "load -readGroup g2 -sffDir sffs -regions 1,2 -filePrefix RUN1\n"
                + "load -readGroup g1 -sffDir sffs -sffName one.sff -blueprint b1\n"
                + "update readData one -annotation \"the one\"\n"
                + "assoc -sample s1 -amplicon a1 -readData one\nassoc -multiplexer x -readGroup g2 -amplicon a1\n"
                + "assoc -multiplexer x -primer1Mid m1 -sample s2\nparameter minReadCount 5\n"
                + "save -withParameters true\nutil makeSetupScript -outputFile setup.ava\n"
                + "util clone C -projectName Copy -copyReadData true\nutil clone D -scriptOnly clone.ava\n");
        String setup = read(new File(dir, "setup.ava"));
        String path = new File(dir, "P").getAbsolutePath();
        // The script names the project by its absolute path and continues long commands with a
        // backslash at the end of the line.
        assertTrue(setup, setup.startsWith("create project " + path + " \\\n    -name P \\\n    -annotation \"for copies\"\n"));
        assertTrue(setup, setup.endsWith("save -withParameters true\n"));
        String cloneScript = read(new File(dir, "clone.ava"));
        // The script-only clone has no load commands, while the parameters are written out as
        // tab-separated lines.
        assertTrue(cloneScript, cloneScript.startsWith("create project D \\\n    -name D \\\n")
                && cloneScript.contains("\nminReadCount\t5\n") && !cloneScript.contains("\nload "));

        // the setup script, pointed at a new folder, makes a project whose setup script is the same
        String qPath = new File(dir, "Q").getAbsolutePath();
        // Replacing the folder path makes the same script build a project in Q.
        Files.write(new File(dir, "setupQ.ava").toPath(), setup.replace(path, qPath).getBytes(StandardCharsets.UTF_8));
        newSession(false);
        runOk("util execute setupQ.ava\nutil makeSetupScript\n");
        // Running the script and writing a new one gives the same blocks, up to order, so the
        // script round-trips.
        assertEquals(blocks(setup.replace(path, qPath)), blocks(out));
        // Running the script loads the three SFF files into Q's committed folder.
        assertEquals(3, new File(dir, "Q/Amplicons/sff").list().length);

        // the clone holds the same records, read data and parameters under its new name
        newSession(false);
        runOk("open C\nlist project\nutil makeSetupScript\nlist parameter\n");
        assertTrue(out, out.startsWith("Path\tName\tAnnotation\n" + new File(dir, "C").getAbsolutePath()
                + "\tCopy\tfor copies\n"));
        // The first lines differ in path and name, so the comparison starts at -annotation. The
        // +26 keeps the 26-character "save -withParameters true\n" at the end.
        assertEquals(blocks(setup.substring(setup.indexOf("-annotation"))),
                blocks(out.substring(out.indexOf("-annotation"), out.indexOf("save -withParameters true\n") + 26)));
        assertTrue(out, out.contains("\nminReadCount\t5\n"));
        // -copyReadData true gives the clone its own copies of all three files.
        assertEquals(3, new File(dir, "C/Amplicons/sff").list().length);

        // a read data whose original path was cleared is cloned and listed all the same
        runOk("open P\nupdate readData one -originalPath \"\"\nutil clone E -copyReadData true\n"
                + "list readData\n");
        assertEquals(3, new File(dir, "E/Amplicons/sff").list().length);
    }
}
