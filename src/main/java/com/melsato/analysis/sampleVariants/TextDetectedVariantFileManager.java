package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds data about detected variants, basically the content of the 'variant detection' file.
 * may be used as input to 'DSVDataFile' manager :
 * for filtering variants according to detected levels by sample.
 * for displaying detected data by sample.
 * for extracting data by sample.
 *
 *
 */
public abstract class TextDetectedVariantFileManager implements DSVDataFileManagerInterface {

    private static final org.apache.commons.logging.Log LOG = org.apache.commons.logging.LogFactory.getLog(TextDetectedVariantFileManager.class);
    
    /**
     * Stays -1 until set; every per-read-type getter returns empty or null for any value other
     * than 0 or 1.
     */
    private int _readType = -1;
    private File variantDetectionFile;

    /**
     * Tables are indexed [cv position][sample position], positions taken from the matching sorted
     * lists below; they stay null until putValuesInTable runs.
     */
    private DSVData[][] _dsvDataC;
    private DSVData[][] _dsvDataI;
    /**
     * Each list is filled from a set, so ids are unique, and sorted so indexOf gives a stable row
     * or column.
     */
    private List<String> sortedCvListI = new ArrayList<String>();
    private List<String> sortedSampleListI = new ArrayList<String>();
    private  List<String> sortedCvListC = new ArrayList<String>(); // maybe different for consensus data
    private List<String> sortedSampleListC = new ArrayList<String>(); //this  a constuction list
    private AmpliconProject project;

    
    @Override
    public void startBatching() {
        // not implemented at this time for this type of manager.
    }
    @Override
    public void endBatching() {
        // not implemented at this time for this type of manager.
    }
    @Override
    public final boolean isBatching() {
        return false;
    }
    @Override
    public final boolean holdsBothReadTypes() {
        return true;
    }
    
     @Override
    public final void close() {
        if (variantDetectionFile != null){
            variantDetectionFile=null;
        }    
    }
     @Override
     public final void finalize() throws Throwable {
         close();
         super.finalize();
     }
    
    /**
     * convert to an dsvd, dependent on the data type and file formate
     * @param lineTokens
     * @return
     */
    protected abstract DSVData convertLineToDsvd(String[] lineTokens);
     /**
      * extract sample, cVarId, and readType.
      * @param lineTokens
      * @param result
      */
    protected abstract void extractSampleCVarReadType( String[] lineTokens, String[] result);
    
    /**
     * sets the read type used by the subsequent reads
     *
     * @param rt
     */
    @Override
    public final void setReadType(int rt) {
        LOG.debug("--- setReadType :" + rt);
        _readType = rt;
    }
    @Override
    public final int getReadType() {
        return _readType;
    }
    
    /**
     * get a list of all the sample ids in this file
     * 
     * @return list of sampleIds
     *
     */
    @Override
    public final List<String> getSampleIdsWithData() {

        final int readType = getReadType();
        if (readType == 0) {
            return Collections.unmodifiableList(this.sortedSampleListC);
        } else if (readType == 1) {
            return Collections.unmodifiableList(this.sortedSampleListI);
        } else {
            LOG.error("getSampleIdsWithData not valid for readType " + readType);
            return Collections.emptyList();
        }

    }

    /**
     * get a list of all the canonicalVariant ids in this file
     * @return
     */
    @Override
    public final List<String> getCvIdsWithData() {

        int readType = getReadType();
        if (readType == 0) {
            return Collections.unmodifiableList(this.sortedCvListC);
        } else if (readType == 1) {
            return Collections.unmodifiableList(this.sortedCvListI);
        } else {
            LOG.error("getCvIdsWithData not valid for readType " + readType);
            return Collections.emptyList();
        }
    }

    
    
