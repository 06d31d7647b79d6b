/*
 * Declares the state a command runs against: the current project and its indices, read-data
 * aliases, run flags such as verbose and continue-on-errors, directories, the output overwrite
 * policy, variable mappings and script nesting depth. push derives the context for a nested level
 * that has its own working directory.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Pair;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ProjectIndices;

import java.io.File;
import java.util.Collection;

public interface Context {

    public AmpliconProject getProject();

    public boolean wasProjectPreempted();

    public void refreshProjectControl();

    public ProjectIndices getIndices();

    public void setProject(AmpliconProject project);

    public boolean isProjectSet();

    /**
     * The alias methods map an alias string to an original read-data name.
     */
    void aliasReadData(String alias, String original);

    void aliasReadDataClear(String alias);

    boolean isReadDataAliasExist(String alias);

    String getOriginalReadData(String alias);

    public void clearProject();

    public void clearProject(boolean closeProject);

    public boolean isExperimental();

    void setExperimental(boolean experimental);

    public boolean getContinueOnErrors();

    public void setContinueOnErrors(boolean continueOnErrors);

    public boolean getVerbose();

    public void setVerbose(boolean verbose);

    public boolean isInteractive();

    public void setInteractive(boolean interactive);

    public File getSysLibDir();

    public File getWorkingDir();

    public void setWorkingDir(File workingDir);

    public CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY getOutputFileOverwritePolicy();

    public void setOutputFileOverwritePolicy(CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY policy);

    public Collection<Pair<String, String>> getVariableMappings();

    public int getMaxStackDepth();

    public int getStackDepth();

    public Context push(File nextDir);


}
