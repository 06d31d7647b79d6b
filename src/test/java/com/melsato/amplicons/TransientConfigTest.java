/*
 * Tests the per-user settings store. Before each test, user.home points at a fresh temporary
 * folder, and after it the real value is put back. Each test gets the TransientConfig instance
 * through the local validate(), then checks three things: the defaults, items written to
 * gsamplicon.properties and read back by a new instance, and keys from the legacy store renamed on
 * load. Tests read the properties file directly, so they see what reached disk rather than what an
 * instance holds.
 */
package com.melsato.amplicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.BaseException;
import com.melsato.Configuration;

/**
 * The settings store through TransientConfig: defaults in a fresh home, items saved and read back,
 * and the keys of the legacy store renamed.
 */
public class TransientConfigTest {

    /**
     * Each test gets its own folder, deleted afterwards, so no store file carries over from one
     * test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * user.home is a JVM-wide property, so its real value is kept here for restoreHome to put
     * back.
     */
    private String savedHome;
    private File home;

    @Before
    public void setHome() throws Exception {
        savedHome = System.getProperty("user.home");
        home = folder.newFolder("home");
        // The settings code finds both the new and the legacy store under user.home, so this
        // redirect sends all reads and writes into the temporary folder.
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    /**
     * validate() asserts that it runs once per program; with assertions on, every call after the
     * first still makes the new instance and then fails that assertion.
     */
    private static TransientConfig validate() throws BaseException {
        try {
            TransientConfig.validate();
        } catch (AssertionError e) {
            // Only the once-per-program assertion is swallowed; any other assertion message fails
            // the test instead.
            assertTrue(e.getMessage(), e.getMessage().contains("more than once"));
        }
        return TransientConfig.getInstance();
    }

    private File storeFile() {
        // The new store sits in the .gsamplicon folder under the home, in gsamplicon.properties.
        return new File(new File(home, ".gsamplicon"), "gsamplicon.properties");
    }

    private static Properties read(File file) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            // Closing in finally releases the file even when load throws.
            in.close();
        }
        return p;
    }

    @Test
    public void freshHomeGetsDirectoryDefaultsAndNoStoreUntilSaved() throws Exception {
        TransientConfig config = validate();
        assertNotNull(config);
        // validate creates the settings folder at once, but the properties file appears only on
        // the first save.
        assertTrue(new File(home, ".gsamplicon").isDirectory());
        assertFalse(storeFile().exists());
        for (String key : new String[] {TransientConfig.RECORD_IMPORT_DIR, TransientConfig.READ_DATA_IMPORT_DIR,
                TransientConfig.LEGACY_APP_PROJECT_DIR, "app.save.image.dir", "app.save.text.dir"}) {
            // Each directory key defaults to the home path itself.
            assertEquals(key, home.getPath(), config.getItem(key));
        }
        // Neither of these two keys has a default, so getItem gives null until something is saved.
        assertNull(config.getItem(TransientConfig.APP_PROJECT_DIR));
        assertNull(config.getItem(TransientConfig.NUM_CPUS));
        assertNotNull(Configuration.getSingleton());
    }

    @Test
    public void savedItemsAreWrittenAtOnceAndWinOverDefaults() throws Exception {
        TransientConfig config = validate();
        config.saveItem(TransientConfig.APP_PROJECT_DIR, "/data/projects");
        config.saveItem(TransientConfig.RECORD_IMPORT_DIR, "/data/records");
        config.saveItem(TransientConfig.NUM_CPUS, "3");
        // Saving null makes getItem return null after reloading, so a null value drops the item.
        config.saveItem(TransientConfig.NUM_CPUS, null);
        assertEquals("/data/projects", read(storeFile()).getProperty(TransientConfig.APP_PROJECT_DIR));

        // A second validate builds a new instance, so these values come from the file written
        // above.
        TransientConfig again = validate();
        assertEquals("/data/projects", again.getItem(TransientConfig.APP_PROJECT_DIR));
        assertEquals("/data/records", again.getItem(TransientConfig.RECORD_IMPORT_DIR));
        // This item was never saved, so it still falls back to the home default.
        assertEquals(home.getPath(), again.getItem(TransientConfig.READ_DATA_IMPORT_DIR));
        assertNull(again.getItem(TransientConfig.NUM_CPUS));

        // an item saved by another process meanwhile is kept by the next save
        Configuration other = new Configuration("gsamplicon", "Amplicons") { };
        other.saveItem("app.save.text.dir", "/elsewhere");
        again.saveItem(TransientConfig.APP_PROJECT_DIR, "/data/new");
        Properties stored = read(storeFile());
        assertEquals("/elsewhere", stored.getProperty("app.save.text.dir"));
        assertEquals("/data/new", stored.getProperty(TransientConfig.APP_PROJECT_DIR));
    }

    @Test
    public void legacyStoreIsReadAndItsKeysRenamed() throws Exception {
        Properties legacy = new Properties();
        legacy.setProperty("ProjectDir", "/old/projects");
        legacy.setProperty("LoadProjectAction.projectDir", "/old/legacy");
        legacy.setProperty("ImportRecordAction.root", "/old/records");
        legacy.setProperty("ImportReadDataAction.root", "/old/reads");
        legacy.setProperty("SaveImageDialog.saveDir", "/old/images1");
        legacy.setProperty("app.saveImage.dir", "/old/images2");
        legacy.setProperty("SaveTextDialog.saveDir", "/old/texts");
        legacy.setProperty("comp.numCPUs", "2");
        File legacyDir = new File(home, ".Amplicons");
        assertTrue(legacyDir.mkdirs());
        OutputStream out = new FileOutputStream(new File(legacyDir, "Amplicons.properties"));
        try {
            legacy.store(out, null);
        } finally {
            out.close();
        }

        TransientConfig config = validate();
        assertEquals("/old/projects", config.getItem(TransientConfig.APP_PROJECT_DIR));
        assertEquals("/old/legacy", config.getItem(TransientConfig.LEGACY_APP_PROJECT_DIR));
        assertEquals("/old/records", config.getItem(TransientConfig.RECORD_IMPORT_DIR));
        assertEquals("/old/reads", config.getItem(TransientConfig.READ_DATA_IMPORT_DIR));
        assertEquals("/old/images2", config.getItem("app.save.image.dir"));
        assertEquals("/old/texts", config.getItem("app.save.text.dir"));
        assertEquals("2", config.getItem(TransientConfig.NUM_CPUS));
        // After renaming, none of the legacy key names can be read through the new instance.
        for (String old : new String[] {"ProjectDir", "LoadProjectAction.projectDir", "ImportRecordAction.root",
                "ImportReadDataAction.root", "SaveImageDialog.saveDir", "app.saveImage.dir", "SaveTextDialog.saveDir"}) {
            assertNull(old, config.getItem(old));
        }

        // the first save writes the renamed settings to the new store
        config.saveItem(TransientConfig.NUM_CPUS, "4");
        Properties stored = read(storeFile());
        assertEquals("/old/records", stored.getProperty(TransientConfig.RECORD_IMPORT_DIR));
        assertEquals("4", stored.getProperty(TransientConfig.NUM_CPUS));
        assertFalse(stored.containsKey("ImportRecordAction.root"));
    }
}
