package com.melsato.analysis.gui.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.Adler32;

import com.melsato.MultiProgressModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File operations of the project: copying, symbolic links, recursive deletion and checksums.
 */
public final class FileUtil {
    private static final Log LOG = LogFactory.getLog(FileUtil.class);
    /**
     * This 64 KiB buffer is used by the checksum and copy loops alike.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /** Tested once, on first use. */
    private static Boolean linkingSupported;

    private FileUtil() {
    }

    /**
     * @return the Adler-32 checksum of the file's contents
     */
    public static long computeAdlerChecksum(File file) throws IOException {
        Adler32 adler = new Adler32();
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int n;
            // With a non-empty buffer, read never returns 0, so the loop ends only at end of file.
            // An empty file gives the Adler-32 start value 1.
            while ((n = in.read(buffer)) > 0) {
                adler.update(buffer, 0, n);
            }
        }
        return adler.getValue();
    }

    /**
     * Copies the file src to dst, replacing dst. The copy gets src's modification time.
     */
    public static void copy(String src, String dst) throws IOException {
        Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Copies the file src to dst, replacing dst, and reports the progress on pm (which may be
     * null) under a key of its own. A failed copy leaves no partial dst behind.
     */
    public static void copy(MultiProgressModel pm, String src, String dst) throws IOException {
        Path from = Paths.get(src);
        Path to = Paths.get(dst);
        // Each call uses a fresh object as its key, so two copies running on the same model report
        // separately.
        Object key = new Object();
        // The size is read before the model is started, so a missing src throws before any
        // progress entry exists.
        long total = Files.size(from);
        if (pm != null) {
            pm.start(key, false);
            pm.setText(key, "Copying " + from.getFileName());
            pm.setProgress(key, 0.0);
        }
        boolean done = false;
        try (InputStream in = Files.newInputStream(from);
             OutputStream out = Files.newOutputStream(to)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long copied = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied += n;
                // An empty src has total 0. Skipping it avoids a division by zero and leaves the
                // progress at 0.0.
                if (pm != null && total > 0) {
                    pm.setProgress(key, (double) copied / total);
                }
            }
            // This is reached only when the loop ends at end of file. Any exception leaves done
            // false, and the finally block removes dst.
            done = true;
        } finally {
            if (pm != null) {
                // The entry is finished on every path, so a failed copy leaves no running entry in
                // the model.
                pm.finish(key);
            }
            if (!done) {
                Files.deleteIfExists(to);
            }
        }
        // This runs only after a complete copy, once the streams have closed, so no later write
        // changes the time.
        Files.setLastModifiedTime(to, Files.getLastModifiedTime(from));
    }

    /**
     * Makes link a symbolic link to target.
     */
    public static void symbolicLink(String target, String link) throws IOException {
        try {
            // The call takes the link first and the target second, the reverse of this method's
            // parameters.
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        } catch (UnsupportedOperationException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException("Symbolic links are not supported here: " + link, e);
        }
    }

    /**
     * @return the part of the file name after its last dot, without the dot; "" when there is
     *         none
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For example, "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "name." gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean isSymbolicLink(File file) {
        // A null file counts as not a link.
        return file != null && Files.isSymbolicLink(file.toPath());
    }

    /**
     * @return whether this system lets the program make symbolic links (tested once, in the
     *         temporary directory)
     */
    public static synchronized boolean isSymbolicLinkingSupported() {
        // Being synchronized, concurrent first calls run the test only once. The answer then holds
        // for the life of the process.
        if (linkingSupported == null) {
            linkingSupported = Boolean.valueOf(testLinking());
        }
        return linkingSupported.booleanValue();
    }

    private static boolean testLinking() {
        Path dir = null;
        try {
            dir = Files.createTempDirectory("linktest");
            Path target = Files.createFile(dir.resolve("target"));
            Path link = Files.createSymbolicLink(dir.resolve("link"), target);
            // The answer is the link's actual state, not merely that creation returned.
            return Files.isSymbolicLink(link);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            LOG.info("Symbolic links are not available: " + e);
            return false;
        } finally {
            if (dir != null) {
                // The test files are removed on success and on failure. The link is deleted rather
                // than followed, so the target is deleted only once.
                recursivelyDelete(dir.toFile());
            }
        }
    }

    /**
     * @return whether the file exists, counting a symbolic link whose target is missing
     */
    public static boolean plainOrLinkExists(File file) {
        // NOFOLLOW_LINKS tests the link itself, so a dangling link still counts as existing.
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Deletes file and, for a directory, everything below it. Symbolic links are deleted, never
     * followed. A null or missing file counts as deleted.
     *
     * @return whether everything was deleted
     */
    public static boolean recursivelyDelete(File file) {
        if (file == null || !plainOrLinkExists(file)) {
            return true;
        }
        // A one-element array, because the anonymous visitor can only change a local it reaches
        // through an effectively final holder.
        final boolean[] allDeleted = {true};
        try {
            // walkFileTree does not follow links by default. A link to a directory is visited as a
            // file, and only the link is deleted.
            Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) {
                    delete(p);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path p, IOException e) {
                    // An entry that could not be read is still deleted where possible.
                    delete(p);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) {
                    // This is called after all entries inside, so the directory is empty when its
                    // deletion is tried. Any leftover entry makes the delete fail and be logged.
                    delete(dir);
                    return FileVisitResult.CONTINUE;
                }

                private void delete(Path p) {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException e) {
                        LOG.warn("Could not delete " + p + ": " + e);
                        allDeleted[0] = false;
                    }
                }
            });
        } catch (IOException e) {
            LOG.warn("Could not delete " + file + ": " + e);
            return false;
        }
        // The final check also catches anything the walk did not reach.
        return allDeleted[0] && !plainOrLinkExists(file);
    }
}
