/*
 * Turns the tokens of one text line into a five-value DSVData and into three identifier strings
 * for the base text file manager.
 */
package com.melsato.analysis.sampleVariants;

public class CvTextDetectedVariantFileManager extends TextDetectedVariantFileManager {

	@Override
	protected final DSVData convertLineToDsvd(String[] lineTokens) {
		// Tokens 3 to 7 fill the five-value DSVData order, so token 5 becomes the read type; a
		// non-numeric token throws NumberFormatException.
		int[] idata = new int[5];
		idata[0] = Integer.parseInt(lineTokens[3].trim());
		idata[1] = Integer.parseInt(lineTokens[4].trim());
		idata[2] = Integer.parseInt(lineTokens[5].trim());
		idata[3] = Integer.parseInt(lineTokens[6].trim());
		idata[4] = Integer.parseInt(lineTokens[7].trim());
		return new DSVData(idata);

	}

	@Override
	protected final void extractSampleCVarReadType(String[] lineTokens, String[] result) {
		// Token 5 is reused as result[2], the same column parsed as the read type above.
		result[0] = lineTokens[8].trim();
		result[1] = lineTokens[2].trim();
		result[2] = lineTokens[5].trim();
	}

}
