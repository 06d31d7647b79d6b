/*
 * Implements VariantsTabUtils by scanning the selection model's index range for selected rows,
 * then reading each row's Variant from the row-header column VariantsLeftTableModel.varCol.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.Variant;

import java.util.Collection;
import java.util.LinkedList;

import javax.swing.ListSelectionModel;

public final class VariantsTabUtilsImpl implements VariantsTabUtils {

    @Override
    public Collection<Integer> getSelected(final ListSelectionModel model) {
        final int min = model.getMinSelectionIndex();
        final int max = model.getMaxSelectionIndex();
        Collection<Integer> c = new LinkedList<Integer>();
        // Only indices between the lowest and highest selected are tested, and gaps are skipped;
        // with rows 2 and 5 selected, the loop tests 2 through 5 and returns [2, 5].
        for (int i = min; i <= max; i++) {
            if (model.isSelectedIndex(i)) {
                c.add(i);
            }
        }
        return c;
    }

    @Override
    public Collection<Variant> getSelectedVariants(
        final ListSelectionModel selectionModel, final VariantsTableModel tableModel) {
        final Collection<Integer> selected = getSelected(selectionModel);
        Collection<Variant> c = new LinkedList<Variant>();
        // Variants come back in ascending row order, one per selected row.
        for (int i : selected) {
            final Variant variant = getVariant(tableModel, i);
            c.add(variant);
        }
        return c;
    }

    @Override
    public Variant getVariant(final VariantsTableModel model, final int nLine) {
        // The cast requires the row-header value in that column to be a Variant.
        return (Variant) model.getRowHeaderValueAt(nLine, VariantsLeftTableModel.varCol);
    }
    
}
