/*
 * Tracks whether a project's detected sample variant data is loaded and reloads it when the files
 * on disk change. DetectionDataFiles, built lazily from the project's file paths, decides whether
 * data exists, whether it is valid and which modification time counts. load compares that time
 * with the one stored at the last load. When they differ, or when forced, it expunges every
 * DetectedSampleVariantTuple record, reads the canonical variant definition file into the project,
 * swaps the newly read variants in for old ones and can split tuples. The variants added by the
 * last load back wasComputed.
 */
package com.melsato.amplicons.project;

import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.sampleVariants.DetSamVarModelBoth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DetectedVariantManager is responsible for coordinating the loading of
 * detected sample variant state.
 */
public class DetectedVariantManager {
    private static final Log log = LogFactory.getLog(DetectedVariantManager.class);

    /**
     * Snapshot of the four data file paths of one project, plus the rules that pick between the
     * newer separate files and the legacy combined file.
     */
    private class DetectionDataFiles {
        AmpliconProject project;

        public DetectionDataFiles(AmpliconProject project) {
            super();
            this.project = project;
            initializeFiles();
        }

        /**
         * Paths are read from the project once, at construction, so later changes to the project's
         * paths are seen only through the setters.
         */
        private void initializeFiles() {
            setLegacyCombinedFile(project.getLegacyGlobalVariantDetectionFile());
            setIndividualFile(project.getGlobalVariantIndividualDetectionFile());
            setConsensusFile(project.getGlobalVariantConsensusDetectionFile());
            setCanonicalVariantDefinitionFile(project.getGlobalVariantDefinitionFile());
        }

        private File legacyCombinedFile;

        private File individualFile;

        private File consensusFile;

        private File canonicalVariantDefinitionFile;

        public File getLegacyCombinedFile() {
            return legacyCombinedFile;
        }

        public void setLegacyCombinedFile(File combinedFile) {
            legacyCombinedFile = combinedFile;
        }

        public File getIndividualFile() {
            return individualFile;
        }

        public void setIndividualFile(File individualFile) {
            this.individualFile = individualFile;
        }

        public File getConsensusFile() {
            return consensusFile;
        }

        public void setConsensusFile(File consensusFile) {
            this.consensusFile = consensusFile;
        }

        /**
         * Does our data specification currently use separate files?
         */
        public boolean hasSeparateFileData() {
            // True when either of the two separate files is on disk, even if the other is missing.
            return this.individualFile.exists() || this.consensusFile.exists();
        }

        public long lastModifiedSeparateFile() {
            // File.lastModified gives 0 for a missing file, so when only one separate file exists
            // its own time is the result.
            return Math.max(individualFile.lastModified(), consensusFile.lastModified());
        }

        public long lastModifedLegacyCombinedFile() {
            return legacyCombinedFile.lastModified();
        }

        public boolean hasLegacyCombinedFileData() {
            return legacyCombinedFile.exists();
        }

        /**
         * Separate files take precedence: if the individual file exists at time 500 and the legacy
         * file at 900, the result is 500.
         */
        public long lastModified() {
            if (hasSeparateFileData()) {
                return lastModifiedSeparateFile();
            } else {
                return lastModifedLegacyCombinedFile();
            }
        }

        /**
         * Three cases: no definition file means only the legacy file matters; a definition file
         * with separate data defers to both project validity checks; a definition file without
         * separate data needs sample data validity and the legacy file.
         */
        public boolean isValid() {
            if (getCanonicalVariantDefinitionFile().exists()) { // new
                                                                // variant file
                                                                // specified
                if (hasSeparateFileData()) {
                    return project.isSeparateGlobalVariantDetectionFileValid() && project.isSampleVariantDataValid();
                } else {
                    // project has new variant definition file but no
                    // separate detection data
                    return project.isSampleVariantDataValid() && getLegacyCombinedFile().exists();
                }
            } else {
                // If no variant definition file then only care about
                // legacy data
                return getLegacyCombinedFile().exists();
            }

        }

        /**
         * Existence only, with no validity check; the loader uses this to decide whether to do
         * anything.
         */
        public boolean exists() {
            return hasSeparateFileData() || hasLegacyCombinedFileData();
        }

        /**
         * @return the canonicalVariantDefinitionFile
         */
        public File getCanonicalVariantDefinitionFile() {
            return canonicalVariantDefinitionFile;
        }

        /**
         * @param canonicalVariantDefinitionFile
         *            the canonicalVariantDefinitionFile to set
         */
        public void setCanonicalVariantDefinitionFile(File canonicalVariantDefinitionFile) {
            this.canonicalVariantDefinitionFile = canonicalVariantDefinitionFile;
        }

    }

    private boolean isLoaded = false;

    /**
     * Value of DetectionDataFiles.lastModified taken at the start of the last load, compared by
     * isUpdateAvailable.
     */
    private long lastLoadsModificationTime;

