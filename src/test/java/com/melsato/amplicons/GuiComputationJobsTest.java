/*
 * Builds a small amplicon project with the CLI program, runs the GUI driver in a JVM of its own
 * and turns each "STEP name result" line of the driver's output into a test result. runGuiJobs
 * writes an SFF file of 12 reads and a setup script, then runs the CLI and the Driver as separate
 * processes through runJava; the four tests only look up the STEPS map it filled. Driver.main runs
 * the jobs in a fixed order in which each job leaves the GUI in the state the next job needs, such
 * as an open popup menu. Once one job fails, step reports every later job as failed without
 * running it.
 */
package com.melsato.amplicons;

import static com.melsato.testutil.SwingTestUtil.button;
import static com.melsato.testutil.SwingTestUtil.dialogWith;
import static com.melsato.testutil.SwingTestUtil.find;
import static com.melsato.testutil.SwingTestUtil.findAll;
import static com.melsato.testutil.SwingTestUtil.later;
import static com.melsato.testutil.SwingTestUtil.onEdt;
import static com.melsato.testutil.SwingTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.ExternalCommand;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.align.AlignTable;
import com.melsato.analysis.gui.align.FlowgramsTab;
import com.melsato.analysis.gui.align.GlobalAlignTab;
import com.melsato.analysis.gui.wells.TriFlowgram;
import com.melsato.analysis.sampleVariants.SampleVariantsTable;
import com.melsato.analysis.sampleVariants.SampleVariantsTableModel;
import com.melsato.testutil.SffWriter;

/**
 * The GUI's computation and result jobs, run as a user would from the program's start: a project
 * with read data is made by the CLI program, then {@link Driver} starts the GUI (Main, with the
 * integrated terminal enabled) in its own JVM, opens the project, starts the computation from the
 * Computation tab (the GUI runs UpdateComputations as a process through the lock launcher) and
 * follows the results through the Variants, alignment and Flowgrams tabs, then types a command
 * in the terminal. The driver reports each job as a "STEP name OK|FAIL ..." line. The 12 reads of
 * sample S1 cover the amplicon; 4 of them carry the substitution G31A.
 */
public class GuiComputationJobsTest {

    private static final String REF =
            "GATTACAGGCATCGATCGGATCCTTAGCAAGCTTGCATGCCTGCAGGTCGACTCTAGAGGATCCCCGGGTACCGAGCTCGAATTC";
    private static final String PRIMER1 = REF.substring(5, 20);
    private static final String PRIMER2 = revcomp(REF.substring(55, 70));
    private static final String TARGET = REF.substring(20, 55);
    /**
     * Replaces target index 10, which is reference index 30 (1-based position 31), with A; this is
     * the "31:G/A" variant that the variants job expects.
     */
    private static final String TARGET_VAR = TARGET.substring(0, 10) + "A" + TARGET.substring(11);
    private static final long CHILD_TIMEOUT_S = 300;

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * Job name to the text after it on its STEP line, for example "computation" to "OK Done - OK";
     * a job with no STEP line has no entry, and assertStep then fails.
     */
    private static final Map<String, String> STEPS = new HashMap<String, String>();
    /**
     * The whole GUI log; empty until the GUI process has run, so tail always has a string to cut.
     */
    private static String log = "";

