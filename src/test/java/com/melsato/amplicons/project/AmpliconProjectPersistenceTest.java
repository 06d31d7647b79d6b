/*
 * Drives an amplicon project on disk with the same calls the CLI handlers make. The first test
 * creates a project, adds records and saves them, then closes it and loads it into a fresh
 * AmpliconProject. It checks that the records and links come back and that a save without changes
 * rewrites the same text. The second test starts the command-line program as a separate Java
 * process on the same folder to test write ownership. The feedback stub collects warnings into a
 * list that the assertions read; it drops all other messages.
 */
package com.melsato.amplicons.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.ExternalCommand;
import com.melsato.amplicons.ProjectUtilsImpl;
import com.melsato.amplicons.cli.CliSaveCallback;
import com.melsato.amplicons.cli.DefaultLoadCallback;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.CliMessageHandler;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.analysis.ProjectFileSystem;
import com.melsato.observer.EventHubAdapter;

/**
 * The project on disk, driven with the calls the CLI handlers make: "create project" (file system,
 * write ownership, description, first save), records added and saved, "close", then "-project"
 * loading into a new instance; and the write ownership held against a second program instance.
 */
public class AmpliconProjectPersistenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Warnings given to the save callback, as the CLI would print them. */
    private final List<String> warnings = new ArrayList<String>();

    /**
     * Both withInputDescription methods return this stub, so warnings from any nested input still
     * land in the same list.
     */
    private final CliFeedback feedback = new CliFeedback() {
        public void warn(String message) {
            warnings.add(message);
        }

        public void info(String message) {
        }

        public void notify(String message) {
        }

        public Writer getOutWriter() {
            return Writer.nullWriter();
        }

        public CliFeedback withInputDescription(InputDescription inputDescription) {
            return this;
        }

        public CliFeedback withInputDescription(InputDescription inputDescription, CliMessageHandler handler) {
            return this;
        }
    };

    /** As CreateProject: the folders, then a project owning them, with its description saved. */
    private AmpliconProject createProject(File dir) throws Exception {
        // The folders are created before the project is built over them.
        new ProjectUtilsImpl().createFileSystem(dir);
        AmpliconProject project = new AmpliconProject(dir.getAbsolutePath(), new EventHubAdapter<AmpliconProject>());
        // Ownership is set before the first save; the second test shows a save is refused once
        // ownership is lost.
        project.setProjectWriteOwnership(ProjectWriteOwnership.create(project));
        AmpliconProjectDescription apd = project.makeAmpliconProjectDescription();
        apd.setName(dir.getName());
        apd.setAnnotation("first run");
        project.add(apd);
        project.setValidSetup(true);
        // The first save writes the project description to the definition file.
        project.userSave(new CliSaveCallback(project, feedback));
        return project;
    }

    /** As "create reference/amplicon/sample" and "assoc -sample -amplicon". */
    private static void addRecords(AmpliconProject project) {
        ReferenceSequence ref = project.makeReferenceSequence();
        ref.setName("R1");
        ref.setSequence("TTGACCATGGACAAACCCGGGTTTAGCTAGCAGTCCAGTTCAAG");
        project.add(ref);
        Amplicon amplicon = project.makeAmplicon();
        amplicon.setName("A1");
        amplicon.setReferenceSeq(ref);
        amplicon.setPrimer1("TTGACCATGGAC");
        amplicon.setPrimer2("CTTGAACTGGAC");
        project.add(amplicon);
        Sample sample = project.makeSample();
        sample.setName("S1");
        project.add(sample);
        // Linking the amplicon to the sample creates the one sample–amplicon pair checked after
        // loading.
        sample.add(amplicon);
    }

    private static String definition(File dir) throws IOException {
        // The definition file path comes from the project file system, as the loader uses it.
        File defn = new AmpliconProjectFileSystem(dir).getApplicationProjectDefinitionFile();
        return new String(Files.readAllBytes(defn.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void createdProjectIsSavedAndLoadsBackWithTheSameRecords() throws Exception {
        File dir = new File(folder.getRoot(), "run1");
        AmpliconProject project = createProject(dir);
        assertTrue(ProjectFileSystem.isMelsaToProjectDir(dir));
        assertTrue(AmpliconProjectFileSystem.isAmpliconProjectFileSystem(dir.getPath()));
        File ownership = project.getProjectWriteOwnershipFile();
        // Taking ownership leaves a file in the project, and "close" removes it.
        assertTrue(ownership.isFile());

        addRecords(project);
        assertTrue(project.isModified());
        project.userSave(new CliSaveCallback(project, feedback));
        // A clean save gives no warnings, so the list prints as "[]".
        assertEquals("[]", warnings.toString());
        assertFalse(project.isModified());
        // "close" gives the ownership up
        project.close();
        assertFalse(ownership.exists());

        // A new instance over the same path stands for a later program run that opens the project.
        AmpliconProject loaded = new AmpliconProject(dir.getAbsolutePath(), new EventHubAdapter<AmpliconProject>());
        loaded.userLoad(new DefaultLoadCallback());
        assertTrue(loaded.canUserSave());
        assertFalse(loaded.isModified());
        assertEquals("run1", loaded.getAmpliconProjectDescription().getName());
        assertEquals("first run", loaded.getAmpliconProjectDescription().getAnnotation());
        assertEquals(1, loaded.getReferenceSequences().size());
        ReferenceSequence ref = loaded.getReferenceSequences().iterator().next();
        assertEquals("R1", ref.getName());
        assertEquals("TTGACCATGGACAAACCCGGGTTTAGCTAGCAGTCCAGTTCAAG", ref.getSequence());
        assertEquals(1, loaded.getAmplicons().size());
        Amplicon amplicon = loaded.getAmplicons().iterator().next();
        assertEquals("A1", amplicon.getName());
        // The loaded amplicon points to the very ReferenceSequence the project holds, not a
        // separate copy with equal fields.
        assertSame(ref, amplicon.getReferenceSeq());
        assertEquals("CTTGAACTGGAC", amplicon.getPrimer2());
        assertEquals(1, loaded.getSamples().size());
        Sample sample = loaded.getSamples().iterator().next();
        assertTrue(sample.isAssociated(amplicon));
        assertEquals(1, loaded.getSampleAmpliconTuples().size());

        // saving the loaded project unchanged writes the same definition
        String saved = definition(dir);
        loaded.userSave(new CliSaveCallback(loaded, feedback));
        // Loading and then saving without changes must reproduce the definition exactly.
        assertEquals(saved, definition(dir));
        loaded.close();
    }

    /**
     * While this program owns the project, another instance (a CLI process) is refused control; one
     * that preempts control saves its own changes, and this program's later save is refused.
     */
    @Test
    public void ownershipIsRefusedToASecondInstanceUntilItPreempts() throws Exception {
        File dir = new File(folder.getRoot(), "shared");
        AmpliconProject project = createProject(dir);
        addRecords(project);
        project.userSave(new CliSaveCallback(project, feedback));

        // Without preempting, the child cannot take control. Its -1 exit status reads as 255 on
        // POSIX systems, where codes are taken modulo 256.
        String refused = runCli(dir, "-project", dir.getPath(), "-command", "list sample");
        assertTrue(refused, refused.startsWith("exit 255") && refused.contains("Unable to get project control"));

        // The child takes control from this instance, adds S2 and saves it to the same definition
        // file.
        String preempted = runCli(dir, "-command",
                "open " + dir.getPath() + " -control preempt\ncreate sample S2\nsave");
        assertTrue(preempted, preempted.startsWith("exit 0"));
        assertTrue(definition(dir).contains("\tS2\n"));

        // Having lost ownership, this instance may no longer save.
        assertFalse(project.canUserSave());
        Sample mine = project.makeSample();
        mine.setName("S3");
        project.add(mine);
        project.userSave(new CliSaveCallback(project, feedback));
        // "previously in use" or "in use by": the ownership check caches its answer for the
        // millisecond, so which of the two is told depends on timing
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).contains("re-open the project to take or preempt control"));
        // The refused save leaves the definition without S3; the one warning tells the user to
        // re-open the project.
        assertFalse(definition(dir).contains("\tS3\n"));
        project.close();
    }

    /** Runs the command line program in its own process; returns "exit N" and its output. */
    private String runCli(File dir, String... args) throws Exception {
        // The child runs on the same JVM and classpath. It gets its own fresh home so its settings
        // store stays apart from this one's. Its tools folder is the one holding the holdlock
        // resource.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + folder.newFolder().getPath(),
                "-D" + ExternalCommand.TOOLS_DIR_PROPERTY + "="
                        + new File(ExternalCommand.resourceNameToFilePath("holdlock")).getParent(),
                "-cp", System.getProperty("java.class.path"),
                "com.melsato.amplicons.cli.Cli"));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout so one stream holds all messages.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin gives the child end of input rather than leaving it waiting for typed
        // commands.
        process.getOutputStream().close();
        InputStream out = process.getInputStream();
        // All output is read before waiting, so the child cannot block on a full pipe; the wait
        // itself is bounded at 60 seconds.
        String text = new String(out.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("no end of " + command, process.waitFor(60, TimeUnit.SECONDS));
        return "exit " + process.exitValue() + "\n" + text;
    }
}
