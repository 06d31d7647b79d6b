package com.melsato.analysis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The on-disk root of a project: the project directory and the marker XML file inside it whose
 * presence makes a directory a project directory. Application file systems (such as the amplicon
 * one) extend this class and add their own sub-tree.
 * <p>
 * Every file and directory created through an instance is recorded, so that a failed creation can
 * be undone with {@link #cleanupCreatedFiles()}.
 */
public class ProjectFileSystem {
    private static final Log LOG = LogFactory.getLog(ProjectFileSystem.class);

    /** Name of the marker file inside a project directory. */
    private static final String PROJECT_XML = "melsatoProject.xml";

    private final File projectDir;

    /** Files and directories created by this instance, in creation order. */
    private final List<File> createdFiles = new ArrayList<File>();

    public ProjectFileSystem(File projectDir) {
        this.projectDir = projectDir;
    }

    /**
     * @return the file name of the project marker XML inside a project directory
     */
    public static String getMelsaToProjectXML() {
        return PROJECT_XML;
    }

    /**
     * @return true if dir is a directory holding the project marker
     */
    public static boolean isMelsaToProjectDir(File dir) {
        return dir != null && dir.isDirectory() && new File(dir, PROJECT_XML).isFile();
    }

    /**
     * @return true if a proper ancestor of f is a project directory; false for a project directory
     *         that is not nested in another one
     */
    public static boolean isInsideMelsaToProjectDir(File f) {
        if (f == null) {
            return false;
        }
        // Normalizing removes "." and ".." so the walk follows the path as written; /p/sub/../x
        // checks /p and then the root.
        File absolute = f.toPath().toAbsolutePath().normalize().toFile();
        // The walk starts at the parent, so f itself is never tested.
        for (File dir = absolute.getParentFile(); dir != null; dir = dir.getParentFile()) {
            if (isMelsaToProjectDir(dir)) {
                return true;
            }
        }
        return false;
    }

    public File getProjectDir() {
        return projectDir;
    }

    /**
     * Creates the project directory and any missing parent directories, recording each one.
     *
     * @throws ProjectFileSystemException DUPLICATE if it exists already, CREATE if it cannot be made
     */
    public void createProjectDir() throws ProjectFileSystemException {
        // An existing file counts as a duplicate as much as an existing directory.
        if (projectDir.exists()) {
            throw new ProjectFileSystemException(ProjectFileSystemException.Error.DUPLICATE, projectDir);
        }
        List<File> missing = new ArrayList<File>();
        // Missing ancestors are collected top-down; for /a/b/c with only /a present the list is
        // [/a/b, /a/b/c], so each mkdir has its parent.
        for (File dir = projectDir.getAbsoluteFile(); dir != null && !dir.exists(); dir = dir.getParentFile()) {
            missing.add(0, dir);
        }
        for (File dir : missing) {
            if (!dir.mkdir()) {
                // Directories made before the failure stay recorded, so cleanupCreatedFiles can
                // remove them.
                throw new ProjectFileSystemException(ProjectFileSystemException.Error.CREATE, dir);
            }
            addCreatedFile(dir);
        }
    }

    /**
     * Records a file or directory created on behalf of this project.
     */
    public void addCreatedFile(File file) {
        createdFiles.add(file);
    }

    /**
     * Writes the project marker XML into the project directory if it is not there yet. The
     * project directory must exist.
     *
     * @throws ProjectFileSystemException CREATE if the marker cannot be written
     */
    public void addToProjectXML() throws ProjectFileSystemException {
        File marker = new File(projectDir, PROJECT_XML);
        // An existing marker is kept as it is, so a second call writes nothing.
        if (marker.isFile()) {
            return;
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(marker), StandardCharsets.UTF_8);
            // The marker is recorded as soon as the stream has created it, so a failed write still
            // leaves it for cleanup.
            addCreatedFile(marker);
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // The creation time is written in milliseconds since the epoch.
            writer.write("<melsatoProject created=\"" + new Date().getTime() + "\"/>\n");
        } catch (IOException e) {
            // The cause is logged here because the thrown exception carries only the error kind
            // and the file.
            LOG.error("Cannot write " + marker, e);
            throw new ProjectFileSystemException(ProjectFileSystemException.Error.CREATE, marker);
        } finally {
            if (writer != null) {
                try {
                    // Closing flushes the written text; a close failure is only logged, not
                    // thrown.
                    writer.close();
                } catch (IOException e) {
                    LOG.warn("Cannot close " + marker, e);
                }
            }
        }
    }

    /**
     * Deletes everything recorded as created by this instance, newest first, so that directories
     * are emptied before they are removed. A directory that still holds other files is kept.
     */
    public void cleanupCreatedFiles() {
        for (int i = createdFiles.size() - 1; i >= 0; i--) {
            File f = createdFiles.get(i);
            // Files already gone are skipped; a failed delete is logged and the loop goes on.
            if (f.exists() && !f.delete()) {
                LOG.warn("Could not remove " + f);
            }
        }
        // The list is cleared even when some deletions failed, so a later call does not retry
        // them.
        createdFiles.clear();
    }
}
