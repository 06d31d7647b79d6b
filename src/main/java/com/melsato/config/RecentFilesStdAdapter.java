package com.melsato.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.melsato.Configuration;
import com.melsato.FileUtils;
import com.melsato.FileUtilsImpl;

/**
 * {@link RecentFiles} kept as one item of a {@link Configuration}: the absolute paths, most recent
 * first, one per line. At most {@value #MAXIMUM_SIZE} files are kept, one for each digit mnemonic
 * of the recent files menu.
 */
public class RecentFilesStdAdapter implements RecentFiles {

    /** Number of files kept. */
    public static final int MAXIMUM_SIZE = 9;

    /**
     * Stored paths are split on this, so a path that contains a line break would be read back as
     * two entries.
     */
    private static final String SEPARATOR = "\n";

    private final Configuration configuration;
    private final String key;
    private final FileUtils fileUtils = new FileUtilsImpl();

    /**
     * @param configuration settings holding the list
     * @param key name of the settings item, e.g. "app.recent.projects"
     */
    public RecentFilesStdAdapter(final Configuration configuration, final String key) {
        this.configuration = configuration;
        this.key = key;
    }

    @Override
    public List<File> read() {
        final List<File> files = new ArrayList<File>();
        final String value = configuration.getItem(key);
        if (value == null) {
            return files;
        }
        for (final String path : value.split(SEPARATOR)) {
            // Blank lines are skipped, so an empty stored value gives an empty list.
            if (!path.trim().isEmpty()) {
                // Repeated entries are dropped on reading, and the first, most recent, one is
                // kept.
                addUnlessListed(files, new File(path));
            }
        }
        return files;
    }

    @Override
    public void writeAfterAdding(final File file) {
        final List<File> files = new ArrayList<File>();
        // The entry is made absolute so it does not depend on the working directory when it is
        // read back.
        files.add(file.getAbsoluteFile());
        // Older entries follow the new one; an older entry for the same file is dropped, since the
        // new one is already listed.
        for (final File earlier : read()) {
            addUnlessListed(files, earlier);
        }
        final StringBuilder value = new StringBuilder();
        // When a tenth file is added to nine kept ones, the oldest is dropped.
        for (int i = 0; i < files.size() && i < MAXIMUM_SIZE; i++) {
            if (i > 0) {
                value.append(SEPARATOR);
            }
            value.append(files.get(i).getPath());
        }
        configuration.saveItem(key, value.toString());
    }

    /** Two paths are the same file when their canonical forms are equal. */
    private void addUnlessListed(final List<File> files, final File file) {
        final File canonical = fileUtils.getCanonicalIfPossible(file);
        for (final File listed : files) {
            if (fileUtils.getCanonicalIfPossible(listed).equals(canonical)) {
                return;
            }
        }
        // The given path is stored, not its canonical form.
        files.add(file);
    }
}