    private AmpliconProject project;

    /**
     * Set by the setter, so an explicitly set instance, even null, is never replaced by the lazy
     * getter.
     */
    private boolean isDetectedDataFilesInitialized = false;
    
    private boolean isCanonicalVariantFileInitialized = false;

    private DetectionDataFiles detectionDataFiles;

    private File canonicalVariantFile;

    /**
     * Stays UNKNOWN until a load runs with data present; VAR_TXT makes wasComputed return true for
     * every variant.
     */
    private DetSamVarModelBoth.DataSourceType dataSourceType = DetSamVarModelBoth.DataSourceType.UNKNOWN;
    
    /**
     * Variants that were new in the last load that read a definition file; cleared and refilled in
     * place, never reassigned.
     */
    private Set<CanonicalVariant> computedCvSet  = new HashSet<CanonicalVariant>();

    DetectedVariantManager(AmpliconProject project) {
        this.project = project;
    }

    /**
     * Resolves the definition file from the project directory, separately from the path
     * DetectionDataFiles asks the project for.
     */
    private void initializeCanonicalVariantFile() {
        AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(project.getProjectDir());
        setCanonicalVariantFile(fs.getGlobalVariantDefinitionFile());

    }

    /**
     * Loads without splitting and only if isUpdateAvailable says so.
     */
    final public void load() throws Exception {
        load(false ,false);
    }
    
    public final void load(boolean withSplit) throws Exception{
    	load(withSplit,false);
    }

    /**
     * Order matters: the time is taken first, old tuples are expunged, then new data is read. Only
     * after a normal return are the stored time and the loaded flag updated, so an exception
     * leaves the previous state in place for the next attempt.
     */
    final public void load(boolean withSplit, boolean force) throws Exception {
        if (force || isUpdateAvailable()) {
            // Taken before reading, so a file rewritten during the load has a newer time and is
            // seen as an update next time.
            long newModTime = getDetectionDataFiles().lastModified();
            unloadDetectedSampleVariantTuples();
            loadDetectedSampleVariantTuples(withSplit);
            setLastLoadsModificationTime(newModTime);
            setLoaded(true);
        }

    }

    final public boolean isDataAvailable() {
        return getDetectionDataFiles().isValid();
    }

    final public boolean isUpdateAvailable() {
        // Example: loaded with stored time 100 and files now at 120 gives true; not loaded with
        // valid data gives true; invalid data gives false in every case.
        return (!isLoaded && isDataAvailable()) || (isLoaded && isDataAvailable() && getDetectionDataFiles().lastModified() != getLastLoadsModificationTime());
    }

    final public boolean isLoaded() {
        return isLoaded;
    }

    final public void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    final public long getLastLoadsModificationTime() {
        return lastLoadsModificationTime;
    }

    final public void setLastLoadsModificationTime(long lastLoadsModificationTime) {
        this.lastLoadsModificationTime = lastLoadsModificationTime;
    }

    /**
     * @return the project
     */
    final public AmpliconProject getProject() {
        return project;
    }

    /**
     * @param project
     *            the project to set
     */
    final public void setProject(AmpliconProject project) {
        this.project = project;
    }

    /**
     * @return the detectionDataFiles, created on first access
     */
    final public DetectionDataFiles getDetectionDataFiles() {
        // Created on first access from the current project; a later setProject does not rebuild
        // it.
        if (!isDetectedDataFilesInitialized) {
            setDetectionDataFiles(new DetectionDataFiles(getProject()));
        }
        return detectionDataFiles;
    }

    /**
     * @param detectionFile
     *            the detectionDataFiles to set
     */
    final public void setDetectionDataFiles(DetectionDataFiles detectionFile) {
        this.detectionDataFiles = detectionFile;
        isDetectedDataFilesInitialized = true;
    }



    /**
     * Loads with splitting, but unlike load it does not unload earlier tuples, compare times or
     * mark the manager loaded.
     */
    final public void loadDetectedSampleVariantTuples() throws Exception {
        loadDetectedSampleVariantTuples(true);
    }

    final public Set<CanonicalVariant> getCanonicalVariants() {
        return project.getCanonicalVariants();
    }
    
    /**
     * Keeps the set instance and replaces its contents, so wasComputed sees only the latest load.
     */
    private void saveComputedCanonicalVariants(Set<CanonicalVariant> cvNewSet){
    	 
    	computedCvSet.clear();	   
    	computedCvSet.addAll(cvNewSet);
    }
    
    final public boolean wasComputed(CanonicalVariant cv){
   
    	if(this.dataSourceType == DetSamVarModelBoth.DataSourceType.VAR_TXT){
    		return true;
    	}
    	return computedCvSet.contains(cv);
    }
    
    final public ProjectDataRecordIdManager getIdManager() {
        return project.getIdManager();
    }

