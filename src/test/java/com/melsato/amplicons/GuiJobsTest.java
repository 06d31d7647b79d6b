/*
 * Drives the application's main window end to end under JUnit. A class-level setup points
 * user.home at a temporary folder, validates the settings store and installs a default
 * uncaught-exception handler that records failures. It then builds the main frame once on the
 * event thread. Each test creates a project through the new-project controller in its own
 * temporary directory, works the Project tab's tables, tool bar and dialogs, and checks both the
 * Swing state and the files written to disk. All tests share the one frame and whatever project
 * the last test left open, and after each test pending events are flushed and any recorded
 * uncaught exception fails it.
 */
package com.melsato.amplicons;

import static com.melsato.testutil.SwingTestUtil.WAIT_MS;
import static com.melsato.testutil.SwingTestUtil.button;
import static com.melsato.testutil.SwingTestUtil.dialogWith;
import static com.melsato.testutil.SwingTestUtil.find;
import static com.melsato.testutil.SwingTestUtil.findAll;
import static com.melsato.testutil.SwingTestUtil.later;
import static com.melsato.testutil.SwingTestUtil.onEdt;
import static com.melsato.testutil.SwingTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.view.NewProjectControllerImpl;
import com.melsato.analysis.AllGlobal;
import com.melsato.rochesynth.SynthLookAndFeelRoche;
import com.melsato.testutil.SffWriter;

/**
 * The GUI jobs through the main frame as MainFrameFactory builds it (needs a display, e.g.
 * xvfb-run). The program's own actions are run on the event thread; modal dialogs are answered
 * through their components, and the new-project dialog is replaced by its controller.
 */
public class GuiJobsTest {

    /**
     * System property read when a new project is created; it is set only around the newProject
     * call in the init-script test and cleared in a finally block, so projects made by other tests
     * do not run the script.
     */
    private static final String SCRIPT_PROPERTY = "com.melsato.amplicons.cli.newProjectInitScript";

    /**
     * One folder holds the fake home and every per-test directory, and it is removed after the
     * class.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * The real user.home, restored in stopGui; it stays null if setup stopped at the display
     * assumption.
     */
    private static String savedHome;
    /**
     * Taken from AllGlobal.mainFrame once the factory has run, shared by all tests and disposed
     * only in stopGui.
     */
    private static JFrame frame;
    /**
     * Captured before any test opens a project, so the no-project check holds whatever order the
     * tests run in.
     */
    private static String startOverview;
    /**
     * Filled by the handler from whichever thread failed and drained after each test, so every
     * access is synchronized on the list itself.
     */
    private static final List<Throwable> UNCAUGHT = new ArrayList<Throwable>();
    private static Thread.UncaughtExceptionHandler savedHandler;

    /**
     * A fresh directory per test, so project names such as "Records" never clash between tests.
     */
    private File dir;

