package com.melsato.amplicons.project;

import com.melsato.analysis.project.FileUtils;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A LegacyProject object represents a AmpliconProject stored in a set of files
 */
public class LegacyProject {
    private static final Log log = LogFactory.getLog(LegacyProject.class);
    
    private static final Resources RESOURCES = ResourceFactory.get(LegacyProject.class);
    
    /**
     * Name of the different data lists (used in generating GUI)
     */
    public static final String[] LIST_NAMES = {
        RESOURCES.getString("PROJ_REFERENCES"),
        RESOURCES.getString("PROJ_AMPLICONS"),
        RESOURCES.getString("PROJ_READDATA"),
        RESOURCES.getString("PROJ_SAMPLES"),
        RESOURCES.getString("PROJ_VARIANTS")
    };
    /**
     * Tooltips for the different data lists (used in generating GUI)
     */
    public static final String[] LIST_TOOLTIPS = {
        RESOURCES.getString("PROJ_REFERENCES_TOOLTIP"),
        RESOURCES.getString("PROJ_AMPLICONS_TOOLTIP"),
        RESOURCES.getString("PROJ_READDATA_TOOLTIP"),
        RESOURCES.getString("PROJ_SAMPLES_TOOLTIP"),
        RESOURCES.getString("PROJ_VARIANTS_TOOLTIP")              
    };
    
    /**
     * Name of the file holding the alignments of
     * consensus sequences to the reference
     */
    private String consensusToReferenceAlignmentFile;
    /**
     * Name of the file holding the alignments of
     * reads to consensus sequences
     */
    private String readToConsensusAlignmentFile;
    
    /**
     * Path of the SFF file or of the directory
     * holding the SFF files
     */
    private String sffFile;
  
    
    
    /**
     * @param projFile
     */
    private void parseProjectSpecification(String projFile) throws Exception {
        // The project file holds three lines in fixed order: consensus alignment, read alignment,
        // then the SFF file or directory, each resolved relative to the project file.
        BufferedReader projStream = new BufferedReader(new FileReader(projFile));
        boolean parsingProblem = false;
        try {


            String consensusAlignmentFile = FileUtils.resolvePath(projStream.readLine(), projFile);
            File tester = new File(consensusAlignmentFile);
            // Both alignment paths must be readable before anything is stored; the SFF path is not
            // checked for readability.
            if (!tester.canRead()) {
                throw new Exception("Project file " + projFile + " refers to invalid alignment file " + consensusAlignmentFile);
            }
            String readAlignmentFile = FileUtils.resolvePath(projStream.readLine(), projFile);
            tester = new File(readAlignmentFile);
            if (!tester.canRead()) {
                throw new Exception("Project file " + projFile + " refers to invalid read alignment file " + readAlignmentFile);
            }
            String sffFile = FileUtils.resolvePath(projStream.readLine(), projFile);
            tester = new File(sffFile);
            // Fields are set only after all three lines parse, so a failure leaves them all null.
            this.setConsensusToReferenceAlignmentFile(consensusAlignmentFile);
            this.setReadToConsensusAlignmentFile(readAlignmentFile);
            this.setSffFile(sffFile);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            parsingProblem = true;
        } catch (Exception e) {
            log.info(e.getMessage(), e);
            parsingProblem = true;
        } finally {
            try {
                projStream.close();
            } catch (IOException ioe) {
                log.warn(ioe.getMessage(), ioe);
                parsingProblem = true;
            }
        }
        // Every parse or close failure is logged and then reported as one generic exception naming
        // the file.
        if (parsingProblem) {
            throw new Exception("Problem with parsing/contents of " + projFile + " as a project file");
        }
    }


    /** 
     * How to create a project from a file spec on disc
     * @param filename
     * @throws Exception
     */
    public LegacyProject(String filename) throws Exception  {
        try {
           parseProjectSpecification(filename);

        } catch (FileNotFoundException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * @return the consensusToReferenceAlignmentFile
     */
    final public String getConsensusToReferenceAlignmentFile() {
        return consensusToReferenceAlignmentFile;
    }
    /**
     * @param consensusToReferenceAlignmentFile the consensusToReferenceAlignmentFile to set
     */
    final private void setConsensusToReferenceAlignmentFile(
            String consensusToReferenceAlignmentFile) {
        this.consensusToReferenceAlignmentFile = consensusToReferenceAlignmentFile;
    }

    
    
    /**
     * @return the readToConsensusAlignmentFile
     */
    final public String getReadToConsensusAlignmentFile() {
        return readToConsensusAlignmentFile;
    }
    /**
     * @param readToConsensusAlignmentFile the readToConsensusAlignmentFile to set
     */
    final private void setReadToConsensusAlignmentFile(
            String readToConsensusAlignmentFile) {
        this.readToConsensusAlignmentFile = readToConsensusAlignmentFile;
    }
    /**
     * @return the sffFile
     */
    final  public String getSffFile() {
        return sffFile;
    }
    
    
    /**
     * Get a sff file, if a file named after the read id prefix exists next to or in the
     * underlying file/directory use that, otherwise pass on our default
     * @param readId
     * @return a sff file to be used for this read. Might not be valid
     */
    public final String getSffFile(String readId) {
        // The first 9 characters of the read id name the candidate file, for example read
        // "ABCDEFGHI0123" gives "ABCDEFGHI.sff"; read ids shorter than 9 characters throw.
        String putativeFile = readId.substring(0,9) +".sff";
        File sffDirectory = new File(sffFile);
        // If the configured path is a file, its directory is searched instead.
        if(!sffDirectory.isDirectory()) { // a file, so look in its directory
            sffDirectory = sffDirectory.getParentFile();
        } 
        File putativeFileInDirectory = new File(sffDirectory,putativeFile);
        if(putativeFileInDirectory.exists()) {
            return putativeFileInDirectory.getAbsolutePath();
        } else {
            // Falls back to the configured path, which may be a directory rather than a file.
            return sffFile;
        }
        
    }
    /**
     * @param sffFile the sffFile to set
     */
    final private void setSffFile(String sffFile) {
        this.sffFile = sffFile;
    }
    
   

}
