package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

import java.io.IOException;
import java.util.List;

/**
 * Gives access to detected sample variant data for one project, filtered by a current read type.
 */
public interface DetectedSampleVariantInterface {
	public void setReadType(int readType);
	public int getReadType();
	public void setProject(AmpliconProject ap) throws IOException;
	public AmpliconProject getProject();
	public String getAmpProjDir();
	public boolean isAllDataInMemory();
	public int getCvCacheSize();
	public DetectedSampleVariantTuple cloneDSVT(DetectedSampleVariantTuple dsvt);
	/**
	 * iterateOverReadTypes asks for data from each read type rather than only the current one.
	 */
	public VariantData getVariantData(VariantSortData variantSortData, boolean iterateOverReadTypes);
	
	public List<VariantData> getVariantData(List<VariantSortData> vsdList);
	
	public SampleData getSampleData(String sampleId);

	/**
	 * Returns rows only for the listed canonical variant ids.
	 */
	public List<VariantData> getPartialRowsFromVariantNames(List<VariantSortData> vsdList, List<String> canonicalVariantIdList);

	/**
	 * Returns a list of canonicalVariantIds that have data.
	 */
	public List<String> getCanonicalVariantIdsThatHaveData();

	/**
	 * Returns a list of sample ids that have data.
	 */
	public List<String> getSampleIdsThatHaveData();

	/**
	 * Batching groups reads and writes so that they are completed
	 * at the end of the batch rather than one tuple at a time.
	 */
	public void startBatching();
	/**
	 * endBatching closes the batch started by startBatching.
	 */
	public void endBatching();
	public boolean isBatching();
}
