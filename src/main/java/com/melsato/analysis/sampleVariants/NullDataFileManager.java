/*
 * A DSVDataFileManagerInterface that holds no data: every read returns an empty list or an empty
 * array, and opening or closing files does nothing. It still stores the project, the last read
 * type set and a batching depth, so callers that check those get consistent values back.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class NullDataFileManager implements DSVDataFileManagerInterface {
    private AmpliconProject project;
    /**
     * Stays -1 until setReadType is called; it has no effect on any read.
     */
    private int readType = -1;
    /**
     * Batching depth. startBatching adds one, and endBatching subtracts one but never goes below
     * zero, so extra end calls do no harm. Example: start, start, end leaves 1, and isBatching is
     * still true.
     */
    private int batchCount = 0;

    @Override
    public final AmpliconProject getProject() {
        return project;
    }

    @Override
    public final void setProject(AmpliconProject project) throws IOException {
        this.project = project;
    }

    @Override
    public void close() {
    }

    @Override
    public final void endBatching() {
        batchCount--;
        if (batchCount < 0) {
            batchCount = 0;
        }
    }

    @Override
    /**
     * @return empty list
     */
    public final List<String> getCvIdsWithData() {
        return Collections.emptyList();
    }

    @Override
    public final int getReadType() {
        return readType;
    }

    @Override
    /**
     * @return empty list
     */
    public final List<String> getSampleIdsWithData() {
        return Collections.emptyList();
    }

    @Override
    public final boolean holdsBothReadTypes() {
        return true;
    }

    @Override
    public final boolean isBatching() {
        return !(batchCount <= 0);
    }

    @Override
    public void openFile(File file, int readType) throws IOException {
        // does nothing
    }

    @Override
    /**
     * @param cvId
     * @return empty array
     */
    public final DSVData[] readDSVDataForCvId(String cvId) {
        return new DSVData[0];
    }

    @Override
    /**
     * @param cvId
     * @param ids (not used)
     * @return empty array
     */
    public final DSVData[] readDSVDataForCvId(String cvId, List<String> ids) {
        return new DSVData[0];
    }

    @Override
    /**
     * @param id
     * @return empty array
     */
    public final DSVData[] readDSVDataForSampleId(String id) {
        return new DSVData[0];
    }

    @Override
    public final void setReadType(int readType) {
        this.readType = readType;
    }

    @Override
    public final void startBatching() {
        batchCount++;
    }
}
