package com.melsato.analysis.sampleVariants;

import java.util.List;

/**
 * Class for reading ids and data from either the individual
 * <tt>OR</tt> consensus sample-ordered binary file.
 *
 */
public class SampleOrderFileReader extends SampleCvBinFileReader {

    /**
     * Return a list of <em>all</em> Canonical Variant ids with data
     * for the current read type.
     *
     * @return a sorted list of cvIds which matches the column ids
     * @see SampleCvBinFile#getCvIds(int)
     */
    @Override
    public final List<String> getCvIdsWithData() {
        // Returns every column id of the file for the current read type, since a sample-ordered
        // file has a column for every cv with data.
        return getCvIds(getReadType());
    }

    /** Returns a list of <em>all</em> sample ids with data.
     * @see #getCvIdsWithData()
     */
    @Override
    public final List<String> getSampleIdsWithData() {
        return getSampleIds(getReadType());
    }

    /**
     * Return a list of canonical variant ids with data, as stored in the
     * column ids of the binary file.
     *
     * @param readType 1 for individual reads or 0 for consensus reads
     *
     * @see #getSampleIds(int)
     */
    @Override
    public final List<String> getCvIds(int readType) {
        // Ids come from the binary file's columns, not from anything set in memory, so the file
        // must be open for that read type.
        return getFileManager(readType).getSortedColumnIds();
    }

    /** Return a list of sample ids from the binary file.
     * @see #getCvIds(int)
     */
    @Override
    public final List<String> getSampleIds(int readType) {
        return getFileManager(readType).getSortedRowIds();
    }

    /**
     * Reads the data from a sample row file for given cvId.
     *
     * @see #readDSVDataForCvId(String, List)
     * @see #readDSVDataForSampleId(String)
     */
    @Override
    public final DSVData[] readDSVDataForCvId(String cvId) {
        final int readType = getReadType();
        // Reads one column across all rows, which means a seek per row in a row-ordered file.
        return getFileManager(readType).readColumnData(cvId, readType);
    }

    /**
     * (Useless in this context); just delegates back to {@link #readDSVDataForCvId(String)}.
     */
    @Override
    public final DSVData[] readDSVDataForCvId(String cvId, List<String> ids) {
        // The id filter is ignored, so the full column is always returned.
        return readDSVDataForCvId(cvId);
    }

    /**
     * Reads the row for a given sample id from the binary DSV file.
     * Given the file (row) matching sampleID, return that Sample's data points for all canonical variants id.
     *
     * @return a sorted array of DSVData (read counts and read depths) where the index
     * corresponds to the column ids from {@link #getCvIds(int)}
     *
     * @see #readDSVDataForCvId(String)
     */
    @Override
    public final DSVData[] readDSVDataForSampleId(String sId) {
        final int readType = getReadType();
        // One stored row; index i matches getCvIds(readType).get(i).
        return getFileManager(readType).readRowData(sId, readType);
    }
}
