package com.melsato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-user settings: a properties store kept in the user's home directory, in
 * {@code ~/.<name>/<name>.properties}. When that store does not exist yet, the legacy store
 * {@code ~/.<legacyName>/<legacyName>.properties} is read instead, if present.
 * <p>
 * The defaults of {@link #applyDefaults()} are put in first and the stored values are loaded over
 * them. {@link #saveItem(String, String)} writes the store at once. The GUI, the command line and
 * the computation process share the store, so a save rereads it and changes only the one item.
 */
public abstract class Configuration {

    private static final Log LOG = LogFactory.getLog(Configuration.class);

    private static final String SUFFIX = ".properties";

    private static Configuration singleton;

    private final String name;
    private final File directory;
    private final File file;
    private final Properties properties = new Properties();

    /**
     * Creates the settings directory when needed, applies the defaults and loads the stored (or
     * else the legacy) values. The first configuration made becomes the
     * {@linkplain #getSingleton() singleton}.
     *
     * @param name name of the store, e.g. "gsamplicon"
     * @param legacyName name of the store of earlier versions, e.g. "Amplicons"; may be null
     * @throws BaseException when the settings directory cannot be created or a store cannot be read
     */
    protected Configuration(final String name, final String legacyName) throws BaseException {
        this.name = name;
        final File home = Utilities.getUserHome();
        this.directory = new File(home, "." + name);
        this.file = new File(directory, name + SUFFIX);
        // isDirectory comes first, because mkdirs returns false for an existing directory. A plain
        // file with this name still fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new BaseException("Cannot create the settings directory " + directory.getAbsolutePath());
        }
        // Defaults go in before loading, so stored values replace them. Runs from the constructor
        // before subclass fields are initialised, so overrides must not rely on those fields.
        applyDefaults();
        // The legacy store is read only while the current one is missing. Once a save creates the
        // current file, the legacy file is ignored.
        if (file.exists()) {
            load(file, properties);
        } else if (legacyName != null) {
            final File legacyFile = new File(new File(home, "." + legacyName), legacyName + SUFFIX);
            if (legacyFile.isFile()) {
                LOG.info("Reading the settings of an earlier version from " + legacyFile.getAbsolutePath());
                load(legacyFile, properties);
            }
        }
        // The same class lock as getSingleton and saveItem. Only the first configuration made is
        // kept.
        synchronized (Configuration.class) {
            if (singleton == null) {
                singleton = this;
            }
        }
    }

    private static void load(final File from, final Properties into) throws BaseException {
        try {
            final InputStream in = new FileInputStream(from);
            try {
                into.load(in);
            } finally {
                in.close();
            }
        } catch (final IOException | IllegalArgumentException e) {
            throw new BaseException("Cannot read the settings file " + from.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the first configuration made in this program, or null
     */
    public static synchronized Configuration getSingleton() {
        return singleton;
    }

    /**
     * Puts the default values into {@link #getProperties()}. Called by the constructor before the
     * stored values are loaded, so stored values win. This base class has no defaults.
     */
    protected void applyDefaults() {
    }

    /**
     * @return the live settings; changes made here are written by the next save
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * @param key name of the item, e.g. "app.project.dir"
     * @return its value, or null when it is not set
     */
    public String getItem(final String key) {
        return properties.getProperty(key);
    }

    /**
     * Sets an item and writes the store at once. Items other processes saved meanwhile are kept
     * and read in. Write failures are logged.
     *
     * @param key name of the item
     * @param value its value; null removes the item
     */
    public void saveItem(final String key, final String value) {
        // The class lock orders saves within this JVM only; other processes are covered by
        // rereading the file below.
        synchronized (Configuration.class) {
            // Memory is updated first, so the new value holds in memory even when the file cannot
            // be read or written.
            setOrRemove(properties, key, value);
            final Properties stored = new Properties();
            if (file.exists()) {
                try {
                    // Reread so that items other processes saved since this store was loaded are
                    // kept.
                    load(file, stored);
                } catch (final BaseException e) {
                    LOG.warn(e.getMessage() + "; it is rewritten from the settings in memory");
                    // An unreadable file is replaced by everything in memory.
                    stored.putAll(properties);
                }
                // putAll only adds and overwrites. Items another process removed from the file
                // stay in memory, but are not written now.
                setOrRemove(stored, key, value);
                properties.putAll(stored);
            } else {
                // Defaults are written to the file only when the file is created.
                stored.putAll(properties);
            }
            try {
                store(stored);
            } catch (final IOException e) {
                LOG.error("Cannot save the setting " + key + " in " + file.getAbsolutePath() + ": " + e.getMessage(), e);
            }
        }
    }

    private static void setOrRemove(final Properties into, final String key, final String value) {
        if (value == null) {
            into.remove(key);
        } else {
            into.setProperty(key, value);
        }
    }

    /** Writes a temporary file beside the store and moves it over the store. */
    private void store(final Properties stored) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create the directory " + directory.getAbsolutePath());
        }
        // The temporary file is in the same directory, so the move stays on one file system where
        // an atomic replace is possible.
        final File temporary = File.createTempFile(name + ".save", ".tmp", directory);
        try {
            final OutputStream out = new FileOutputStream(temporary);
            try {
                stored.store(out, name + " settings");
            } finally {
                // Closed before the move so all the bytes are on disk when the file is renamed.
                out.close();
            }
            try {
                // An atomic replace means other processes reading the store see either the old or
                // the new file, never a partial one.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                // This fallback replace is not atomic.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone, so this only deletes it when
            // writing or moving failed.
            if (temporary.exists() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }
}
