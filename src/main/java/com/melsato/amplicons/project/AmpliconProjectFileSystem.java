/*
 * Maps an amplicon project's on-disk layout: an "Amplicons" root inside the project directory
 * holding ProjectDef, Compute, Results, sff and sff_incoming subdirectories plus lock and marker
 * files. Most methods only build File paths from the application directory that the constructor
 * sets, so that directory must be set before any getter is used. A few methods act on disk: they
 * create the layout, move incoming SFF files into the sff directory, list result directories no
 * longer backed by project records, and read or write the serialized task tree. Static factories
 * supply Swing file chooser filters and views that recognize project directories, and
 * getLastModified combines two file timestamps.
 */
package com.melsato.amplicons.project;

import com.melsato.Closure;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.OptionalUtils;
import com.melsato.OptionalUtilsImpl;
import com.melsato.SomeImpl;
import com.melsato.amplicons.cli.processreads.AlignmentTask;
import com.melsato.amplicons.cli.tasks.ComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.RootComputationTaskDescription;
import com.melsato.amplicons.project.backindex.OneToMany;
import com.melsato.amplicons.view.ProjectTreeCellRenderer;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.ProjectFileSystem;
import com.melsato.analysis.ProjectFileSystemException;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AmpliconProjectFileSystem extends ProjectFileSystem {
    
    /**
     * Keyed on this class and used only for the file chooser description; the icon below comes
     * from a second Resources instance keyed on the tree cell renderer.
     */
    private static final Resources RESOURCES = 
        ResourceFactory.get(AmpliconProjectFileSystem.class);
    
    private static final Log log = LogFactory.getLog(AmpliconProjectFileSystem.class);
    
    /**
     * Stays null until the constructor calls setApplicationDir; every path getter derives from it,
     * so replacing it moves all returned paths at once.
     */
    private File applicationDir = null;
    
    /**
     * Name of the application root inside the project directory; the file views also treat its
     * presence as the sign that a project is an amplicon project.
     */
    private static final String relApplicationRootPath = "Amplicons";
    
    /** Application subdirs for this module */
    private static final String relProjectDefinitionPath = "ProjectDef";
    /**
     * The definition file and its backup both sit in the ProjectDef subdirectory.
     */
    private static final String projectDefinitionFile = "ampliconsProject.txt";
    private static final String projectBackupDefinitionFile = "ampliconsProject.backup.txt";
    
    private static final String relSffPath = "sff";
    private static final String relIncomingSffPath = "sff_incoming";
    private static final String relComputeDirPath = "Compute"; // Current computations
    
    private static final String relResultsDirPath = "Results"; // Computation results (if any)
    private static final String computationParametersFile = "computeParams.txt";
    
    /**
     * Placed in the Compute directory by getComputationKillFile.
     */
    private static final String computeKillFile = "stopComputation";
    
    /**
     * The two lock files are listed in relApplicationFilePaths, so createApplicationDir creates
     * them and restoreLockFiles recreates them; the write ownership file is in neither list and is
     * never created here.
     */
    private static final String projectLockFile = "projectLockFile";
    private static final String projectWriteOwnershipFile = "projectWriteOwnership.txt";
    private static final String projectDefnLockFile = "projectDefLockFile";
    private static final String projectComputingMarkerFile = "isComputing";
    private static final String projectComputingStatusFile = "finalComputationStatus.txt";
    
    /**
     * publishComputationTasks writes the task tree to the ".updating" name first and then renames
     * it to this one, so this file is never partly written by this class.
     */
    private static final String currentComputationTasks = "currentTasks.ser";
    private static final String currentComputationTasksUpdate = "currentTasks.ser.updating";
    
    
    
    private static final Resources resources = ResourceFactory.get(ProjectTreeCellRenderer.class);
    
    /**
     * Loaded once when the class initializes and shared by every open-dialog FileView.
     */
    private static final Icon PROJECT_ICON = new ImageIcon(resources.getImage("project_node"));
    
    /**
     * Returns true only when the path is a directory that contains the MelsaTo project marker file
     * and an existing "Amplicons" entry; a throwaway instance is built just to resolve that
     * entry's path. A missing path or a plain file gives false.
     */
    public static boolean isAmpliconProjectFileSystem(String fileName) {
        File f = new File(fileName);
        boolean result = false;
        
        if (f.isDirectory()) {
            File projectMarkerFile = new File(f, ProjectFileSystem.getMelsaToProjectXML());
            if (projectMarkerFile.exists())  {
                AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(f);
                result = fs.getApplicationDir().exists();
            }
        }
        
        return result;
    }
    
    /**
     * Bootstraps the amplicon project file system
     * @param projectDir The project directory that should contain
     * this project file system wrapper
     */
    public AmpliconProjectFileSystem(File projectDir) {
        // The base class must be constructed with the project directory before the application
        // root can be resolved inside it.
        super(projectDir);
        
        // Determine the Amplicon application data location
        setApplicationDir(new File(projectDir, getRelApplicationRootPath()));
    }
    
    /**
     * Shared by both file filters so the open and create dialogs show the same description.
     */
    public static String getFileChooserProjectDescription() {
        return RESOURCES.getString("FILECHOOSER_454AMPLICONSPROJECT_DESCRIPTION");
    }

    /**
     * The filter accepts every directory whatever it contains and rejects every plain file.
     */
    public static FileFilter makeFileFilterForOpen() {
        FileFilter defaultFileFilter = new FileFilter() {
            public boolean accept(File f) {
                return (f.isDirectory() &&
                        true); // TODO check for a particular file or files inside
            }
            
            public String getDescription() {
                return AmpliconProjectFileSystem.getFileChooserProjectDescription();
            }
        };

        return defaultFileFilter;
    }
    
    public static FileView makeFileViewForOpen() {
        FileView view = new FileView() {
            // A directory holding both the MelsaTo marker and the "Amplicons" entry is reported as
            // non-traversable, so the chooser treats it as an item to select rather than a folder
            // to enter; null leaves the decision to the look-and-feel default, as FileView allows.
            public Boolean isTraversable(File f) {
                if (f.isDirectory()) {
                    File projectMarkerFile = new File(f, ProjectFileSystem.getMelsaToProjectXML());
                    File ampliconMarkerFile = new File(f, AmpliconProjectFileSystem.getRelApplicationRootPath());
                    
                    if (projectMarkerFile.exists() && ampliconMarkerFile.exists()) {
                        return Boolean.FALSE;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            
            // Uses the same two-marker test as isTraversable, so exactly the non-traversable
            // directories get the project icon.
            public Icon getIcon(File f) {
                if (f.isDirectory()) {
                    File projectMarkerFile = new File(f, ProjectFileSystem.getMelsaToProjectXML());
                    File ampliconMarkerFile = new File(f, AmpliconProjectFileSystem.getRelApplicationRootPath());
                    
                    if (projectMarkerFile.exists() && ampliconMarkerFile.exists()) {
                        return PROJECT_ICON;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        };
        
        return view;
    }
    
    public static FileView makeFileViewForCreate() {
        FileView view = new FileView() {
            // Uses isMelsaToProjectDir rather than the amplicon test, so any MelsaTo project
            // directory becomes non-traversable in the create dialog, not only amplicon ones.
            public Boolean isTraversable(File f) {
                if (f.isDirectory()) {
                    if (ProjectFileSystem.isMelsaToProjectDir(f)) {
                        return Boolean.FALSE;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            
            public Icon getIcon(File f) {
                if (f.isDirectory()) {
                    if (ProjectFileSystem.isMelsaToProjectDir(f)) {
                        // Builds a new icon on each call from the main frame's image, so
                        // AllGlobal.mainFrame must be set while the dialog renders.
                        return new ImageIcon(AllGlobal.mainFrame.getIconImage());
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        };
        
        return view;
    }
    
    public static FileFilter makeFileFilterForCreate() {
        FileFilter createFact = new FileFilter() {
            // Accepts only directories that are not already MelsaTo projects, so an existing
            // project directory cannot be chosen as the place for a new one.
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    if (ProjectFileSystem.isMelsaToProjectDir(f)) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
            
            public String getDescription() {
                return AmpliconProjectFileSystem.getFileChooserProjectDescription();
            }
        };
        
        return createFact;
    }

    
    /**
     * SUBDIRECTORIES IN THE AMPLICON ROOT!!
     */
    public static String[] relApplicationPaths = new String[]
    {
        relProjectDefinitionPath,
        relComputeDirPath,
        relResultsDirPath,
        relSffPath,
        relIncomingSffPath,                 
    };
    
    /**
     * FILES in the amplicon root
     */
    public static String[] relApplicationFilePaths = new String[]
    {
        projectLockFile,
        projectDefnLockFile,
    };

    /**
     * @return the array of all members in relApplicationPaths
     */
    public static String[] getRelApplicationPaths() {
        return relApplicationPaths;
    }
    
    public static String[] getRelApplicationFilePaths() {
        return relApplicationFilePaths;
    }
    
    
    /**
     * Same path that publishComputationTasks writes to, so reads and timestamps here see the last
     * published tree.
     */
    private File getTaskFile(){
        return new File(this.getApplicationComputeDir(),currentComputationTasks);
    }
    
    /**
     * Get the location of the module related on-disk application data directory
     * @return the application data root directory
     */
    public final File getApplicationDir() { return applicationDir; }
    
    /**
     * Get the location of the project definition directory
     * @return the project definition directory
     */
    public final File getApplicationProjectDefinitionDir() { 
        return new File(getApplicationDir(), relProjectDefinitionPath); 
    }
    
    /**
     * Get the location of the project incoming SFFs
     * @return the incoming SFF directory
     */
    public final File getApplicationIncomingSffDir() { 
        return new File(getApplicationDir(), relIncomingSffPath); 
    }
    
    /**
     * Deletes each entry in the incoming directory and stops at the first failed delete, returning
     * false and leaving the remaining entries in place. A missing or empty directory returns true;
     * a non-empty subdirectory cannot be removed by File.delete and so stops the loop.
     */
    public final boolean clearIncomingSffFiles() {
        File dir = getApplicationIncomingSffDir();
        boolean allOk = true;
        
        File[] incomingFiles = dir.listFiles();
        
        if (incomingFiles != null) {
            for (File sffFile : incomingFiles) {
                allOk = sffFile.delete();
                
                if (!allOk) {
                    break;
                }
            }
        }
        
        return allOk;
    }
    
    /**
     * Moves each entry from sff_incoming into sff under the same name, replacing an existing file
     * of that name. It stops at the first failure and returns false; entries moved before that
     * stay moved. A missing or empty incoming directory returns true.
     */
    public final boolean commitIncomingSffFiles() {
        File srcDir = getApplicationIncomingSffDir();
        File destDir = getApplicationSffDir();
        
        boolean allOk = true;
        
        File[] incomingFiles = srcDir.listFiles();
        
        if (incomingFiles != null) {
            for (File srcFile : incomingFiles) {
                String fileName = srcFile.getName();
                File destFile = new File(destDir, fileName);
                
                // Short-circuit order: an existing destination that cannot be deleted skips the
                // rename. For a.sff already in sff, the old copy is deleted and then the incoming
                // one is renamed over it.
                allOk = (!destFile.exists() || destFile.delete()) &&
                        srcFile.renameTo(destFile);
                
                if (!allOk) {
                    break;
                }
            }
        }
        
        return allOk;
    }
    
    /**
     * Get the location of the project definition file
     * @return the project definition file
     */
    public final File getApplicationProjectDefinitionFile() { 
        return new File(getApplicationProjectDefinitionDir(), projectDefinitionFile); 
    }
    
    public final File getComputationParametersSettingsFile() {
        return new File(getApplicationProjectDefinitionDir(), computationParametersFile);
    }
    
    /**
     * Same file name as the ProjectDef settings file but placed in Results, with ".isValid"
     * appended.
     */
    public final File getComputationParametersSettingsFileWhenCompletedFile() {
        return new File(getApplicationResultDir(), computationParametersFile + ".isValid");
    }
    
    /**
     * Same name as the ProjectDef settings file, but the copy lives in Results, so the two can be
     * compared.
     */
    public final File getComputationParametersSettingsFileWhenStartedFile() {
        return new File(getApplicationResultDir(), computationParametersFile);
    }
    
    /**
     * Get the location of the project backup definition file
     * @return the project backup definition file
     */
    public final File getApplicationProjectBackupDefinitionFile() { 
        return new File(getApplicationProjectDefinitionDir(), projectBackupDefinitionFile); 
    }
    
    /**
     * Per-read trim results live under Results/Trim, one subdirectory per read data record id.
     */
    public final File getRootReadTrimDataDir() {
        return new File(getApplicationResultDir(), "Trim");
    }    
    
    public final File getReadTrimDataDir(ReadData readData) {
        return new File(getRootReadTrimDataDir(), readData.getRecordId());
    }
    
    /**
     * Reports each entry under Results/Trim whose name matches no read data record id, or whose
     * record is marked deleted. Nothing is removed here; a missing Trim directory gives an empty
     * set.
     */
    public final Collection<File> getOrphanedTrimDataDirs(AmpliconProject project) {
        File rootDir = getRootReadTrimDataDir();
        File[] resultDirs = rootDir.listFiles();
        Collection<File> orphanedDirs = new HashSet<File>();
        
        if (resultDirs != null) {
            for (File resultDir : resultDirs) {
                String recordId = resultDir.getName();
                ReadData rd = project.getReadData(recordId);
                
                if ((rd == null) || (rd.isMarkedDeleted()) ){
                    orphanedDirs.add(resultDir);
                }
            }
        }
        
        return orphanedDirs;
    }
    
    /**
     * Results/Align is two levels deep, sample id then reference id. A sample directory whose
     * sample is unknown or marked deleted is reported whole, and its reference directories are not
     * listed separately; otherwise each reference directory with an unknown or deleted reference
     * is reported. For Align/S1/R9 where R9 no longer exists, only that R9 directory is returned.
     */
    public final Collection<File> getOrphanedAlignmentDirs(AmpliconProject project) {
        File rootDir = getRootSampleReferenceAlignmentDir();
        File[] sampleDirs = rootDir.listFiles();
        Collection<File> orphanedDirs = new HashSet<File>();
        
        if (sampleDirs != null) {
            for (File sampleDir : sampleDirs) {
                String sampleRecordId = sampleDir.getName();
                Sample sample = project.getSample(sampleRecordId);

                if ((sample != null) && (!sample.isMarkedDeleted())) {
                    File[] referenceDirs = sampleDir.listFiles();

                    if (referenceDirs != null) {
                        for (File referenceDir : referenceDirs) {
                            String referenceRecordId = referenceDir.getName();

                            ReferenceSequence refSeq =
                                project.getReferenceSequence(referenceRecordId);

                            if ((refSeq == null) || (refSeq.isMarkedDeleted()))  {
                                orphanedDirs.add(referenceDir);
                            }
                        }
                    }
                } else {
                    orphanedDirs.add(sampleDir);
                }
            }
        }
        
        return orphanedDirs;
    }

    /**
     * Like the overload above, but also treats as orphaned every pair that no pending task needs.
     * With tasks (S1,R1) and (S2,R1), Align/S1/R2 is returned even if R2 exists, and Align/S3 is
     * returned whole because no task names S3.
     */
    public final Collection<File> getOrphanedAlignmentDirs(AmpliconProject project,
                                                           Collection<AlignmentTask> pendingAlignmentTasks) {
        // Groups the pending tasks by sample; a lookup hits only if the sample loaded by record id
        // matches the task's sample under the comparison OneToMany uses.
        OneToMany<Sample, ReferenceSequence> sampleToRefs = new OneToMany<Sample, ReferenceSequence>();

        for (AlignmentTask task : pendingAlignmentTasks) {
            Sample sample = task.getSample();
            ReferenceSequence refSeq = task.getReferenceSeq();
            sampleToRefs.add(sample, refSeq);
        }
        
        File rootDir = getRootSampleReferenceAlignmentDir();
        File[] sampleDirs = rootDir.listFiles();
        Collection<File> orphanedDirs = new HashSet<File>();
        
        if (sampleDirs != null) {
            for (File sampleDir : sampleDirs) {
                String sampleRecordId = sampleDir.getName();
                Sample sample = project.getSample(sampleRecordId);

                if ((sample != null) && 
                    (!sample.isMarkedDeleted()) &&
                    (sampleToRefs.getNumMany(sample) != 0)) 
                {
                    File[] referenceDirs = sampleDir.listFiles();

                    if (referenceDirs != null) {
                        // Not empty here, because the condition above required at least one
                        // reference for this sample.
                        Set<ReferenceSequence> sampleRefSeqs = sampleToRefs.getMany(sample);
                        for (File referenceDir : referenceDirs) {
                            String referenceRecordId = referenceDir.getName();

                            ReferenceSequence refSeq =
                                project.getReferenceSequence(referenceRecordId);

                            if ( (refSeq == null) || 
                                 (refSeq.isMarkedDeleted()) || 
                                 (!sampleRefSeqs.contains(refSeq)) ) {
                                orphanedDirs.add(referenceDir);
                            }
                        }
                    }
                } else {
                    orphanedDirs.add(sampleDir);
                }
            }
        }
        
        return orphanedDirs;
    }
    
    /**
     * Variant outputs sit under Results/Variants: global files at the top and one subdirectory per
     * sample record id.
     */
    public final File getVariantDataRootDir() {
        return new File(getApplicationResultDir(), "Variants");
    }

    public final File getGlobalVariantConsensusDetectionFile() {
        return new File(getVariantDataRootDir(), "dsvConsensus.dsv");
    }
    
    public final File getGlobalVariantIndividualDetectionFile() {
        return new File(getVariantDataRootDir(), "dsvIndividual.dsv");
    }
    
    /**
     * Its validity marker is the one getAutoDetectedVariantsValidityMarker returns.
     */
    public final File getLegacyGlobalVariantDetectionFile() {
        return new File(getVariantDataRootDir(), "currentVariants.txt");
    }
    
    public final File getGlobalVariantDefinitionFile() {
        return new File(getVariantDataRootDir(), "currentVariantDefs.txt");
    }
    
    public final File getSampleVariantDataDir(Sample sample) {
        return new File(getVariantDataRootDir(), sample.getRecordId());
    }
    
    public final File getSampleVariantDataFile(Sample sample, ReferenceSequence refSeq) {
        return getSampleVariantDataFile(getSampleVariantDataDir(sample), sample, refSeq);
    }
    
    /**
     * Builds the variant data output file path
     * @param sampleDir The results directory for this sample (from getSampleVariantDataDir is ok)
     * @param sample The sample
     * @param refSeq The reference that the alignment for which this variant data was generated
     * belongs to.
     * @return The data file (may or may not exist!)
     */
    public final File getSampleVariantDataFile(File sampleDir, Sample sample, ReferenceSequence refSeq) {
        // The name joins both record ids: sample S1 and reference R2 give
        // "S1xR2detectedVariants.txt", with no separator before the suffix.
        return new File(sampleDir, sample.getRecordId()+"x"+refSeq.getRecordId()+"detectedVariants.txt");
    }
    
    /**
     * The marker sits beside the data file with ".isValid" appended, for example
     * "S1xR2detectedVariants.txt.isValid".
     */
    public final File getSampleVariantValidityMarker(Sample sample, ReferenceSequence refSeq) {
        File outputFile = getSampleVariantDataFile(sample, refSeq);
        return new File(outputFile.getParentFile(), outputFile.getName()+".isValid");
    }
    
    /**
     * Each global validity marker follows the same pattern: same directory, data file name plus
     * ".isValid".
     */
    public final File getAutoDetectedVariantsValidityMarker() {
        File outputFile = getLegacyGlobalVariantDetectionFile();
        return new File(outputFile.getParentFile(), outputFile.getName()+".isValid");
    }
    
    public final File getGlobalVariantConsensusDetectionValidityMarker() {
        File outputFile = getGlobalVariantConsensusDetectionFile();
        return new File(outputFile.getParentFile(), outputFile.getName()+".isValid");
    }
    
    public final File getGlobalVariantIndvidualDetectionValidityMarker() {
        File outputFile = getGlobalVariantIndividualDetectionFile();
        return new File(outputFile.getParentFile(), outputFile.getName()+".isValid");
    }
    
    /**
     * Both trim markers live inside the read's own trim directory, "isValid" for trimming and
     * "demux.isValid" for demultiplexing.
     */
    public final File getReadDataTrimValidityMarker(ReadData rd) {
        return new File(getReadTrimDataDir(rd), "isValid");
    }
    
    public final File getReadDataDemultiplexValidityMarker(ReadData rd) {
        return new File(getReadTrimDataDir(rd), "demux.isValid");
    }
    
    public final File getRootSampleReferenceAlignmentDir() {
        return new File(getApplicationResultDir(), "Align");
    }
    
    /**
     * Results/Align/<sample id>/<reference id>; this is the layout that getOrphanedAlignmentDirs
     * walks.
     */
    public final File getSampleReferenceAlignmentDir(Sample sample, ReferenceSequence refSeq) {
        return new File(new File(getRootSampleReferenceAlignmentDir(), sample.getRecordId()), refSeq.getRecordId());
    }
    
    /**
     * Built the same way as getSampleReferenceAlignmentDir, with "isValid" inside that directory.
     */
    public final File getSampleReferenceAlignmentValidityMarker(Sample sample, ReferenceSequence refSeq) {
        return new File(new File(new File(getRootSampleReferenceAlignmentDir(), sample.getRecordId()), 
                                 refSeq.getRecordId()),
                        "isValid");
    }
    
    /**
     * Sits beside the validity marker in the same pair directory, named "isEmpty".
     */
    public final File getSampleReferenceAlignmentEmptyMarker(Sample sample, ReferenceSequence refSeq) {
        return new File(new File(new File(getRootSampleReferenceAlignmentDir(), sample.getRecordId()),
                        refSeq.getRecordId()),
                        "isEmpty");
    }
    
    /**
     * Get the location of the module results directory
     * @return the current computation results root
     */
    public final File getApplicationResultDir() { 
        return new File(getApplicationDir(), relResultsDirPath); 
    }
    
    
    /**
     * Get the location of the module binary data
     * @return the binary application data root directory
     */
    public final File getApplicationSffDir() { 
        return new File(getApplicationDir(), relSffPath); 
    }
    
    /**
     * Get the location of the module tmp files
     * @return the current computation tmp file root
     */
    public final File getApplicationComputeDir() { 
        return new File(getApplicationDir(), relComputeDirPath); 
    }
    
    /**
     * Placed in the Compute directory, next to the computing marker and the task file.
     */
    public final File getComputationKillFile() {
        return new File(getApplicationComputeDir(), computeKillFile);
    }
    
    public final File getProjectLockFile() {
        return new File(getApplicationDir(), projectLockFile);
    }
    
    public final File getProjectWriteOwnershipFile() {
        return new File(getApplicationDir(), projectWriteOwnershipFile);
    }
    
    public final File getProjectDefnLockFile() {
        return new File(getApplicationDir(), projectDefnLockFile);
    }
    
    /**
     * Recreates only those of the two lock files that are missing in the application root and
     * leaves existing ones untouched. A failure is logged, not thrown, so the caller cannot tell
     * whether each file now exists.
     */
    public final void restoreLockFiles() {
        File[] lockFiles = {
            getProjectLockFile(),
            getProjectDefnLockFile(),
        };
        
        for (File lockFile : lockFiles) {
            if (!lockFile.exists()) {
                try {
                    lockFile.createNewFile();
                } catch (Exception e) {
                    log.error("Couldn't create "+lockFile.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * Lives in the Compute directory alongside the published task file.
     */
    public final File getProjectComputingMarkerFile() {
        return new File(getApplicationComputeDir(), projectComputingMarkerFile);
    }
    
    /**
     * createTempFile reserves a unique name with prefix "Comp" and suffix "amp" in the Compute
     * directory; the file is then replaced by a directory of that name. That prefix and suffix are
     * what getOldComputeDirectories matches.
     */
    public final File getNewComputeDirectory() throws IOException {
        File parentPath = getApplicationComputeDir();
        File compDir;
        
        try {
            File tempFile = File.createTempFile("Comp", "amp", parentPath);
            tempFile.delete();
            tempFile.mkdir();
            compDir = tempFile;
        } catch (IOException e) {
            throw e;
        }
        
        return compDir;
    }
    
    /**
     * Returns every directory in Compute whose name starts with "Comp" and ends with "amp";
     * nothing here tells a current computation directory apart from an old one. A missing Compute
     * directory gives an empty set.
     */
    public final Collection<File> getOldComputeDirectories() {
        File parentPath = getApplicationComputeDir();
        Collection<File> oldCompDirs = new HashSet<File>();
        
        File[] candidates = parentPath.listFiles();
        
        if ( candidates != null) {
            for (File candidate : candidates) {
                String fileName = candidate.getName();
                
                if ( (candidate.isDirectory()) &&
                     (fileName.startsWith("Comp")) &&
                     (fileName.endsWith("amp"))) {
                    oldCompDirs.add(candidate);
                }
            }
        }
        
        return oldCompDirs;
    }
    
    /**
     * Set the location of the module-related application data root
     */
    public final void setApplicationDir(File applicationDir) {
        // All derived paths move with this value; existing directories are not touched.
        this.applicationDir = applicationDir;
    }
    
    /**
     * Get the module-related relative data path extension
     * @return the relative path 
     */
    public static String getRelApplicationRootPath() { return relApplicationRootPath; }
    
    /**
     * Make sure the specified directory is created
     */
    public final void createApplicationSubDir(File newDir) throws ProjectFileSystemException {
        // If the directory exists, fail with an exception
        if (newDir.exists()) {
            // Uses mkdir, not mkdirs, so the parent must already exist; a created directory is
            // recorded with addCreatedFile from the base class.
            String message = newDir.getAbsoluteFile()+" exists, but "+getApplicationDir().getAbsolutePath()+" did not exist.";
            log.error(message);
            throw new ProjectFileSystemException(ProjectFileSystemException.Error.DUPLICATE, newDir);
        }
        
        // If there was a problem making the new directory, throw an exception
        if (!newDir.mkdir()) {
            throw new ProjectFileSystemException(ProjectFileSystemException.Error.CREATE, newDir);
        }
        
        // Indicate that the directory was created
        addCreatedFile(newDir);
    }
    
    /**
     * Make sure the specified file is created
     */
    public final void createApplicationFile(File newFile) throws ProjectFileSystemException {
        // If the file exists, fail with an exception
        if (newFile.exists()) {
            // An IOException from createNewFile is swallowed and reported as the same CREATE
            // exception as a false return, so callers see a single failure type.
            String message = newFile.getAbsoluteFile()+" exists, but "+getApplicationDir().getAbsolutePath()+" did not exist.";
            log.error(message);
            throw new ProjectFileSystemException(ProjectFileSystemException.Error.DUPLICATE, newFile);
        }
        
        // If there was a problem making the new file, throw an exception
        
        boolean isCreated = false;
        try {
            if (newFile.createNewFile()) {
                isCreated = true;
                // Indicate that the file was created
                addCreatedFile(newFile);
            }
        } catch (IOException e) {
            // Got an exception.  Throw our own below...
        }
        
        if (!isCreated) { 
            throw new ProjectFileSystemException(ProjectFileSystemException.Error.CREATE, newFile);
        }
    }
    
    /**
     * Make sure the application directory is created
     */
    public final void createApplicationDir() throws ProjectFileSystemException {
        // Make the project data directory if it does not exist.
        File projectDir = getProjectDir();
        
        // Order: project directory if missing, then the Amplicons root, the subdirectories in
        // array order, the empty lock files, and finally the project XML entry. If any step
        // throws, what was made before it stays on disk, recorded through addCreatedFile.
        if (!projectDir.exists()) {
            createProjectDir();
        }
        
        // If the directory exists, fail with an exception
        File appDir = getApplicationDir();
        // An existing application root means the project already has amplicon data, so nothing is
        // created.
        if (appDir.exists()) {
            throw new ProjectFileSystemException(ProjectFileSystemException.Error.DUPLICATE, appDir);
        }
        
        // Create the root application directory
        createApplicationSubDir(appDir);
        
        // Create the sub directories
        for (String appSubDir : getRelApplicationPaths()) {
            createApplicationSubDir(new File(appDir, appSubDir));
        }
        
        // Create the application files
        for (String appFilePath : getRelApplicationFilePaths()) {
            createApplicationFile(new File(appDir, appFilePath));
        }
        
        // Add the project's "mark"
        addToProjectXML();
    }

    /**
     * Returns None when the task file is missing, cannot be opened, or its content cannot be read
     * or resolved to a class; otherwise the whole tree as a depth-first list. Whatever node was
     * stored, the list starts from that node's root.
     */
    public final Optional<List<ComputationTaskDescription>> getCurrentComputationTasks(){
        File taskFile = this.getTaskFile();
        if(taskFile.exists()){
            try {
                FileInputStream fin = new FileInputStream(taskFile);
                ObjectInputStream in;
                try {
                    in = new ObjectInputStream(fin);

                    try {
                        ComputationTaskDescription result =
                                (ComputationTaskDescription) in.readObject();
                        // The cast is not guarded, so a stored tree whose root is another type
                        // throws instead of returning None.
                        RootComputationTaskDescription root = 
                                (RootComputationTaskDescription) result.getRoot();
                        
                        // Runs on the whole tree before the list is built, after it has been read
                        // from disk.
                        root.recursiveSetCachedDepth();
                        
                        List<ComputationTaskDescription> tasks = root.depthFirstTaskList();
                        log.debug("Updated task list");
                        return new SomeImpl<List<ComputationTaskDescription>>(tasks);
                    } catch (ClassNotFoundException e) {
                        log.debug("Can't get ObjectInputStream on "+taskFile.getAbsolutePath()+" "+e);                        
                        return new NoneImpl<List<ComputationTaskDescription>>();
                    } finally {
                        // The nested finally blocks close both streams on every path, including
                        // the early returns inside the try blocks.
                        try {
                            in.close();
                        } catch (IOException e) {
                            log.debug("Error closing object input stream", e);
                        }
                    }
                } catch (IOException e) {
                    log.debug("Can't get ObjectInputStream on "+taskFile.getAbsolutePath()+" "+e);
                    return new NoneImpl<List<ComputationTaskDescription>>();
                } finally {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        log.debug("Error closing '"+taskFile+"'", e);
                    }
                }
            } catch (FileNotFoundException e) {
                log.debug("Can't read "+taskFile.getAbsolutePath()+" "+e);
                return new NoneImpl<List<ComputationTaskDescription>>();
            }
        }else{
            log.debug(taskFile.getAbsolutePath()+"- doesn't exist!");
            return new NoneImpl<List<ComputationTaskDescription>>();
        }

    }


    /**
     * None when no task tree has been published; otherwise the task file's last-modified time.
     */
    public final Optional<Date> getComputationModificationDate(){
        File taskFile = this.getTaskFile();
        if(taskFile.exists()){        
            return new SomeImpl<Date>(new Date(taskFile.lastModified()));
        }
        return new NoneImpl<Date>();
    }

    
    /**
     * Writes the whole tree to the ".updating" file, closes it, then swaps it in. Failures are
     * logged rather than thrown; on a write error the previous task file stays as it was.
     */
    public final void publishComputationTasks(ComputationTaskDescription root){
        File taskFileUpdate = new File(this.getApplicationComputeDir(),
                currentComputationTasksUpdate);
        File taskFile = new File(this.getApplicationComputeDir(),currentComputationTasks);
        try {
            FileOutputStream ostream = new FileOutputStream(taskFileUpdate);
            try {
                ObjectOutputStream out = new ObjectOutputStream(ostream);
                out.writeObject(root);
                // The flush pushes the object stream's buffer into the file stream before the file
                // stream is closed.
                out.flush();
                ostream.close();
                // The old file is deleted first because File.renameTo may fail when the target
                // exists on some platforms; until the rename finishes, getCurrentComputationTasks
                // returns None.
                taskFile.delete();
                taskFileUpdate.renameTo(taskFile);
            } catch (IOException e) {
                log.error("Couldn't get ObjectOutputStream on "
                        +taskFileUpdate+" "+e);
            }
        } catch (FileNotFoundException e) {
            log.error("Couldn't get FileOutputStream on "+taskFileUpdate+" "+e);
        }
    }

    /**
     * Kept in the Compute directory with the other computation markers.
     */
    public final File getProjectComputingFinalStatusFile() {
        return new File(getApplicationComputeDir(), projectComputingStatusFile);
    }


    /**
     * Returns the later of the task file and the definition file modification times. Each starts
     * from the same fixed early calendar value, which stays in place when its file is missing, so
     * with neither file present that value is returned.
     */
    public final Date getLastModified(){
        
        Optional<Date> computationModDateWrapper = getComputationModificationDate();
        final GregorianCalendar computationModDate = new GregorianCalendar(1971,Calendar.FEBRUARY,01);
        final GregorianCalendar prjDefnModDate = new GregorianCalendar(1971,Calendar.FEBRUARY,01);
        OptionalUtils optUtils = new OptionalUtilsImpl();
        if (optUtils.isSome(computationModDateWrapper)) {
            optUtils.onSome(computationModDateWrapper, new Closure<Date>() {
                public void execute(Date date) {
                    computationModDate.setTime(date);
                }
            });
        }
        
        File prjDefnFile = this.getApplicationProjectDefinitionFile();
        if(prjDefnFile.exists()){
            prjDefnModDate.setTime(new Date(prjDefnFile.lastModified()));
        }
        
        GregorianCalendar maxDate; 
        // after is strict, so when the two times are equal the definition file's time is returned;
        // a task file newer by one millisecond wins.
        if(computationModDate.after(prjDefnModDate)){
            maxDate = computationModDate;
        }else{
            maxDate = prjDefnModDate;
        }
        
        return maxDate.getTime();
        
    }

}
