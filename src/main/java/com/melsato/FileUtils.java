package com.melsato;

import java.io.Closeable;
import java.io.File;

/**
 * File helpers used by the command line engine and the project files.
 */
public interface FileUtils {

    /**
     * @param dir directory a relative path is resolved against; may be null for the working
     *            directory
     * @param path an absolute or relative path
     * @return the absolute path kept as it is, or the relative path resolved against dir
     */
    File resolveFile(File dir, String path);

    /**
     * Closes each stream, ignoring null entries and logging failures instead of throwing.
     *
     * @param closeables streams to close
     */
    void close(Closeable... closeables);

    /**
     * @param file any file
     * @return its canonical form, or its absolute form when that cannot be worked out
     */
    File getCanonicalIfPossible(File file);
}