    /**
     * Loads the canonical variant definitions from disk, replaces existing
     * variants with the loaded ones and optionally splits the detected sample
     * variant tuples into variants.
     * 
     * @throws Exception
     */
    private void loadDetectedSampleVariantTuples(boolean withSplit) throws Exception {
        // With no separate or legacy data at all, nothing is touched, including dataSourceType and
        // the computed set.
        DetectionDataFiles dsvtFile = getDetectionDataFiles();
        if (!dsvtFile.exists()) { // no variant data
            return;
        }

        ProjectDataRecordIdManager idManager = getIdManager();
        // Copied before the definition file is read so the variants it adds can be found
        // afterwards by set difference.
        Set<CanonicalVariant> originalCanonVars = new HashSet<CanonicalVariant>(getCanonicalVariants());

        idManager.makeIdsGloballyUnique(originalCanonVars);
        log.info(" - loadDSVT - skip undump DSVT file ");
        // The previous silent flag is saved and restored in finally, so a caller that was already
        // silent stays silent.
        boolean currentSilent = project.getEventHub().isSilent();
        try {
            // Don't broadcast these events while loading
            project.getEventHub().setSilent(true);
            InputStream is = null;
            dataSourceType = DetSamVarModelBoth.checkDataSource(project);

            File  cvDefFile = getCanonicalVariantFile();
            log.info(" - loadDSVT - do cv def file:" + cvDefFile.getAbsolutePath());
            // Without a definition file the project's variants and the computed set are left as
            // they are.
            if (cvDefFile.exists()) {
                try {
                    is = new FileInputStream(cvDefFile);
                    log.debug("Starting Loading of canonical variants from " + cvDefFile.getAbsolutePath());
                    project.undumpContents(is, false);

                    log.debug("Finished Loading of canonical variants from " + cvDefFile.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    log.error("Can't find file " + cvDefFile + " " + e);
                } catch (ProjectDataRecordLoadingException pdre) {
                    // The file is deleted only when the user may save the project. The rethrown
                    // exception is then caught by the outer handler and logged, so this method
                    // still returns normally.
                    log.error("Problem loading " + cvDefFile + " assuming it is of an older format and removing " + "so it will be upgraded on the next round");
                    if (project.canUserLiterallySave()) {
                        cvDefFile.delete();
                    }
                    throw pdre;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }

                    }
                }

                // now take incoming variants and replace existing variants

                VariantContentManager vMgr = project.getVariantContentManager();

                // Current variants minus the pre-load copy leaves exactly those the undump added,
                // judged by CanonicalVariant equality.
                Set<CanonicalVariant> newCanonVars = new HashSet<CanonicalVariant>(getCanonicalVariants());
                newCanonVars.removeAll(originalCanonVars);
                for (CanonicalVariant cv : newCanonVars) {
                    // A non-null return is the variant that was displaced, which is then expunged
                    // from the project.
                    CanonicalVariant oldCV = vMgr.replaceOrAddCanonicalVariant(cv);
                    if (oldCV != null) {
                        project.expunge(oldCV);
                    }
                }
                saveComputedCanonicalVariants(newCanonVars);
                if(withSplit){
                	 // Iterates over a copy of the project's tuples while each one is split.
                	 Set<DetectedSampleVariantTuple> newDetectedSampleVariantTuples = new HashSet<DetectedSampleVariantTuple>(project.getDetectedSampleVariantTuples());
                	
                	 for (DetectedSampleVariantTuple dsvt : newDetectedSampleVariantTuples) {
                		 dsvt.splitIntoVariants();
                	 }
                }
            }
        } catch (ProjectDataRecordLoadingException e) {
            log.error("Error loading DetectedSampleVariants" + e);
        } finally {
            // Restores the silent flag even when loading throws.
            project.getEventHub().setSilent(currentSilent);
        }
        log.info("-- loadDSVT - done ");
    }

    /**
     * Removes every DetectedSampleVariantTuple from the project with events suppressed, then
     * restores the previous silent flag.
     */
    final public void unloadDetectedSampleVariantTuples() {
        boolean currentSilent = project.getEventHub().isSilent();
        project.getEventHub().setSilent(true);
        project.expunge(project.getAllRecordsOfType(DetectedSampleVariantTuple.class));
        project.getEventHub().setSilent(currentSilent);
    }

    /**
     * @return the canonicalVariantFile
     */
    final public File getCanonicalVariantFile() {
        // Lazily resolved; setCanonicalVariantFile marks it initialized, so a set value is never
        // overwritten.
        if(!isCanonicalVariantFileInitialized){
            initializeCanonicalVariantFile();
        }
        return canonicalVariantFile;
    }

    /**
     * @param canonicalVariantFile the canonicalVariantFile to set
     */
    final public void setCanonicalVariantFile(File canonicalVariantFile) {
        this.canonicalVariantFile = canonicalVariantFile;
        isCanonicalVariantFileInitialized = true;
    }
}
