package com.melsato.analysis.sampleVariants;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ColumnSortInfo {
	public enum ColumnSortType {
        RefVarName,
        RowMaxAscending,
        RowMaxDescending,
        SampleAscending,
        SampleDescending
	}
	private final NumericalStringComparator nameComparator = new NumericalStringComparator();

    private ColumnSortType colSortType = ColumnSortType.RefVarName;
	public final ColumnSortType getColSortType() { return colSortType; }
	public final void setColSortType(ColumnSortType colSortType) { this.colSortType = colSortType; }

    private String sampleId = "";
	public final String getSampleId() { return sampleId; }
	public final void setSampleId(String sampleId) { this.sampleId = sampleId; }

    // since comparators don't change themselves, can cache value for each Enum
	private static final Map<ColumnSortType, Comparator<VariantSortData>> compMap =
			new HashMap<ColumnSortType, Comparator<VariantSortData>>();
	/**
	 * The cache is static and shared, so the comparators stored in it must not depend on this
	 * instance's state.
	 */
	public final Comparator<VariantSortData> getComparator() {
        Comparator<VariantSortData> comp = compMap.get(this.colSortType);
        if (comp == null) {
            if (this.colSortType == ColumnSortType.RefVarName)
                comp = new RefVarNameComparator();
            else if (this.colSortType == ColumnSortType.RowMaxAscending)
                comp = new RowMaxComparator(true);
            else if (this.colSortType == ColumnSortType.RowMaxDescending)
                comp = new RowMaxComparator(false);
            else if (this.colSortType == ColumnSortType.SampleAscending)
                comp = new SampleValueComparator(true);
            else if (this.colSortType == ColumnSortType.SampleDescending)
                comp = new SampleValueComparator(false);

            compMap.put(this.colSortType, comp);
        }
		return comp;
	}

	/**
	 * Because it is an inner class, the cached instance keeps using the nameComparator of the
	 * first ColumnSortInfo that built it.
	 */
	public class RefVarNameComparator implements Comparator<VariantSortData> {
		// first sort by reference sequence name, then sort within each reference sequence
		// place any variants without a reference sequence before those with sequences

		@Override
		public final int compare(VariantSortData vsd1, VariantSortData vsd2) {
			int compare = 0;
			ReferenceSequence v1Ref = vsd1.getRefSeq(); // handle cv def nulls
			ReferenceSequence v2Ref = vsd2.getRefSeq();

			if (v1Ref == null)
				if (v2Ref == null)
					compare = 0;
				else
					compare = -1; // put v1Ref first
			else if (v2Ref == null)
				compare = 1; // put v2Ref first
			else // two variants - both have sequences
                compare = nameComparator.compare(v1Ref.getName(), v2Ref.getName());

            // Also breaks ties between refs whose names compare equal, so variants with the same
            // reference sort by name.
            if (compare == 0) // sequences are same (or both null), var name within sequence
                compare = nameComparator.compare(vsd1.getName(), vsd2.getName());

			return compare;
		}
	}

	// Compare by row max combined fraction; ascending flag selects the sort direction
    static class RowMaxComparator implements Comparator<VariantSortData> {
        private boolean ascending = true;
        public RowMaxComparator(boolean ascending) { this.ascending = ascending; }

        @Override
        public int compare(VariantSortData vsd1, VariantSortData vsd2) {
            VariantMetaData vmd1 = vsd1.getVariantMetaData();
            VariantMetaData vmd2 = vsd2.getVariantMetaData();
            DetectedSampleVariantTuple dsvt1 = vmd1.getFilterRowMaxDsvt();
            DetectedSampleVariantTuple dsvt2 = vmd2.getFilterRowMaxDsvt();
            // Rows without a max tuple sort last in both directions; only the fraction comparison
            // is reversed.
            if (dsvt1 == null) {
                if (dsvt2 == null)
                    return 0;
                else
                    return 1; // put dsvt1 last
            }
            else if (dsvt2 == null)
                return -1; // put dsvt1 before dsvt2

            double max1 = dsvt1.getCombinedFraction();
            double max2 = dsvt2.getCombinedFraction();

            if (ascending)
                return Double.compare(max1, max2);
            else
                return Double.compare(max2, max1);
        }
    }

    // Compare by combined fraction of determined sampleId
    static class SampleValueComparator implements Comparator<VariantSortData> {
        private boolean ascending = true;
        public SampleValueComparator(boolean ascending) { this.ascending = ascending; }

        @Override
        public int compare(VariantSortData vsd1, VariantSortData vsd2) {
            // Null samples always sort last, whatever the ascending flag.
            if (vsd1.getSampleDsvt() == null) {
                if (vsd2.getSampleDsvt() == null)
                    return 0;
                else
                    return 1; // put null dsvt1 last
            }
            else if (vsd2.getSampleDsvt() == null)
                return -1; // put dsvt1 before null dsvt2

            { // Compare combined fraction values
                double max1 = vsd1.getSampleDsvt().getCombinedFraction();
                double max2 = vsd2.getSampleDsvt().getCombinedFraction();

                if (ascending)
                    return Double.compare(max1, max2);
                else
                    return Double.compare(max2, max1);
            }
        }
    }
}
