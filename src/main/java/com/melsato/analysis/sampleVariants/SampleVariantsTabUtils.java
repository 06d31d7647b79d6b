/*
 * Declares helpers that turn a ListSelectionModel's selected indices into row numbers and Variant
 * objects of a SampleVariantsTableModel.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.Variant;

import java.util.Collection;

import javax.swing.ListSelectionModel;

public interface SampleVariantsTabUtils {

	public abstract Collection<Integer> getSelected(ListSelectionModel model);

	Collection<Variant> getSelectedVariants(ListSelectionModel selectionModel, SampleVariantsTableModel tableModel);

	Variant getVariant(SampleVariantsTableModel model, int r);

}