    @BeforeClass
    public static void runGuiJobs() throws Exception {
        // Skips every test instead of failing them when there is no display to show the GUI on.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        final File dir = FOLDER.newFolder("work");
        final File home = FOLDER.newFolder("home");
        final SffWriter sff = new SffWriter(400);
        // Reads 0, 3, 6 and 9 carry the variant, so 4 of 12 do and the expected fraction is 1/3;
        // even-numbered reads are stored forward and odd ones reverse-complemented, so each strand
        // has 6 reads.
        for (int i = 0; i < 12; i++) {
            // Because PRIMER2 is itself a reverse complement, revcomp(PRIMER2) is REF from 55 to
            // 70, so a forward read spells REF from 5 to 70 apart from the variant base.
            final String read = PRIMER1 + (i % 3 == 0 ? TARGET_VAR : TARGET) + revcomp(PRIMER2);
            sff.add(String.format("IABCDEF01A%04d", i), SffWriter.KEY + (i % 2 == 0 ? read : revcomp(read)));
        }
        sff.write(new File(dir, "run1.sff"));
        final File project = new File(dir, "proj");
        final File script = new File(dir, "setup.ava");
        Files.write(script.toPath(), ("create project " + project.getPath() + "\n"
                + "create reference Ref1 -sequence " + REF + "\n"
                + "create amplicon Amp1 -reference Ref1 -primer1 " + PRIMER1 + " -primer2 " + PRIMER2
                + " -start * -end *\n"
                + "create sample S1\n"
                + "load -readGroup Run1 -sffDir " + dir.getPath() + " -sffName run1.sff -name RD1\n"
                + "assoc -sample S1 -amplicon * -readGroup Run1\nsave\n").getBytes(StandardCharsets.UTF_8));

        final File cliLog = new File(dir, "cli.log");
        final int cliExit = runJava(home, cliLog, "com.melsato.amplicons.cli.Cli", script.getPath());
        // The CLI log is the failure message, so a setup error shows the CLI's own output.
        assertEquals(read(cliLog), 0, cliExit);

        final File guiLog = new File(dir, "gui.log");
        // The GUI's exit code is not checked; the STEP lines alone decide the tests, and a driver
        // that hangs is killed by runJava's timeout.
        runJava(home, guiLog, Driver.class.getName(), project.getPath());
        log = read(guiLog);
        for (String line : log.split("\n")) {
            if (line.startsWith("STEP ")) {
                // A limit of 3 keeps spaces in the result, so "STEP computation OK Done - OK"
                // gives "computation" and "OK Done - OK".
                final String[] parts = line.split(" ", 3);
                STEPS.put(parts[1], parts.length > 2 ? parts[2] : "");
            }
        }
    }

    @Test
    public void computationStartedFromTheTabEndsWithResultsTheVariantsTabShows() {
        assertStep("computation");
        assertStep("variants");
    }

    @Test
    public void alignmentTabLoadsTheAlignmentOfTheSample() {
        assertStep("alignment");
    }

    @Test
    public void flowgramIsDrawnForARead() {
        assertStep("flowgram");
    }

    @Test
    public void commandTypedInTheTerminalChangesTheProject() {
        assertStep("terminal");
    }

    private static void assertStep(final String name) {
        final String result = STEPS.get(name);
        // A missing step gives a null result and fails like a FAIL line; the last 6000 characters
        // of the log are added to help find the cause.
        assertTrue(name + ": " + result + "\n--- log tail ---\n" + tail(log), result != null && result.startsWith("OK"));
    }

