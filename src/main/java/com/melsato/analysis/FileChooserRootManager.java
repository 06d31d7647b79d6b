package com.melsato.analysis;

import com.melsato.Configuration;

import java.io.File;

/**
 * Remembers, in a configuration item, the directory a file chooser starts in.
 */
public class FileChooserRootManager {
    private final Configuration config;
    private final String configKey;

    /**
     * @param config where the directory is stored
     * @param configKey the configuration item holding the directory path
     */
    public FileChooserRootManager(Configuration config, String configKey) {
        this.config = config;
        this.configKey = configKey;
    }

    /**
     * @return the stored directory, or its nearest existing ancestor, or the user's home directory
     *         when nothing usable is stored
     */
    public File getRoot() {
        String path = config.getItem(configKey);
        // A missing or empty item counts as nothing stored; a relative path is resolved against
        // the working directory.
        File dir = (path == null || path.length() == 0) ? null : new File(path).getAbsoluteFile();
        // A removed /a/b/c falls back to /a/b if that still exists; a stored path to a file climbs
        // to its directory.
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        return dir != null ? dir : new File(System.getProperty("user.home"));
    }

    /**
     * Remembers the directory holding chosenFile, so the next chooser shows it again.
     */
    public void storeNewRoot(File chosenFile) {
        if (chosenFile == null) {
            return;
        }
        File dir = chosenFile.getAbsoluteFile().getParentFile();
        // A file at a file system root has no parent directory, so the chosen path itself is
        // stored.
        if (dir == null) {
            dir = chosenFile.getAbsoluteFile();
        }
        config.saveItem(configKey, dir.getPath());
    }
}
