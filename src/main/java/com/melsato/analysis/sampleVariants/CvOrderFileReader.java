/*
 * Reads detected-variant data from a binary file laid out with cv ids as rows and sample ids as
 * columns. Each method fetches the file manager for a read type and delegates to it, using
 * getReadType() when no read type is passed; cv lookups read a row and sample lookups read a
 * column.
 */
package com.melsato.analysis.sampleVariants;

import java.util.List;

public class CvOrderFileReader extends SampleCvBinFileReader {
    @Override
    public final List<String> getCvIdsWithData() {
        // assumes the file for the read type has data
        return getCvIds(getReadType());
    }

    @Override
    public final List<String> getSampleIdsWithData() {
        // assumes the file for the read type has data
        return getSampleIds(getReadType());
    }

    @Override
    public final List<String> getCvIds(int readType) {
        return getFileManager(readType).getSortedRowIds();
    }

    @Override
    public final List<String> getSampleIds(int readType) {
        return getFileManager(readType).getSortedColumnIds();
    }

    @Override
    public final DSVData[] readDSVDataForCvId(String cvId) {
        int readType = getReadType();
        return getFileManager(readType).readRowData(cvId, readType);
    }

    @Override
    public final DSVData[] readDSVDataForCvId(String cvId, List<String> sIds) {
        int readType = getReadType();
        return getFileManager(readType).readRowData(cvId, sIds, readType);
    }

    /**
     * Reads one column, so the result holds one sample's data across the cv rows.
     */
    @Override
    public final DSVData[] readDSVDataForSampleId(String sId) {
        int readType = getReadType();
        return getFileManager(readType).readColumnData(sId, readType);
    }
}