    /**
     * Returns one sample's column across all variants; cells with no valid line for that pair stay
     * null.
     */
    private DSVData[] readDSVDataForSampleId(final String sId, List<String> sortedSampleIds, DSVData[][] readTypeDSVData) {

        int si = sortedSampleIds.indexOf(sId);
        if (si < 0) {
            LOG.error("readDSVDataForSample unable to find " + sId);
            return null;
        }
        // Row count comes from the table, which was sized from the cv list, so it equals the
        // number of variants with data.
        int numCanonicalVariantsWithData = readTypeDSVData.length;
        DSVData[] col = new DSVData[numCanonicalVariantsWithData];
        for (int i = 0; i < numCanonicalVariantsWithData; i++) {
            col[i] = readTypeDSVData[i][si];
        }
        return col;

    }
    /**
     * returns a column of data for a sample id.
     * @param sId
     * @return 
     */
    @Override
    public final DSVData[] readDSVDataForSampleId(String sId) {

        int readType = getReadType();
        if (readType == 0) {
            return readDSVDataForSampleId(sId, sortedSampleListC, _dsvDataC);
        } else if (readType == 1) {
            return readDSVDataForSampleId(sId, sortedSampleListI, _dsvDataI);
        } else {
            LOG.error("Can't do readDSVDataForSample for readType "+readType);
            return null;
        }

    }

    /**
     * returns the row of data for a canonical variant id, or null if the id is not found.
     *
     */
    private DSVData[] readDSVDataForCvId(final String cvId, List<String> sortedCVIds, DSVData[][] readTypeDSVData) {

        int cvi = sortedCVIds.indexOf(cvId);
        if (cvi < 0) {
            LOG.debug("readDSVData read could not find cvId:" + cvId);
            return null;
        }

        // Returns the table's own row, not a copy, so writes to it change the stored data.
        return readTypeDSVData[cvi];

    }

    /**
     * The sample list is ignored; the whole row for the variant is returned.
     */
    @Override
    public final DSVData[] readDSVDataForCvId(String cvId, List<String> sIds) {
        return readDSVDataForCvId(cvId);
    }

    @Override
    public final DSVData[] readDSVDataForCvId(String cvId) {

        int readType = getReadType();
        if (readType == 0) {
            return readDSVDataForCvId(cvId, sortedCvListC, _dsvDataC);
        } else if (readType == 1) {
            return readDSVDataForCvId(cvId, sortedCvListI, _dsvDataI);
        } else {
            LOG.error("Can't do readDSVDataForCvId for readType " + readType);
            return null;
        }
    }

    /**
     * reads the whole file twice: once to build the id lists, once to fill the tables.
     *
     */
    private void readAllData() throws IOException {
        // The order matters: the table dimensions and the indexOf lookups in putValuesInTable
        // depend on the lists built first.
        LOG.debug(" --- readAllData ---");
        processFileForVarAndSampleLists();
        putValuesInTable();

    }
    /*
     * read the data put in lists for display and convenient retrievel
     */

    private void putValuesInTable() throws IOException {

        LOG.debug(" VarTxt - put values in table");
        int lines = 0;

        int cCount = 0;
        int iCount = 0; // counts

        // Tables are sized from the lists, so a line can only be placed if its ids were collected
        // in the first pass.
        _dsvDataC = new DSVData[this.sortedCvListC.size()][this.sortedSampleListC.size()];
        _dsvDataI = new DSVData[this.sortedCvListI.size()][this.sortedSampleListI.size()];

        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(variantDetectionFile));
            String hline = in.readLine();
            if (hline == null) {
                LOG.error("no header line:" + variantDetectionFile);
                return;
            }
            // The result is discarded.
            project.getVariantContentManager();
            String line = in.readLine();
            String [] sampleCVarReadType= new String [3];