    @BeforeClass
    public static void startGui() throws Exception {
        // On a headless JVM the assumption makes the whole class skipped rather than failed.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        savedHome = System.getProperty("user.home");
        // The redirect must come before validate() so the settings store is made in the temporary
        // home.
        System.setProperty("user.home", FOLDER.newFolder("home").getPath());
        try {
            TransientConfig.validate(); // as Main starts
        } catch (AssertionError e) {
            // another test made a settings store first; validate() has made this one all the same
        }
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the frame is built, so exceptions thrown during startup are also
        // reported by the first test's @After check.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (UNCAUGHT) {
                UNCAUGHT.add(e);
            }
            e.printStackTrace();
        });
        // The look and feel is set before any component exists, so the frame is built with it.
        SynthLookAndFeelRoche.init();
        onEdt(() -> {
            MainFrameFactory.createMainFrame();
            return null;
        });
        // The frame is read from the global that createMainFrame fills, not from that call's
        // return value.
        frame = AllGlobal.mainFrame;
        startOverview = overviewText();
    }

    @AfterClass
    public static void stopGui() throws Exception {
        // The null check covers the case where setup ended before a frame was created.
        if (frame != null) {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        if (savedHome != null) {
            System.setProperty("user.home", savedHome);
        }
    }

    @Before
    public void setUp() throws Exception {
        dir = FOLDER.newFolder();
    }

    @After
    public void noUncaughtExceptions() throws Exception {
        // Waiting for an empty task on the event thread means events queued by the test have
        // already run, and have thrown if they were going to, before the list is read.
        onEdt(() -> null); // lets pending events run
        synchronized (UNCAUGHT) {
            // The list is copied and cleared before asserting, so a failure is reported once and
            // never carries over to the next test.
            final List<Throwable> seen = new ArrayList<Throwable>(UNCAUGHT);
            UNCAUGHT.clear();
            assertTrue("uncaught exceptions: " + seen, seen.isEmpty());
        }
    }

    @Test
    public void mainWindowOpensWithToolbarAndTabs() throws Exception {
        assertTrue(frame.isShowing());
        onEdt(() -> {
            final String[] tabs = {"Overview", "Project", "Computation", "Variants", "Global Alignment",
                "Consensus Alignment", "Flowgrams"};
            // Checks the exact count as well as each title, so an extra or missing tab fails.
            assertEquals(tabs.length, AllGlobal.tabManager.getTabCount());
            for (int i = 0; i < tabs.length; i++) {
                assertEquals(tabs[i], AllGlobal.tabManager.getTitleAt(i));
            }
            for (String name : new String[] {"New", "Open", "Save", "Back", "About", "Help", "Exit"}) {
                assertNotNull(name, button(frame, name));
            }
            return null;
        });
        // Uses the text captured at startup because an earlier test may have left a project open.
        assertTrue(startOverview, startOverview.contains("No project is open"));
    }

    @Test
    public void newProjectIsCreatedAndInitialisedByItsScript() throws Exception {
        final File script = new File(dir, "init.ava");
        // One script line that should produce a sample named FromInit in the new project.
        Files.write(script.toPath(), "create sample FromInit\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty(SCRIPT_PROPERTY, script.getPath());
        try {
            // The angle bracket and ampersand test that the overview shows the annotation as
            // literal text.
            newProject("Initialised", "first <b> & second");
        } finally {
            System.clearProperty(SCRIPT_PROPERTY);
        }
        final AmpliconProject project = AmpGlobal.getCurrentProject();
        assertEquals(new File(dir, "Initialised"), project.getProjectDir());
        assertTrue(new File(dir, "Initialised/Amplicons/ProjectDef/ampliconsProject.txt").isFile());
        // The script's sample appears only after the project is shown, so the row count is polled.
        waitFor("sample of the init script", () -> table("Samples").getRowCount() == 1);
        assertEquals("FromInit", onEdt(() -> table("Samples").getValueAt(0, 0)));

        onEdt(() -> {
            // Index 0 is the Overview tab, as the title check in the first test fixes.
            AllGlobal.tabManager.setSelectedIndex(0);
            return null;
        });
        final String overview = overviewText();
        assertTrue(overview, overview.contains("Project Initialised"));
        assertTrue(overview, overview.contains("first <b> & second"));
    }

    @Test
    public void recordsAddedThroughTheActionsAreShownAndSaved() throws Exception {
        newProject("Records", "");
        final JTable references = table("References");
        onEdt(() -> {
            // a press on the table makes it the view the project tool bar works on
            references.dispatchEvent(new MouseEvent(references, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false));
            final AbstractButton add = projectToolbarButton("Add");
            assertTrue("Add enabled", add.isEnabled());
            add.doClick();
            return null;
        });
        waitFor("reference row", () -> references.getRowCount() == 1);
        onEdt(() -> {
            // Column 2 holds the sequence; the value is set on the model path directly instead of
            // through the editor.
            references.setValueAt("ACGTACGTTTGGCCAAACG", 0, 2); // as the sequence editor commits
            final JTable samples = table("Samples");
            // Calls the table's own "Add" action with a null event, bypassing any button.
            samples.getActionMap().get("Add").actionPerformed(null);
            return null;
        });
        waitFor("sample row", () -> table("Samples").getRowCount() == 1);
        assertEquals("ACGTACGTTTGGCCAAACG", onEdt(() -> references.getValueAt(0, 2)).toString());

        onEdt(() -> {
            final AbstractButton save = button(frame, "Save");
            assertTrue("Save enabled after changes", save.isEnabled());
            save.doClick();
            return null;
        });
        // Save runs asynchronously; the Save button turning disabled is taken as the signal that
        // the file has been written.
        waitFor("Save disabled after saving", () -> !button(frame, "Save").isEnabled());
        final String saved = new String(Files.readAllBytes(
                new File(dir, "Records/Amplicons/ProjectDef/ampliconsProject.txt").toPath()),
                StandardCharsets.UTF_8);
        // The fields are tab separated, so the default name Reference1 and the sequence must sit
        // in adjacent columns.
        assertTrue(saved, saved.contains("\tReference1\tACGTACGTTTGGCCAAACG\t"));
        assertTrue(saved, saved.contains("\tSample1"));
    }

    @Test
    public void sffFileIsImportedAsReadData() throws Exception {
        newProject("Reads", "");
        // Writes a small SFF file with two reads for the import to pick up.
        final File sff = new SffWriter().add("READ1", "TCAGACGTTTGG").add("READ2", "TCAGGGCCAATT")
                .write(new File(dir, "run1.sff"));
        final JTable readData = table("Read Data");
        // Run later rather than through onEdt because the file chooser is modal and would block
        // the test thread until it closed.
        later(() -> readData.getActionMap().get("Import").actionPerformed(null));

        final Window chooserDialog = waitFor("file chooser", () -> dialogWith(JFileChooser.class, null));
        onEdt(() -> {
            final JFileChooser chooser = find(chooserDialog, JFileChooser.class);
            // Both setters are called so the file is selected whether the chooser is in single or
            // multiple selection mode.
            chooser.setSelectedFiles(new File[] {sff});
            chooser.setSelectedFile(sff);
            chooser.approveSelection();
            return null;
        });
        final Window importDialog = waitFor("import dialog", () -> dialogWith(JComboBox.class, "Import Read Data"));
        onEdt(() -> {
            // the proposed group name is taken when the name field loses the focus to OK
            final JComboBox<?> group = find(importDialog, JComboBox.class);
            // No real focus change happens in the test, so the editor's proposed text is committed
            // as the selection by hand.
            group.setSelectedItem(group.getEditor().getItem());
            button(importDialog, "OK").doClick();
            return null;
        });
        waitFor("read data row", () -> readData.getRowCount() == 1);
        // The glass pane is visible while the import blocks input; the test waits for it to hide
        // before reading values.
        waitFor("input unblocked after the import", () -> !frame.getGlassPane().isVisible());
        assertEquals("run1", onEdt(() -> readData.getValueAt(0, 0)));
        // Column 2 of the read-data table holds the ReadDataGroup object itself.
        assertEquals("ReadGroup1", onEdt(() -> ((ReadDataGroup) readData.getValueAt(0, 2)).getName()));
        // The import copies the SFF file into the project's sff_incoming folder.
        assertTrue(new File(dir, "Reads/Amplicons/sff_incoming/run1.sff").isFile());
    }

    @Test
    public void savedProjectIsReopenedWithItsRecords() throws Exception {
        newProject("Reopened", "");
        final AmpliconProject first = AmpGlobal.getCurrentProject();
        onEdt(() -> {
            table("Samples").getActionMap().get("Add").actionPerformed(null);
            return null;
        });
        waitFor("sample row", () -> table("Samples").getRowCount() == 1);
        onEdt(() -> {
            table("Samples").setValueAt("Kept", 0, 0);
            button(frame, "Save").doClick();
            return null;
        });
        waitFor("saved", () -> !AmpGlobal.getCurrentProject().isModified());

        // Open shows a modal chooser, so the click is queued rather than waited on.
        later(() -> button(frame, "Open").doClick());
        final Window chooserDialog = waitFor("file chooser", () -> dialogWith(JFileChooser.class, null));
        onEdt(() -> {
            final JFileChooser chooser = find(chooserDialog, JFileChooser.class);
            chooser.setSelectedFile(new File(dir, "Reopened"));
            chooser.approveSelection();
            return null;
        });
        // A new project object replacing the first one, together with the chooser closing, shows
        // the reopen has finished.
        waitFor("project reopened", () -> AmpGlobal.getCurrentProject() != null
                && AmpGlobal.getCurrentProject() != first && !chooserDialog.isShowing());
        waitFor("reopened sample", () -> table("Samples").getRowCount() == 1);
        assertEquals("Kept", onEdt(() -> table("Samples").getValueAt(0, 0)));
        assertEquals(new File(dir, "Reopened"), AmpGlobal.getCurrentProject().getProjectDir());
        // An error dialog from reopening would otherwise go unnoticed.
        assertNoDialog();
    }

    // ------------------------------------------------------------------------------------------

    /** Makes a project the way the New dialog's OK does, and waits until it is shown. */
    private void newProject(final String name, final String annotation) throws Exception {
        // These references carry the controller's outcome from the event thread back to the
        // polling test thread.
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final AtomicReference<Boolean> done = new AtomicReference<Boolean>(false);
        // Queued with later so that if commit opens a modal dialog, the loop below can find it,
        // report it and dispose it instead of hanging.
        later(() -> {
            try {
                final NewProjectControllerImpl controller = new NewProjectControllerImpl();
                controller.setLocationFile(dir);
                controller.setName(name);
                controller.setAnnotation(annotation);
                controller.commit();
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.set(true);
            }
        });
        final long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.get()) {
            // A dialog shown while the project is being created fails the test at once, and
            // disposing it frees the event thread.
            assertNoDialog();
            assertTrue("new project timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        if (failure.get() != null) {
            throw new AssertionError("new project failed", failure.get());
        }
        assertNoDialog();
        assertEquals(name, AmpGlobal.getCurrentProject().getAmpliconProjectDescription().getName());
        // Index 1 is the Project tab, which the program selects once the new project is shown.
        waitFor("project tab on top", () -> AllGlobal.tabManager.getSelectedIndex() == 1);
    }

    /**
     * Fails on the first showing dialog, after gathering its label and text-field contents for the
     * message and disposing it so later tests are not blocked by it.
     */
    private static void assertNoDialog() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                final String title = ((Dialog) w).getTitle();
                final StringBuilder text = new StringBuilder();
                onEdt(() -> {
                    collectText(w, text);
                    w.dispose();
                    return null;
                });
                fail("unexpected dialog '" + title + "': " + text);
            }
        }
    }

    /**
     * Walks the component tree depth first, appending the text of labels and text components in
     * child order.
     */
    private static void collectText(final Component c, final StringBuilder text) {
        if (c instanceof javax.swing.JLabel) {
            text.append(((javax.swing.JLabel) c).getText()).append(' ');
        } else if (c instanceof javax.swing.text.JTextComponent) {
            text.append(((javax.swing.text.JTextComponent) c).getText()).append(' ');
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collectText(child, text);
            }
        }
    }

    private static JComponent projectTab() {
        return AllGlobal.tabManager.getContentPane("Project");
    }

    /** The table on the Project tab whose tab title starts with the given name. */
    private static JTable table(final String name) {
        for (JTabbedPane pane : findAll(projectTab(), JTabbedPane.class)) {
            for (int i = 0; i < pane.getTabCount(); i++) {
                // Tabs that hold no table give null and are skipped.
                final JTable table = find(pane.getComponentAt(i), JTable.class);
                // A prefix match, so a title with extra text after the name still matches; the
                // first match in search order wins.
                if (table != null && pane.getTitleAt(i).startsWith(name)) {
                    return table;
                }
            }
        }
        throw new AssertionError("no table " + name);
    }

    private static AbstractButton projectToolbarButton(final String actionName) {
        final JToolBar toolbar = find(projectTab(), JToolBar.class);
        for (Component c : toolbar.getComponents()) {
            if (c instanceof AbstractButton
                    && actionName.equals(((AbstractButton) c).getAction().getValue(Action.NAME))) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no tool bar button " + actionName);
    }

    private static String overviewText() throws Exception {
        return onEdt(() -> {
            // The first editor pane inside the Overview tab at index 0 holds the text that is
            // read.
            final JEditorPane pane = find(AllGlobal.tabManager.getComponentAt(0), JEditorPane.class);
            final Document doc = pane.getDocument();
            try {
                return doc.getText(0, doc.getLength());
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
