/*
 * Contract for a deletable binary store with a batching mode and two ordering identifiers.
 */
package com.melsato.analysis.sampleVariants;

public interface RowColumnBinFile {
    long SAMPLE_CV_ORDER_ID = 1234L;
    long CV_SAMPLE_ORDER_ID = 2345L;

    void delete();

    void startBatching();

    void endBatching();

    boolean isBatching();
}