            while (line != null) {
                String[] lineTokens = TSVFile.getLineTokens(line);

                // The result array is reused for every line and overwritten each time.
                this.extractSampleCVarReadType(lineTokens, sampleCVarReadType);
                String sId=sampleCVarReadType[0];
                String cVarId=sampleCVarReadType[1];
                String sRt=sampleCVarReadType[2];
                // Lines whose variant has no canonical variant are skipped and not counted.
                if (cVarId == null) {
                    LOG.debug("Encountered undefined ConsensusVariant Id");
                } else {
                    DSVData dsvd = convertLineToDsvd(lineTokens);

                    // Invalid data leaves the cell null but the line still counts toward lines.
                    if (dsvd.isValid()) {
                        // Any read type other than 0 goes to the individual table, matching how
                        // the first pass sorted ids.
                        int rt = Integer.parseInt(sRt);
                        if (rt == 0) {
                            // If the file changed since the first pass, indexOf returns -1 here
                            // and the assignment throws.
                            int ci = this.sortedCvListC.indexOf(cVarId);
                            int si = this.sortedSampleListC.indexOf(sId);
                            // A repeated sample and cv pair overwrites the earlier value, and
                            // cCount still counts both.
                            _dsvDataC[ci][si] = dsvd;
                            cCount++;
                        } else {
                            int ci = this.sortedCvListI.indexOf(cVarId);
                            int si = this.sortedSampleListI.indexOf(sId);
                            _dsvDataI[ci][si] = dsvd;
                            iCount++;
                        }
                    }
                    lines++;
                }
                line = in.readLine();
            }
        } catch (IOException ex) {
            LOG.error(ex, ex);
            throw ex;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.error("Error closing " + variantDetectionFile + ": " + e);
                    throw e;
                }
            }
        }
        LOG.debug(" lines read:" + lines);
        LOG.debug(" consensus count:" + cCount);
        LOG.info(" individual count:" + iCount);

    }

    /**
     * to create the List of sampleIds that is used to determine the column
     * sorted or not. on the other hand we want to keep the variant id display
     * as is
     *
     */

    private void processFileForVarAndSampleLists()
    {
        // The first pass collects only ids; each read type keeps its own sample and cv lists, so a
        // table's column count can differ between types.
        LOG.info("-- VarTxtFM processFileForVASL ---");
        // Clearing first keeps ids from an earlier file out of the new lists.
        this.sortedSampleListI.clear();
        this.sortedSampleListC.clear();
        this.sortedCvListC.clear(); // maybe different for consensus data
        this.sortedCvListI.clear();

        int lines = 0;

        Set<String> cvSetI = new HashSet<String>(1000); // keep it cleaner
        Set<String> sSetI=new HashSet<String>(1000); // keep it cleaner
        Set<String> cvSetC=new HashSet<String>(1000); // keep it cleaner
        Set<String> sSetC=new HashSet<String>(1000); // keep it cleaner

        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(variantDetectionFile));
            final String hline = in.readLine();
            if (hline == null) {
                LOG.error("no header line:" + variantDetectionFile);
                in.close();
                return;
            }

            String line = in.readLine();
            final String [] sampleCVarReadType= new String [3];

            while (line != null) {
                String[] lineTokens = TSVFile.getLineTokens(line);

                extractSampleCVarReadType(lineTokens, sampleCVarReadType);

                String sId=sampleCVarReadType[0];
                String cVarId=sampleCVarReadType[1];
                String sRt=sampleCVarReadType[2];

                if (cVarId == null) {
                    LOG.debug("Encountered undefined ConsensusVariant Id");
                } else {

                    // A non-numeric read type throws here; the catch below logs it and returns
                    // before the lists are filled, leaving them empty.
                    int rt = Integer.parseInt(sRt);
                    if (rt == 0) {
                        cvSetC.add(cVarId);
                        sSetC.add(sId);
                    }else
                    {
                        cvSetI.add(cVarId);
                        sSetI.add(sId);

                    }

                    lines++;
                }

                line = in.readLine();
            }
        } catch (Exception ex) {
            LOG.error("Exception reading "+variantDetectionFile+" :" + ex);
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

            } catch (IOException e) {
                LOG.error("Exception closing "+variantDetectionFile+" :" + e);
                return;
            }
        }

        LOG.debug(" lines read:" + lines);
        LOG.debug(" cvar I list size:" + cvSetI.size());
        LOG.debug(" sample I list size:" + sSetI.size());
        LOG.debug(" cvar C list size:" + cvSetC.size());
        LOG.debug(" sample C list size:" + sSetC.size());

        // Lists are only filled after a complete read; any failure above returns first and leaves
        // them empty.
        this.sortedSampleListI.addAll(sSetI);
        Collections.sort(this.sortedSampleListI);

        this.sortedCvListI.addAll(cvSetI);
        Collections.sort(this.sortedCvListI);

        this.sortedSampleListC.addAll(sSetC);
        Collections.sort(this.sortedSampleListC);

        this.sortedCvListC.addAll(cvSetC);
        Collections.sort(this.sortedCvListC);



    }


    @Override
    public final void setProject(AmpliconProject ap)
            throws IOException{
        project = ap;
        // A read type of -1 is passed, but openFile does not use it; the stored read type stays
        // unchanged.
        openFile(ap.getLegacyGlobalVariantDetectionFile(), -1);
    }
    @Override
    public final void openFile(File file, int readType) throws IOException {
        // Reading starts right away, so for the var text subclass, which resolves variants through
        // getProject, the project must already be set.
        this.variantDetectionFile = file; // gvfile
        
        LOG.debug("TxtFileManger setAmpProject variant detection file:" + this.variantDetectionFile);
        this.readAllData();
    }
    @Override
    public final AmpliconProject getProject() {
        return project;
    }

    /**
     * Returns null if the file has no header, has too few columns, or cannot be read.
     */
    private static String getHeaderColumnLabel(final String cvFilePath, final int column) {
        BufferedReader in = null;
        final String str;

        try {
            in = new BufferedReader(new FileReader(cvFilePath));
            String hline = in.readLine();
            if (hline == null) {
                LOG.error("no header line:" + cvFilePath);
                return null;
            } else {
                final String[] htokens = TSVFile.getLineTokens(hline);
                if (column >= htokens.length) {
                    LOG.debug("header of " + cvFilePath + " has only " + htokens.length + " columns, but column " + column + " was requested");
                    return null;
                }

                str = htokens[column];
            }
        } catch (Exception ex) {
            LOG.error("Error Reading "+cvFilePath+" :" + ex);

            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.error("Error Closing "+cvFilePath+" :" + e);
                }
            }
        }

        return str;
    }

    /**
     * Zero based, so this is the third header column.
     */
    private static final int CV_TXT_FILE_TEST_COL = 2;
    private static final String CV_TXT_FILE_CV_COL_HEADER="canonicalVariant";

    /**
     * determine if this file is a canonicalVariant text file by looking in the third column the first line.
     * @param cvFilePath path to the detected variant text file
     * @return
     */
    public static boolean isCvTxt(final String cvFilePath) {
        final String testCol = TextDetectedVariantFileManager.getHeaderColumnLabel(cvFilePath, TextDetectedVariantFileManager.CV_TXT_FILE_TEST_COL);

        return CV_TXT_FILE_CV_COL_HEADER.equalsIgnoreCase(testCol);
    }

    /**
     * determine if this file is a Variant text file by looking in the third column the first line.
     * @param cvFilePath path to the detected variant text file
     * @return
     */
    public static boolean isVarTxt(final String cvFilePath) {
        final String testCol = TextDetectedVariantFileManager.getHeaderColumnLabel(cvFilePath, TextDetectedVariantFileManager.CV_TXT_FILE_TEST_COL);

        // Unlike isCvTxt, an unreadable or too short header gives false here, so both checks can
        // be false for the same file.
        return testCol != null && !CV_TXT_FILE_CV_COL_HEADER.equalsIgnoreCase(testCol);
    }
}
