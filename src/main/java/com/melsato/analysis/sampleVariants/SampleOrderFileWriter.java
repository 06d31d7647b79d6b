package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.CanonicalVariant;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Class for writing binary (representing ASCII DSV file)
 * header and data.
 *
 */
public class SampleOrderFileWriter extends SampleCvBinFileWriter {

    public final void writeSampleDataCv(Map<CanonicalVariant,DSVData> cvMap, int readType) throws IOException {
        writeRowDataPdr(cvMap, readType);
    }

    // TODO: see if this is a "cvId" or generic sample
    public final void writeSampleData(Map<String,DSVData> cvMap, int readType) throws IOException {
        writeRowData(cvMap, readType);
    }

    /**
     * In a sample-ordered file, columns are cv ids and rows are sample ids.
     */
    @Override
    final List<String> getColIds(int readType) {
        return getCvIds(readType);
    }

    @Override
    final List<String> getRowIds(int readType) {
        return getSampleIds(readType);
    }

    /**
     * TODO: drop this hack into a real header long.
     */
    @Override
    final long getHeaderId() {
        // Written into the file header as the user header long.
        return SAMPLE_CV_ORDER_ID;
    }
}
