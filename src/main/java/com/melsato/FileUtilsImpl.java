/*
 * Implements the file helpers with plain java.io calls: relative paths are joined to a directory,
 * streams are closed one by one with failures only logged, and a failed canonical lookup falls
 * back to a weaker form of the path. The methods share only the class logger and need no call
 * order.
 */
package com.melsato;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Standard {@link FileUtils}.
 */
public class FileUtilsImpl implements FileUtils {

    private static final Log LOG = LogFactory.getLog(FileUtilsImpl.class);

    @Override
    public File resolveFile(final File dir, final String path) {
        final File file = new File(path);
        // An absolute path ignores dir, and a null dir leaves a relative path relative to the
        // working directory; e.g. dir /data with path a.txt gives /data/a.txt.
        if (file.isAbsolute() || dir == null) {
            return file;
        }
        return new File(dir, path);
    }

    @Override
    public void close(final Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (final Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            // Each close has its own try, so one failing stream does not keep the later ones open.
            try {
                closeable.close();
            } catch (final IOException e) {
                LOG.warn("Could not close " + closeable + ": " + e.getMessage(), e);
            }
        }
    }

    @Override
    public File getCanonicalIfPossible(final File file) {
        try {
            return file.getCanonicalFile();
        } catch (final IOException e) {
            LOG.debug("No canonical form of " + file + ": " + e.getMessage());
            return file.getAbsoluteFile();
        } catch (final SecurityException e) {
            LOG.debug("No canonical form of " + file + ": " + e.getMessage());
            return file;
        }
    }
}
