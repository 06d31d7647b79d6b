package com.melsato.config;

import java.io.File;
import java.util.List;

/**
 * The files used most recently, most recent first, each once.
 */
public interface RecentFiles {

    /**
     * @return the recent files, most recent first; files that no longer exist are listed too
     */
    List<File> read();

    /**
     * Puts the file first in the list (removing an earlier entry for it) and saves the list.
     *
     * @param file the file just used
     */
    void writeAfterAdding(File file);
}
