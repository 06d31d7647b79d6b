package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.Variant;

/**
 *  reads detected variants from a text file 'variant' detection file.
 *
 */
public class VarTextDetectedVariantFileManager extends TextDetectedVariantFileManager{


    /**
     * convert to an dsvd, dependent on the data type and file formate
     * @param lineTokens
     * @return 
     */
    @Override
    protected final DSVData convertLineToDsvd(final String[] lineTokens) {
        // Slot order is A, C, G, T, indel; it follows the column order 2 to 6.
        int[] idata = new int[5]; // A C G T indel
            final int aIdx = 2;
            final int cIdx = 3;
            final int GIdx = 4;
            final int tIdx = 5;
            final int indelIdx = 6;

        // Non-numeric counts throw NumberFormatException; nothing here catches it.
        idata[0] = Integer.parseInt(lineTokens[aIdx].trim());
        idata[1] = Integer.parseInt(lineTokens[cIdx].trim());
        idata[2] = Integer.parseInt(lineTokens[GIdx].trim());
        idata[3] = Integer.parseInt(lineTokens[tIdx].trim());
        idata[4] = Integer.parseInt(lineTokens[indelIdx].trim());

        return new DSVData(idata);
    }

    /**
     * extract sample, cVarId, and readType, and put them in result array : sample at 0, cVarId ast 1, stringRepresentation of readType at 2
     * @param lineTokens
     * @param result
     */
    @Override
    protected final void extractSampleCVarReadType(final String [] lineTokens, final String [] result ){
        final int sampleIndex = 7;
        // Column 4 is used both as the G count and as the read type.
        final int rtIndex = 4;
        final int varIndex = 8;
        result[0] = lineTokens[sampleIndex].trim();
        result[2] = lineTokens[rtIndex].trim();

        final AmpliconProject ap = this.getProject();
        // Variant id to canonical variant; any missing link yields a null cv id, which the readers
        // skip.
        final Variant var = ap.getVariant(lineTokens[varIndex]);
        final CanonicalVariant cVar = (var != null) ? ap.getVariantContentManager().getCanonicalVariant(var) : null;

        result[1] = (cVar != null) ? cVar.getRecordId() : null;

    }
}