    /** Runs a main class of this class path in a JVM of its own, as the README starts the programs. */
    private static int runJava(final File home, final File output, final String mainClass, final String arg)
            throws IOException, InterruptedException {
        final List<String> command = new ArrayList<String>();
        command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // Points user.home of the child at the temporary home folder, so files that the programs
        // keep under the user's home start empty for each run.
        command.add("-Duser.home=" + home.getPath());
        command.add("-Dcom.melsato.enable=IntegratedCli");
        // The tools folder setting is handed on only when this JVM has one.
        if (System.getProperty(ExternalCommand.TOOLS_DIR_PROPERTY) != null) {
            command.add("-D" + ExternalCommand.TOOLS_DIR_PROPERTY + "=" + System.getProperty(ExternalCommand.TOOLS_DIR_PROPERTY));
        }
        command.add(mainClass);
        command.add(arg);
        // Standard error is merged into standard output and both go to the file, so the log has
        // the stack traces and the STEP lines in the order they were written.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(output).start();
        // After 300 seconds the child is killed and -1 is returned, which fails the CLI check and
        // leaves any GUI jobs that had not printed yet without a STEP line.
        if (!process.waitFor(CHILD_TIMEOUT_S, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            return -1;
        }
        return process.exitValue();
    }

    private static String read(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String tail(final String text) {
        return text.length() > 6000 ? text.substring(text.length() - 6000) : text;
    }

    private static String revcomp(final String seq) {
        final StringBuilder sb = new StringBuilder();
        for (int i = seq.length() - 1; i >= 0; i--) {
            // The reverse complement reads the sequence backwards and maps A to T, C to G, G to C
            // and T to A by position in the two strings; any other character gives index -1, so
            // charAt throws.
            sb.append("TGCA".charAt("ACGT".indexOf(seq.charAt(i))));
        }
        return sb.toString();
    }

    /**
     * Starts the GUI as Main does and works through it on the event thread: args[0] is the project
     * to open. Each job prints one STEP line; a job that fails makes the later ones fail too.
     */
    public static final class Driver {
        /**
         * Name of the first job that failed; null while all jobs so far have passed.
         */
        private static String failed;

        public static void main(final String[] args) throws Exception {
            final File projectDir = new File(args[0]);
            Main.main(new String[0]);
            waitFor("main frame", () -> AllGlobal.mainFrame != null && AllGlobal.mainFrame.isShowing());

            step("computation", () -> {
                // The click is put on the event queue with later, so this thread goes on to wait
                // for the chooser dialog instead of running the click itself.
                later(() -> button(AllGlobal.mainFrame, "Open").doClick());
                final Window chooser = waitFor("project chooser", () -> dialogWith(JFileChooser.class, null));
                onEdt(() -> {
                    final JFileChooser fileChooser = find(chooser, JFileChooser.class);
                    fileChooser.setSelectedFile(projectDir);
                    fileChooser.approveSelection();
                    return null;
                });
                waitFor("project opened", () -> AmpGlobal.getCurrentProject() != null
                        && projectDir.equals(AmpGlobal.getCurrentProject().getProjectDir()));
                toTab("Computation");
                onEdt(() -> {
                    button(AllGlobal.mainFrame, "Start").doClick();
                    return null;
                });
                final File status = new File(projectDir, "Amplicons/Compute/finalComputationStatus.txt");
                // Done only when the status file reports the root as "Done - OK", Start is enabled
                // again and the Variants tab exists, because the next job needs that tab.
                waitFor("computation done", () -> status.isFile()
                        && new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8).contains("RootStatus\tDone - OK")
                        && button(AllGlobal.mainFrame, "Start").isEnabled()
                        && MainFrameFactory.getVariantsTab() != null);
                return "Done - OK";
            });

            step("variants", () -> {
                toTab("Variants");
                final AbstractButton load = waitFor("variants to load", () -> {
                    final AbstractButton b = tip(AllGlobal.mainFrame, "Load filtered auto-detected variants");
                    return b != null && b.isEnabled() ? b : null;
                });
                onEdt(() -> {
                    load.doClick();
                    return null;
                });
                // Waits for exactly one row, the single variant that the reads carry.
                final SampleVariantsTable table = waitFor("variant row", () -> {
                    final SampleVariantsTable t = find(MainFrameFactory.getVariantsTab(), SampleVariantsTable.class);
                    return t != null && t.getRowCount() == 1 ? t : null;
                });
                return onEdt(() -> {
                    final DetectedSampleVariantTuple tuple =
                            ((SampleVariantsTableModel) table.getModel()).getDValueAt(0, 0);
                    check(tuple.getSample().getName().equals("S1"), "sample " + tuple.getSample().getName());
                    check(tuple.getVariant().getName().equals("31:G/A"), "variant " + tuple.getVariant().getName());
                    // Four variant reads out of twelve give a fraction of 0.333…, checked with a
                    // tolerance of 0.001.
                    check(Math.abs(tuple.getCombinedFraction() - 1 / 3.0) < 0.001, "frequency " + tuple.getCombinedFraction());
                    // Opens the row's popup menu; the alignment job goes on from that menu, so
                    // this click must stay the last action of this job.
                    rightClick(table, table.getCellRect(0, 0, true));
                    return tuple.getVariant().getName();
                });
            });

            step("alignment", () -> {
                clickPopupItem("Show Alignment");
                final AlignTable table = waitFor("global alignment", () -> {
                    final AlignTable t = find(AllGlobal.tabManager.getContentPane("Global Alignment"), AlignTable.class);
                    // Two rows, one for each consensus (reference and variant); a selected column
                    // shows that the tab has moved to the variant's position.
                    return t != null && t.isShowing() && t.getRowCount() == 2 && t.getSelectedColumn() >= 0 ? t : null;
                });
                return onEdt(() -> {
                    final GlobalAlignTab tab = find(AllGlobal.tabManager.getContentPane("Global Alignment"), GlobalAlignTab.class);
                    check(tab.getSample().getName().equals("S1"), "sample " + tab.getSample().getName());
                    // the variant's column is selected: one consensus has the reference base, one the variant
                    final Set<String> bases = new HashSet<String>();
                    for (int row = 0; row < 2; row++) {
                        bases.add(String.valueOf(table.getValueAt(row, table.getSelectedColumn())));
                    }
                    check(bases.equals(new HashSet<String>(java.util.Arrays.asList("G", "A"))), "bases " + bases);
                    // Picks the row with A in the selected column, the variant consensus, so that
                    // the next job shows the 4 reads carrying it.
                    final int variantRow = "A".equals(String.valueOf(table.getValueAt(0, table.getSelectedColumn()))) ? 0 : 1;
                    rightClick(table, table.getCellRect(variantRow, table.getSelectedColumn(), true));
                    return tab.getTitle();
                });
            });

            step("flowgram", () -> {
                clickPopupItem("Show reads of");
                final AlignTable reads = waitFor("reads of the consensus", () -> {
                    final AlignTable t = find(AllGlobal.tabManager.getContentPane("Consensus Alignment"), AlignTable.class);
                    // Four rows are the four variant reads, 0, 3, 6 and 9.
                    return t != null && t.isShowing() && t.getRowCount() == 4 ? t : null;
                });
                onEdt(() -> {
                    // Falls back to column 0 when no column is selected, since getCellRect needs a
                    // column.
                    rightClick(reads, reads.getCellRect(0, reads.getSelectedColumn() < 0 ? 0 : reads.getSelectedColumn(), true));
                    return null;
                });
                final String item = clickPopupItem("Show flowgram of ");
                // The item text ends with the read name, which the Flowgrams tab title must then
                // contain.
                final String readName = item.substring("Show flowgram of ".length());
                final TriFlowgram flowgram = waitFor("flowgram", () -> {
                    final TriFlowgram t = find(AllGlobal.tabManager.getContentPane("Flowgrams"), TriFlowgram.class);
                    return t != null && t.isShowing() && t.getPlot(1).getWidth() > 0 ? t : null;
                });
                return onEdt(() -> {
                    final FlowgramsTab tab = find(AllGlobal.tabManager.getContentPane("Flowgrams"), FlowgramsTab.class);
                    check(tab.getTitle().contains(readName), "title " + tab.getTitle());
                    final JComponent plot = flowgram.getPlot(1);
                    final BufferedImage image = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
                    plot.paint(image.getGraphics());
                    int colored = 0;
                    for (int x = 0; x < image.getWidth(); x++) {
                        for (int y = 0; y < image.getHeight(); y++) {
                            final int rgb = image.getRGB(x, y);
                            final int r = rgb >> 16 & 0xff;
                            final int g = rgb >> 8 & 0xff;
                            final int b = rgb & 0xff;
                            // Counts pixels whose largest and smallest colour channels differ by
                            // more than 60, which no grey, black or white pixel does: pure red
                            // (255, 0, 0) differs by 255 and counts, while grey (128, 128, 128)
                            // differs by 0 and does not.
                            if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60) {
                                colored++;
                            }
                        }
                    }
                    check(colored > 1000, "coloured pixels of the read's bars " + colored);
                    return readName;
                });
            });

            // Clearing the failure lets the terminal job run even when one of the result jobs
            // failed.
            failed = null; // the terminal does not depend on the results
            step("terminal", () -> {
                final JTextArea terminal = onEdt(() -> find(
                        ((JSplitPane) find(AllGlobal.mainFrame.getContentPane(), JSplitPane.class)).getBottomComponent(),
                        JTextArea.class));
                onEdt(() -> {
                    terminal.requestFocusInWindow();
                    terminal.setCaretPosition(terminal.getDocument().getLength());
                    // With the caret at the end, the typed text lands in the terminal's editable
                    // input line.
                    terminal.replaceSelection("create sample Typed -annotation \"from the terminal\"");
                    // Runs the action bound to Enter directly, as pressing the key would, so the
                    // input line is submitted as one command.
                    terminal.getActionMap().get(terminal.getInputMap().get(KeyStroke.getKeyStroke("ENTER")))
                            .actionPerformed(new ActionEvent(terminal, ActionEvent.ACTION_PERFORMED, ""));
                    return null;
                });
                final Sample sample = waitFor("sample made by the terminal", () -> {
                    final AmpliconProject project = AmpGlobal.getCurrentProject();
                    for (Sample s : project.getSamples()) {
                        if (s.getName().equals("Typed")) {
                            return s;
                        }
                    }
                    return null;
                });
                check("from the terminal".equals(sample.getAnnotation()), "annotation " + sample.getAnnotation());
                // The command must also mark the project as modified, not only add the sample.
                check(AmpGlobal.getCurrentProject().isModified(), "project not marked modified");
                return sample.getName();
            });
            // Exits explicitly, because the GUI's windows would otherwise keep the JVM running
            // until runJava's timeout.
            System.exit(0);
        }

        private static void step(final String name, final Callable<String> job) {
            String result;
            if (failed != null) {
                result = "FAIL after " + failed + " failed";
            } else {
                try {
                    // Throwable is caught so that assertion errors and the IllegalStateException
                    // from check also end as FAIL lines rather than ending the driver.
                    result = "OK " + job.call();
                } catch (Throwable t) {
                    t.printStackTrace();
                    result = "FAIL " + t;
                    failed = name;
                }
            }
            // Flushed at once so that each line is already in the log if the process is later
            // killed or exits.
            System.out.println("STEP " + name + " " + result);
            System.out.flush();
        }

        private static void check(final boolean condition, final String what) {
            if (!condition) {
                throw new IllegalStateException("unexpected " + what);
            }
        }

        private static void toTab(final String title) throws Exception {
            onEdt(() -> {
                AllGlobal.tabManager.setSelectedIndex(AllGlobal.tabManager.indexOfTab(title));
                return null;
            });
        }

        /** A right-button press, as the tables open their menus. */
        private static void rightClick(final JComponent c, final Rectangle cell) {
            // Sends only a press event, with the popup trigger flag set, at the middle of the
            // cell; this one press is what the tables open their menus on.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_MASK, cell.x + cell.width / 2, cell.y + cell.height / 2, 1, true,
                    MouseEvent.BUTTON3));
        }

        /** Chooses the item of the open popup menu whose text starts so; returns its text. */
        private static String clickPopupItem(final String prefix) throws Exception {
            final JMenuItem item = waitFor("menu item " + prefix, () -> {
                for (Window w : Window.getWindows()) {
                    for (JPopupMenu menu : findAll(w, JPopupMenu.class)) {
                        // Hidden menus are skipped, so an old menu still held by a window is not
                        // chosen.
                        for (Component c : menu.isShowing() ? menu.getComponents() : new Component[0]) {
                            if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(prefix)) {
                                // The menu is hidden before its item is clicked, so it is not
                                // found again by the next clickPopupItem.
                                menu.setVisible(false);
                                return (JMenuItem) c;
                            }
                        }
                    }
                }
                return null;
            });
            // The item is clicked later on the event thread, so this method returns at once while
            // the tab that the item opens is still being built.
            later(() -> item.doClick());
            return item.getText();
        }

        private static AbstractButton tip(final Component root, final String toolTip) {
            for (AbstractButton b : findAll(root, AbstractButton.class)) {
                // Matches only a button that is showing and whose tooltip is exactly the given
                // text; the first such button found is returned.
                if (b.isShowing() && toolTip.equals(b.getToolTipText())) {
                    return b;
                }
            }
            return null;
        }
    }
}
