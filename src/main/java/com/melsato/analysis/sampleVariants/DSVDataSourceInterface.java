/*
 * Declares how detected sample variant data is read by variant id or sample id, for one read type
 * at a time, with optional batching.
 */
package com.melsato.analysis.sampleVariants;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface DSVDataSourceInterface {

	void close();

	void openFile(File file, int readType) throws IOException;

	List<String> getCvIdsWithData();

	List<String> getSampleIdsWithData();

	void setReadType(int readType);

	int getReadType();

	/**
	 * Tells whether one source holds consensus and individual data together.
	 */
	boolean holdsBothReadTypes();

	DSVData[] readDSVDataForCvId(String cvId);

	DSVData[] readDSVDataForCvId(String cvId, List<String> sIds);

	DSVData[] readDSVDataForSampleId(String sId);

	void startBatching();

	void endBatching();

	boolean isBatching();

}
