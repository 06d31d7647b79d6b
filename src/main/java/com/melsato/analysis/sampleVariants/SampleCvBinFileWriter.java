package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.ProjectDataRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for writing binary (representing ASCII DSV file)
 * header and data.  Useful when the "source" of column and row id data
 * is already there.  (e.g. reading in from DB)
 * <p>
 * Individual and consensus reads are written to separate binary files,
 * each with its own sample and cv id lists.
 * <p>
 * NOTE: the array-based row writer ASSUMES that the provided data is in the
 * same order as the column ids returned by {@link #getColIds(int)}.
 */
public abstract class SampleCvBinFileWriter extends SampleCvBinFile {

    private static final Log log = LogFactory.getLog(SampleCvBinFile.class);

    private List<String> sampleIdsIndividual = new ArrayList<String>();
    private List<String> cvIdsIndividual = new ArrayList<String>();
    private List<String> sampleIdsConsensus = new ArrayList<String>();
    private List<String> cvIdsConsensus = new ArrayList<String>();

    /** Identifying header id for this file (user-defined). */
    abstract long getHeaderId();
    /** Return the "meta data" for the columns. Required by {@link #writeHeader(int)}. */
    abstract List<String> getColIds(int readType);
    /** Return the "meta data" for the rows.  Required by {@link #writeHeader(int)}. */
    abstract List<String> getRowIds(int readType);

    /**
     * Writers do not batch, so this does nothing.
     */
    @Override
    public void startBatching() {
    }
    @Override
    public void endBatching() {
    }
    /**
     * Writers do not batch, so this always returns false.
     */
    @Override
    public final boolean isBatching() {
        return false;
    }

    /** Set the ids for <em>both</em> individual and consensus reads. */
    public final void setCvIds(List<String> cvIds) {
        // Individual and consensus end up sharing the same list instance, so a later change to
        // that list shows up in both read types.
        setCvIds(cvIds, 1);
        setCvIds(cvIds, 0);
    }
    /**
     * Set the ids for individual or consensus reads.
     * @param cvIds
     * @param readType 1 for individual reads or 0 for consensus reads
     *
     * @throws RuntimeException for invalid readType
     * @see #setCvIds(List)
     */
    public final void setCvIds(List<String> cvIds, int readType) {
        // Only 0 (consensus) and 1 (individual) are accepted; any other value throws instead of
        // being ignored.
        switch (readType) {
            case 0:
                cvIdsConsensus = cvIds;
                break;
            case 1:
                cvIdsIndividual = cvIds;
                break;
            default:
                throw new RuntimeException("Invalid readType "+readType);
        }
    }
    /**
     * Return a list of Canonical Variant ids for individual or consensus reads.
     * @see SampleCvBinFile#getCvIds(int)
     */
    @Override
    public final List<String> getCvIds(int readType) {
        // Each read type keeps its own list, and the list is returned as is, not copied, so
        // callers see later changes to it.
        switch (readType) {
            case 0:
                return cvIdsConsensus;
            case 1:
                return cvIdsIndividual;
            default:
                throw new RuntimeException("Invalid readType "+readType);
        }
    }

    /** Set the ids for <em>both</em> individual and consensus reads. */
    public final void setSampleIds(List<String> sIds) {
        // Both read types keep a reference to the same list, so a change made through one shows in
        // the other.
        setSampleIds(sIds, 1);
        setSampleIds(sIds, 0);
    }
    /**
     * Set the ids for individual or consensus reads.
     * @param sIds
     * @param readType 1 for individual reads or 0 for consensus reads
     *
     * @throws RuntimeException for invalid readType
     * @see #setSampleIds(List)
     */
    public final void setSampleIds(List<String> sIds, int readType) {
        switch (readType) {
            case 0:
                sampleIdsConsensus = sIds;
                break;
            case 1:
                sampleIdsIndividual = sIds;
                break;
            default:
                throw new RuntimeException("Invalid readType "+readType);
        }
    }
    /**
     * Return a list of sample ids for individual or consensus reads.
     * @see SampleCvBinFile#getSampleIds(int)
     */
    @Override
    public final List<String> getSampleIds(int readType) {
        switch (readType) {
            case 0:
                return sampleIdsConsensus;
            case 1:
                return sampleIdsIndividual;
            default:
                throw new RuntimeException("Invalid readType "+readType);
        }
    }

    /**
     * Write the "File Header" for either the individual <tt>or</tt> consensus file.
     * <p>
     * Precondition: it is assumed that the setXXXIds have all been called already; if any are empty or
     * not properly ordered, then the header row id and column ids of the binary file will be wrong.
     * <p>
     * Called once at beginning of writing data.
     * <p><p>
     * Note: do not confuse reading/writing<em>file headers</em> with reading/writing <em>row id/column id headers</em>,
     * which may be referred to as "header data".
     *
     * @throws IOException
     */
    public final void writeHeader(int readType) throws IOException {
        // Order matters: the output file and the row and column ids have to be set on the manager
        // before the header is written, since the header records them.
        RowColumnBinFileManager fileManager = getFileManager(readType);
        fileManager.setOutputFile(getDsvBinFile(readType));
        fileManager.setSortedRowIds(getRowIds(readType));
        fileManager.setColIds(getColIds(readType));
        fileManager.setUserHeaderLong(getHeaderId());
        fileManager.writeDSVFileHeader();
    }

    /** Writes a sample / cv / data DSV row for parameter
     * <tt>pdrMap</tt>.  Will use {@link #getColIds(int)}
     * to determine the order of columnar data to be written.
     */
    public final void writeRowDataPdr(Map<? extends ProjectDataRecord,DSVData> pdrMap, int readType) throws IOException {
        // Keys become record ids so that columns can be looked up by cv id; two records with the
        // same record id collapse to one entry, and the last one put wins.
        Map<String,DSVData> strMap = new HashMap<String,DSVData>();
        for (Map.Entry<? extends ProjectDataRecord,DSVData> entry : pdrMap.entrySet()) {
            DSVData data = entry.getValue();
            strMap.put(entry.getKey().getRecordId(),data);
        }
        writeRowData(strMap, readType);
    }

    /**
     * Writes one row of data.  Will use {@link #getColIds(int)}
     * to determine the order of columnar data to be written.
     * <p>
     * Write the data (one row) for parameter <tt>colMap</tt>, specified
     * by readType.
     * @param colMap mapped data (cvId keys to DSVData values) to write
     * @param readType 1 for individual reads or 0 for consensus reads
     * @throws IOException
     * @see #writeHeader(int)
     * @see #writeRowData(DSVData[], int) for an alternative array-based method
     */
    public final void writeRowData(Map<String,DSVData> colMap, int readType) throws IOException {

        // One scratch buffer is reused for every column; writeDSVColumnData is expected to have
        // consumed it before the next column overwrites it.
        int[] iData = new int[RowColumnBinFileManager.getDSV_DATA_NUM()];
        RowColumnBinFileManager fileManager = getFileManager(readType);
        List<String> colIds = getColIds(readType);

        if (log.isDebugEnabled()) {
            log.debug("Num ColIds = "+colIds.size());
        }

        // Columns are written in getColIds order, not map order; map entries whose keys are not
        // column ids are skipped without notice.
        for (String columnId : colIds) {

            DSVData data = colMap.get(columnId);
            int[] reportData;

            // A column missing from the map still takes up its slot, filled with the NO_DATA_DSV
            // marker, so each row keeps the same width.
            if (data == null) {
                reportData = RowColumnBinFileManager.NO_DATA_DSV;
            } else {
                // Slot order is forward count, forward depth, reverse count, reverse depth;
                // readers rely on this layout.
                iData[0] = data.getForwardCount();
                iData[1] = data.getForwardDepth();
                iData[2] = data.getReverseCount();
                iData[3] = data.getReverseDepth();

                reportData = iData;
            }

            fileManager.writeDSVColumnData(reportData);

            if (log.isTraceEnabled()) {
                log.trace(columnId+": "+(data == null ? "-" : data.toString()));
            }
        }
    }

    /**
     * Writes the data (one row) for parameter <tt>dsvd</tt>, specified
     * by readType.
     * @param readType 1 for individual reads or 0 for consensus reads
     * @throws IOException
     * @throws RuntimeException if <tt>dsvd.length</tt> != <tt>getColIds(readType).size()</tt>
     *
     * @see #writeHeader(int)
     * @see #writeRowData(Map, int) for an alternative map-based method
     */
    public final void writeRowData(DSVData[] dsvd, int readType) throws IOException {

        final int colNum = getColIds(readType).size();

        // A wrong length would shift every later row out of line with the column ids, so it fails
        // here before anything is written.
        if (dsvd.length != colNum) {
            String errorMessage = "called writeRowData with "+dsvd.length+" DSVData columns, but # active columns = "+colNum;
            log.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }

        int[] iData = new int[RowColumnBinFileManager.getDSV_DATA_NUM()];
        RowColumnBinFileManager fileManager = getFileManager(readType);

        for (int col = 0; col < colNum; col++) {

            DSVData data = dsvd[col];
            int[] reportData;

            // A null array element takes the same NO_DATA_DSV marker as a missing map key.
            if (data == null) {
                reportData = RowColumnBinFileManager.NO_DATA_DSV;
            } else {
                iData[0] = data.getForwardCount();
                iData[1] = data.getForwardDepth();
                iData[2] = data.getReverseCount();
                iData[3] = data.getReverseDepth();

                reportData = iData;
            }

            fileManager.writeDSVColumnData(reportData);
        }
    }

}
