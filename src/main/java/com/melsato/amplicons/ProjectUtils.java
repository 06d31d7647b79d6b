/*
 * Declares creating a project file system from a name or a directory, and listing a project's
 * computation warnings.
 */
package com.melsato.amplicons;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.analysis.ProjectFileSystemException;

import java.io.File;
import java.util.Collection;

public interface ProjectUtils {
    public void createFileSystem(String projectName) throws ProjectFileSystemException;

    public void createFileSystem(File projectFsDir) throws ProjectFileSystemException;

    Collection<String> getComputationWarnings(AmpliconProject project);

}
