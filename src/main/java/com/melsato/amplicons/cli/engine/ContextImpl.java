/*
 * Implements Context as a per-level view over one shared GlobalContext. Project, indices, project
 * control and read-data aliases are delegated to that shared object, while flags, working
 * directory and overwrite policy live in this instance. push builds a new instance that shares the
 * same GlobalContext one level deeper, so a nested level sees the same project and aliases, but
 * its working directory and any later flag changes stay local. Variable mappings are recomputed on
 * each call from the library, working and home directories.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ProjectIndices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public final class ContextImpl implements Context {
    /**
     * Shared by every context derived through push from the same root; the public constructor
     * creates it.
     */
    private final GlobalContext _globalContext;
    private boolean _experimental;
    private boolean _continueOnErrors;
    private boolean _verbose;
    private boolean _interactive;
    private final File _sysLibDir;
    /**
     * _stackDepth is 0 for the root and rises by one per push, while _maxStackDepth is carried
     * over unchanged; this class never compares the two.
     */
    private final int _maxStackDepth;
    private final int _stackDepth;
    private File _workingDir;
    private CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY _outputFileOverwritePolicy;

    public ContextImpl(File sysLibDir, File workingDir, int maxStackDepth) {
        // Builds a root context: a fresh GlobalContextImpl, depth 0, all four flags false and the
        // overwrite policy set to allow.
        this(new GlobalContextImpl(), sysLibDir, workingDir, maxStackDepth, 0, false, false, false, false, CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY.allow);
    }

    private ContextImpl(GlobalContext globalContext, File sysLibDir, File workingDir, int maxStackDepth, int stackDepth, boolean experimental, boolean continueOnErrors, boolean verbose, boolean interactive, CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY outputFileOverwritePolicy) {
        // These asserts run only when assertions are enabled; setWorkingDir applies the same
        // non-null rule.
        assert sysLibDir != null : "System library directory cannot be null";
        assert workingDir != null : "Working directory cannot be null";
        _globalContext = globalContext;
        _sysLibDir = sysLibDir;
        _workingDir = workingDir;
        _maxStackDepth = maxStackDepth;
        _stackDepth = stackDepth;
        _experimental = experimental;
        _continueOnErrors = continueOnErrors;
        _verbose = verbose;
        _interactive = interactive;
        _outputFileOverwritePolicy = outputFileOverwritePolicy;
    }

    @Override
    public AmpliconProject getProject() {
        return _globalContext.getProject();
    }

    @Override
    public ProjectIndices getIndices() {
        return _globalContext.getIndices();
    }

    @Override
    public void setProject(AmpliconProject project) {
        _globalContext.setProject(project);
    }

    @Override
    public boolean isProjectSet() {
        return _globalContext.isProjectSet();
    }

    @Override
    public void aliasReadData(String alias, String original) {
        _globalContext.aliasReadData(alias, original);
    }

    @Override
    public void aliasReadDataClear(String alias) {
        _globalContext.aliasReadDataClear(alias);
    }

    @Override
    public boolean isReadDataAliasExist(String alias) {
        return _globalContext.isReadDataAliasExist(alias);
    }

    @Override
    public String getOriginalReadData(String alias) {
        return _globalContext.getOriginalReadData(alias);
    }

    @Override
    public void clearProject() {
        // The no-argument form passes true for closeProject.
        clearProject(true);
    }

    @Override
    public void clearProject(boolean closeProject) {
        _globalContext.clearProject(closeProject);
    }

    @Override
    public boolean isExperimental() {
        return _experimental;
    }

    @Override
    public void setExperimental(boolean experimental) {
        // Flag setters change only this level: a context pushed earlier keeps its own copy, and
        // one pushed later copies the current value.
        _experimental = experimental;
    }

    @Override
    public boolean getContinueOnErrors() {
        return _continueOnErrors;
    }

    @Override
    public void setContinueOnErrors(boolean continueOnErrors) {
        _continueOnErrors = continueOnErrors;
    }

    @Override
    public boolean getVerbose() {
        return _verbose;
    }

    @Override
    public void setVerbose(boolean verbose) {
        _verbose = verbose;
    }

    @Override
    public boolean isInteractive() {
        return _interactive;
    }

    @Override
    public void setInteractive(boolean interactive) {
        _interactive = interactive;
    }

    @Override
    public boolean wasProjectPreempted() {
        return _globalContext.wasProjectPreempted();
    }

    @Override
    public void refreshProjectControl() {
        _globalContext.refreshProjectControl();
    }

    @Override
    public File getSysLibDir() {
        return _sysLibDir;
    }

    @Override
    public File getWorkingDir() {
        return _workingDir;
    }

    @Override
    public void setWorkingDir(File workingDirectory) {
        assert workingDirectory != null : "Working directory cannot be null";
        _workingDir = workingDirectory;
    }

    @Override
    public CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY getOutputFileOverwritePolicy() {
        return _outputFileOverwritePolicy;
    }

    @Override
    public void setOutputFileOverwritePolicy(CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY policySelection) {
        _outputFileOverwritePolicy = policySelection;
    }

    @Override
    public Collection<Pair<String, String>> getVariableMappings() {
        // A new CliUtilsImpl is created on each call to supply the user home directory.
        CliUtils cliUtils = new CliUtilsImpl();

        // Paths are read on each call, so currDir follows setWorkingDir; for example, after
        // setWorkingDir(new File("/data/run")) the pair is currDir -> the absolute path of
        // /data/run.
        final String[][] mappingsArray = {{"libDir", getSysLibDir().getAbsolutePath()},
                {"currDir", getWorkingDir().getAbsolutePath()},
                {"homeDir", cliUtils.getUserHome().getAbsolutePath()}
        };

        final Collection<Pair<String, String>> mappings = new ArrayList<Pair<String, String>>();

        for (final String[] mapping : mappingsArray) {
            // The list order is libDir, currDir, homeDir, following the array.
            mappings.add(new PairImpl<String, String>(mapping[0], mapping[1]));
        }


        return mappings;
    }

    @Override
    public int getMaxStackDepth() {
        return _maxStackDepth;
    }

    @Override
    public int getStackDepth() {
        return _stackDepth;
    }

    @Override
    public Context push(File workingDir) {
        // Example: a root at depth 0 pushed twice gives depth 2. All three contexts share one
        // GlobalContext, so setProject on any of them is seen by all, while setVerbose on the
        // depth-2 context is not seen by the others.
        return new ContextImpl(_globalContext, _sysLibDir, workingDir, _maxStackDepth, _stackDepth + 1, _experimental, _continueOnErrors, _verbose, _interactive, _outputFileOverwritePolicy);
    }
}
