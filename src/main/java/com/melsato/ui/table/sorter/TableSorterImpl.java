/*
 * Keeps a permutation viewToModel of the wrapped model's rows, together with its inverse
 * modelToView. Every cell access goes through toModel, so rows are remapped while column indices
 * pass through unchanged. sortByColumn and modelChanged rebuild the permutation with
 * computeMapping, fire a data change, and then reselect the same model rows in the shared
 * selection model. Changes that cannot move any row are forwarded as single-row updates at their
 * view positions instead of causing a full re-sort.
 */
package com.melsato.ui.table.sorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sorting view of a table model. Columns are compared with the comparator given for that model
 * column, or else naturally (Comparable values of one class) or by their text; null values come
 * first and equal values keep the model order. The selection model shared with the table is kept
 * on the same model rows whenever the rows are re-sorted.
 */
public class TableSorterImpl extends AbstractTableModel implements TableSorter {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(TableSorterImpl.class);

    /**
     * Values are compared naturally only when both are Comparable and of exactly the same class,
     * so an Integer and a Long fall back to text. Text is compared case-insensitively first, with
     * case-sensitive order breaking ties: "abc" sorts before "B", and "ABC" before "abc". Nulls
     * never reach this comparator because computeMapping handles them first.
     */
    private static final Comparator<Object> DEFAULT_COMPARATOR = new Comparator<Object>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public int compare(Object a, Object b) {
            if (a instanceof Comparable && a.getClass() == b.getClass()) {
                return ((Comparable) a).compareTo(b);
            }
            String sa = a.toString();
            String sb = b.toString();
            int result = String.CASE_INSENSITIVE_ORDER.compare(sa, sb);
            return result != 0 ? result : sa.compareTo(sb);
        }
    };

    private final ListSelectionModel selectionModel;
    private final TableModel model;
    /**
     * Indexed by model column; the array is a copy, so later changes to the caller's array have no
     * effect.
     */
    private final Comparator<?>[] comparators;

    /**
     * viewToModel[v] is the model row shown at view row v, and modelToView is its inverse; both
     * are replaced together in setMapping.
     */
    private int[] viewToModel = new int[0];
    private int[] modelToView = new int[0];
    /**
     * -1 means unsorted, in which case computeMapping keeps the model order.
     */
    private int sortColumn = -1;
    private boolean ascending = true;

    /**
     * @param selectionModel the table's row selection, kept on the same model rows across sorts
     * @param model the model to sort
     * @param perColumnComparators comparator per model column; null (or null entries) for the
     *            default order
     */
    public TableSorterImpl(ListSelectionModel selectionModel, TableModel model, Comparator<?>[] perColumnComparators) {
        this.selectionModel = selectionModel;
        this.model = model;
        this.comparators = perColumnComparators == null ? new Comparator<?>[0] : perColumnComparators.clone();
        // sortColumn is still -1 here, so the first mapping is the identity.
        setMapping(computeMapping());
        model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                modelChanged(e);
            }
        });
    }

    @Override
    public void sortByColumn(int column) {
        sortByColumn(column, true);
    }

    @Override
    public void sortByColumn(int column, boolean ascendingOrder) {
        // The selection and lead are captured as model rows before the mapping changes, because
        // their view indices only hold for the old order; toModel(-1) stays -1 when there is no
        // lead.
        int[] selected = selectedModelRows();
        int lead = toModel(selectionModel == null ? -1 : selectionModel.getLeadSelectionIndex());
        this.sortColumn = column;
        this.ascending = ascendingOrder;
        setMapping(computeMapping());
        // The selection is restored only after this event, because a JTable resets its selection
        // when told that all rows changed.
        fireTableDataChanged();
        restoreSelection(selected, lead);
    }

    @Override
    public int getSortColumn() {
        return sortColumn;
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public int getRowCount() {
        return viewToModel.length;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(toModel(row), column);
    }

    /** Negative columns are the wrapped model's special columns and are passed through too. */
    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(toModel(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, toModel(row), column);
    }

    /** A view row outside the rows (e.g. for a special column) is passed on unchanged. */
    private int toModel(int viewRow) {
        return viewRow >= 0 && viewRow < viewToModel.length ? viewToModel[viewRow] : viewRow;
    }

    private void setMapping(int[] mapping) {
        viewToModel = mapping;
        modelToView = new int[mapping.length];
        for (int view = 0; view < mapping.length; view++) {
            // Requires the mapping to be a permutation of 0..n-1; for example, viewToModel {2,0,1}
            // gives modelToView {1,2,0}.
            modelToView[mapping[view]] = view;
        }
    }

    @SuppressWarnings("unchecked")
    private Comparator<Object> comparatorFor(int column) {
        // Columns beyond the array, and columns whose entry is null, use DEFAULT_COMPARATOR.
        if (column >= 0 && column < comparators.length && comparators[column] != null) {
            return (Comparator<Object>) comparators[column];
        }
        return DEFAULT_COMPARATOR;
    }

    private int[] computeMapping() {
        int rows = model.getRowCount();
        Integer[] order = new Integer[rows];
        for (int i = 0; i < rows; i++) {
            order[i] = i;
        }
        // A sort column that is not in the model leaves the rows in model order.
        if (sortColumn >= 0 && sortColumn < model.getColumnCount()) {
            // Each sort key is read once, so the comparator does not call getValueAt again on
            // every comparison.
            final Object[] values = new Object[rows];
            for (int i = 0; i < rows; i++) {
                values[i] = model.getValueAt(i, sortColumn);
            }
            final Comparator<Object> comparator = comparatorFor(sortColumn);
            final int sign = ascending ? 1 : -1;
            Arrays.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    Object va = values[a];
                    Object vb = values[b];
                    int result;
                    if (va == null || vb == null) {
                        // Nulls rank below every value before the direction is applied, so they
                        // come first when ascending and last when descending.
                        result = va == vb ? 0 : (va == null ? -1 : 1);
                    } else {
                        result = comparator.compare(va, vb);
                    }
                    result *= sign;
                    // Ties are broken by model index after the sign is applied, so rows with equal
                    // keys keep model order in both directions; rows 3 and 5 with equal keys
                    // always show 3 above 5.
                    return result != 0 ? result : Integer.compare(a, b);
                }
            });
        }
        return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
    }

    private void modelChanged(TableModelEvent e) {
        // A null or header-row event means the columns may have changed, so a sort column past the
        // new column count is dropped and the view is rebuilt as a structure change.
        if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            if (sortColumn >= model.getColumnCount()) {
                sortColumn = -1;
            }
            setMapping(computeMapping());
            fireTableStructureChanged();
            return;
        }
        int first = e.getFirstRow();
        // Clamped because an all-rows event reports Integer.MAX_VALUE as its last row.
        int last = Math.min(e.getLastRow(), model.getRowCount() - 1);
        // True only for an update of specific rows while the current mapping still matches the
        // model's row count.
        boolean rowsUpdated = e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE
                && viewToModel.length == model.getRowCount();
        // When the view is unsorted, or another single column changed, no row can move.
        if (rowsUpdated && (sortColumn < 0 || (e.getColumn() != TableModelEvent.ALL_COLUMNS && e.getColumn() != sortColumn))) {
            // the sort key is untouched, so the order stays
            fireRowsUpdated(first, last, e.getColumn());
            return;
        }
        // The old selection is captured in model numbering and then shifted below, so that it
        // matches the model after the insert or delete.
        int[] selected = selectedModelRows();
        int lead = toModel(selectionModel == null ? -1 : selectionModel.getLeadSelectionIndex());
        if (e.getType() == TableModelEvent.INSERT) {
            // Inserting rows 2..4 (count 3) moves a selected model row 5 to 8 and a lead at 2 to
            // 5, while rows below 2 stay where they are.
            int count = e.getLastRow() - first + 1;
            selected = shift(selected, first, Integer.MAX_VALUE, count);
            lead = lead >= first ? lead + count : lead;
        } else if (e.getType() == TableModelEvent.DELETE) {
            int count = e.getLastRow() - first + 1;
            selected = shift(selected, first, e.getLastRow(), -count);
            // Deleting rows 2..4 moves a lead at 7 to 4; a lead inside the deleted range becomes
            // -1, meaning no lead.
            lead = lead > e.getLastRow() ? lead - count : (lead >= first ? -1 : lead);
        }
        int[] mapping = computeMapping();
        // An update of the sort key that leaves the order as it was is forwarded as row updates,
        // so the selection is not touched.
        if (rowsUpdated && Arrays.equals(mapping, viewToModel)) {
            fireRowsUpdated(first, last, e.getColumn());
            return;
        }
        setMapping(mapping);
        LOG.debug("re-sorted " + mapping.length + " rows after a model change");
        fireTableDataChanged();
        restoreSelection(selected, lead);
    }

    /**
     * Model rows from first on move by delta; with a negative delta the rows first..last are gone.
     */
    private static int[] shift(int[] rows, int first, int last, int delta) {
        // For example, rows {1,3,6} with first 2, last 4 and delta -3 give {1,3}: row 3 lies in
        // the deleted range and is dropped, and row 6 becomes 3.
        List<Integer> shifted = new ArrayList<Integer>();
        for (int row : rows) {
            if (row < first) {
                shifted.add(row);
            } else if (delta > 0) {
                shifted.add(row + delta);
            } else if (row > last) {
                shifted.add(row + delta);
            }
        }
        return shifted.stream().mapToInt(Integer::intValue).toArray();
    }

    private void fireRowsUpdated(int first, int last, int column) {
        for (int row = first; row <= last; row++) {
            // Rows outside the current mapping are skipped.
            if (row >= 0 && row < modelToView.length) {
                int view = modelToView[row];
                // Each row gets its own event, because neighbouring model rows may lie far apart
                // in the view.
                fireTableChanged(new TableModelEvent(this, view, view, column));
            }
        }
    }

    private int[] selectedModelRows() {
        if (selectionModel == null || selectionModel.isSelectionEmpty()) {
            return new int[0];
        }
        List<Integer> rows = new ArrayList<Integer>();
        // Clamped to the current view rows, since the selection can still name rows that are gone.
        int max = Math.min(selectionModel.getMaxSelectionIndex(), viewToModel.length - 1);
        for (int view = Math.max(0, selectionModel.getMinSelectionIndex()); view <= max; view++) {
            if (selectionModel.isSelectedIndex(view)) {
                rows.add(viewToModel[view]);
            }
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    private void restoreSelection(int[] modelRows, int leadModelRow) {
        if (selectionModel == null) {
            return;
        }
        // The adjusting flag stays on while the selection is cleared and re-added, so listeners
        // can treat the steps as one change; the caller's previous flag is put back at the end.
        boolean adjusting = selectionModel.getValueIsAdjusting();
        selectionModel.setValueIsAdjusting(true);
        try {
            selectionModel.clearSelection();
            int leadView = -1;
            for (int row : modelRows) {
                // Model rows that no longer exist, for example after a delete, are skipped.
                if (row < 0 || row >= modelToView.length) {
                    continue;
                }
                int view = modelToView[row];
                if (row == leadModelRow) {
                    leadView = view;
                } else {
                    selectionModel.addSelectionInterval(view, view);
                }
            }
            // the lead row goes last so that it is the lead again
            if (leadView >= 0) {
                selectionModel.addSelectionInterval(leadView, leadView);
            }
        } finally {
            selectionModel.setValueIsAdjusting(adjusting);
        }
    }
}
