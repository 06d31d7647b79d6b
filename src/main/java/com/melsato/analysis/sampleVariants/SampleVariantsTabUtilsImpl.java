/*
 * Implements the selection helpers by scanning the selection range and reading each selected row's
 * Variant from the row-header variant column; getSelectedVariants chains getSelected and
 * getVariant, giving results in ascending row order.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.Variant;

import java.util.Collection;
import java.util.LinkedList;

import javax.swing.ListSelectionModel;

public final class SampleVariantsTabUtilsImpl implements SampleVariantsTabUtils {

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.melsato.analysis.sampleVariants.SampleVariantsTabUtils#getSelected(javax.swing.ListSelectionModel)
	 */
	@Override
	public Collection<Integer> getSelected(ListSelectionModel model) {

		int min = model.getMinSelectionIndex();
		int max = model.getMaxSelectionIndex();

		Collection<Integer> c = new LinkedList<Integer>();

		// Only the indices from min to max are checked; with rows 2, 3 and 7 selected, indices 2
		// to 7 are tested and 2, 3 and 7 are kept.
		for (int i = min; i <= max; i++) {
			if (model.isSelectedIndex(i)) {
				c.add(i);
			}
		}

		return c;

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.melsato.analysis.sampleVariants.SampleVariantsTabUtils#getSelectedVariants
	 */
	@Override
	public Collection<Variant> getSelectedVariants(ListSelectionModel selectionModel, SampleVariantsTableModel tableModel) {
		Collection<Integer> selected = getSelected(selectionModel);

		Collection<Variant> c = new LinkedList<Variant>();

		// Selection indices are used directly as model rows, with no view-to-model conversion, so
		// the selection must be indexed in model rows.
		for (int i : selected) {
			Variant variant = getVariant(tableModel, i);

			c.add(variant);
		}

		return c;

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.melsato.analysis.sampleVariants.SampleVariantsTabUtils#getVariant(com.melsato.analysis.sampleVariants.SampleVariantsTableModel,
	 *      int)
	 */
	@Override
	public Variant getVariant(SampleVariantsTableModel model, int row) {
		// The row-header value in varCol must be a Variant or null, otherwise the cast throws
		// ClassCastException.
		return (Variant) model.getRowHeaderValueAt(row, SampleVariantsLeftTableModel.varCol);
	}

}
