/*
 * Declares helpers that turn a list selection into row indices, and rows of a VariantsTableModel
 * into their Variant objects.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.Variant;

import java.util.Collection;

import javax.swing.ListSelectionModel;

public interface VariantsTabUtils {
    Collection<Integer> getSelected(final ListSelectionModel model);
    Collection<Variant> getSelectedVariants(
        final ListSelectionModel selectionModel, final VariantsTableModel tableModel);
    Variant getVariant(final VariantsTableModel model, final int nLine);
}
