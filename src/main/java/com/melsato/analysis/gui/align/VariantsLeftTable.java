package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.view.DeclareVariantAction;
import com.melsato.analysis.gui.util.Finalizable;
import com.melsato.analysis.gui.util.MouseTrackable;
import com.melsato.analysis.gui.util.MouseTracker;
import com.melsato.ui.PopupTriggerAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * JTable of the leftmost table displayed in the {@link VariantsTab}.
 * <p>
 * Row header-lists metadata for {@code VARIANT}s, row-by-row; depends heavily
 * on {@link VariantsLeftTableModel} to do this. This table's rendering is
 * co-ordinated with the rendering of its primary counterpart, the
 * {@link VariantsTable}, through the shared underlying
 * {@link VariantsTableModel}.
 */
public class VariantsLeftTable extends JTable implements MouseTrackable, Finalizable {

    /**
     * Resource bundle for this class.
     */
    private static final Resources RESOURCES = ResourceFactory.get(VariantsLeftTable.class);

    /**
     * Access to our variant utility class
     */
    private final VariantsTabUtils tabUtils = new VariantsTabUtilsImpl();

    /**
     * Traceback to the associated view tab
     */
    private VariantsTab variantsTab;

    /**
     * Traceback to the associated data table
     */
    private VariantsTable masterTable;

    /**
     * Traceback to {@link VariantsTableModel} which backs
     * {@link #masterTable}.
     */
    private VariantsTableModel masterModel;

    /**
     * Traceback to our own table
     */
    private VariantsLeftTable meTable;

    /**
     * Our cell renderer
     */
    private VariantsCellRenderer cellRenderer;

    /**
     * Our header label renderer
     */
    private VariantsHeaderRenderer labelRenderer;

    /**
     * The renderer of top-line info in the table.
     */
    private VariantsHeaderRenderer topRenderer;

    /**
     * Tracking widths of columns for data columns, shared by all instances.
     */
    private static int[] colWidths = null;

    @Override
    public final void finalize() {
        // References are dropped so the tab, tables and renderers are not kept reachable through
        // this table; any error from the superclass finalizer is ignored.
        variantsTab = null;
        masterTable = null;
        masterModel = null;
        tracker = null;
        mouseHeader = null;
        meTable = null;
        cellRenderer = null;
        labelRenderer = null;
        topRenderer = null;
        try {
            super.finalize();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * MouseTracker we communicate to
     */
    private MouseTracker tracker;

    /**
     * Header for Mouse tracker
     */
    private VarTrackLeftHeader mouseHeader;

    /**
     * Mouse-over labels, for REFERENCE panel
     */
    private String[] mouseLabelsRef = {UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_VARIANTS")),
                                       UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SAMPLES")),
                                       UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SELECTED"))};

    /**
     * Mouse-over labels, for VARIANT panel
     */
    private String[] mouseLabelsVar = {UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SAMPLES")),
                                       UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SELECTED"))};

    /**
     * When REFERENCE, this is information we store for subsequent lines. It is
     * expected that we get mouseMoves on all 3 lines in sequence.
     */
    private ArrayList<Integer> refrows;

    /**
     * Sample counts stored for subsequent tracker lines; index 0 is shown
     * on the samples line, index 1 on the selected line.
     */
    private int[] refsampcounts;

    /**
     * Constructor; nearly all arguments are traced back for later reference
     *
     * @param tab    the tab on which this table lives
     * @param table  the corresponding data table
     * @param model  the model of the data table
     * @param rsm    the row selection model
     */
    public VariantsLeftTable(final VariantsTab tab, final VariantsTable table,
                             final VariantsTableModel model, final ListSelectionModel rsm) {
        super();
        variantsTab = tab;
        masterTable = table;
        // Kept so the anonymous listeners and the menus can refer to this table directly.
        meTable = this;
        masterModel = model;
        cellRenderer = new VariantsCellRenderer(true, model);
        labelRenderer = new VariantsHeaderRenderer(true, false);
        topRenderer = new VariantsHeaderRenderer(true, true);
        super.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // The selection model is shared with the main table so selecting a row here selects the
        // same row there.
        setSelectionModel(rsm);
        VariantsHeaderRenderer hl;
        hl = new VariantsHeaderRenderer(true, true);
        getTableHeader().setDefaultRenderer(hl);
        getTableHeader().setReorderingAllowed(false);
        // Order matters: widths must exist before setupColumns reads them, and the cell renderer
        // must already be built because initColWidths asks it for a width.
        initColWidths();
        setupHeaders();
        setupColumns();
        addMouseListeners();
        addHeaderListeners();
    }

    // user interaction - variant rows

    /**
     * Suppress-row User Interface Action, choosing all rows
     */
    class SuppressAllRowsAction extends AbstractAction {

        /**
         * Construct the action from given label
         *
         * @param label  label
         */
        public SuppressAllRowsAction(final String label) {
            super(label, VariantsCellRenderer.getSuppressIcon());
        }

        /**
         * action
         * @param e  ignored
         */
        public void actionPerformed(final ActionEvent e) {
            masterModel.setUserSuppressAllRows();
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * UnSuppress-row User Interface Action, choosing all rows
     */
    class UnsuppressAllRowsAction extends AbstractAction {

        /**
         * Construct the action
         *
         * @param label  label
         */
        public UnsuppressAllRowsAction(final String label) {
            super(label, VariantsCellRenderer.getSuppressIcon());
        }

        /**
         * Action
         * @param e  ignored
         */
        public void actionPerformed(final ActionEvent e) {
            masterModel.setUserUnsuppressAllRows();
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Suppress-row User Interface Action.
     */
    class SuppressRowAction extends AbstractAction {
        
        /**
         * selected rows to suppress or unsuppress
         */
        private final Collection<Integer> visRows;

        /**
         * true for suppression; false for unsuppression
         */
        private final boolean suppressFlag;

        /**
         * Construct the action
         *
         * @param label label
         * @param visRows rows to act on
         * @param suppressFlag true for suppression; false for unsuppression
         */
        public SuppressRowAction(final String label, final Collection<Integer> visRows,
                final boolean suppressFlag) {
            super(label, VariantsCellRenderer.getSuppressIcon());
            this.visRows = visRows;
            this.suppressFlag = suppressFlag;
        }

        /**
         * suppress or unsuppress these rows
         *
         * @param e ignored
         */
        public void actionPerformed(final ActionEvent e) {
            for (int visRow : visRows) {
                if (suppressFlag) {
                    masterModel.setUserSuppressRow(visRow);
                } else {
                    masterModel.setUserUnsuppressRow(visRow);
                }
            }
            // Suppression changes the filtered and sorted rows, so the tab must rebuild both
            // tables after the model changes.
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Suppress or unsuppress all rows of the reference of a clicked row
     */
    class SuppressRefRowAction extends AbstractAction {
        
        /**
         * selected row
         */
        private int visRow;

        /**
         * true to suppress; false to unsuppress
         */
        private boolean suppressFlag;

        /**
         * Construct the action from given label
         *
         * @param label label
         * @param visRow row to act on (of visual data rows, not needing rawrows)
         * @param suppressFlag true to suppress; false to unsuppress
         */
        public SuppressRefRowAction(final String label, final int visRow,
                final boolean suppressFlag) {
            super(label, VariantsCellRenderer.getSuppressIcon());
            this.visRow = visRow;
            this.suppressFlag = suppressFlag;
        }

        /**
         * suppress or unsuppress all rows for this reference
         *
         * @param e ignored
         */
        public void actionPerformed(final ActionEvent e) {
            // Expands the clicked row to every row of its reference: visual to raw, then all raw
            // rows of that reference, each mapped back to its visual row, because the model's
            // suppression calls take visual rows.
            List<Integer> refRowsLocal = masterModel.getRowsForReference(masterModel.getRawRow(visRow));
            for (Integer refrow : refRowsLocal) {
                int visRowLocal = masterModel.getVisRow(refrow);
                if (suppressFlag) {
                    masterModel.setUserSuppressRow(visRowLocal);
                } else {
                    masterModel.setUserUnsuppressRow(visRowLocal);
                }
            }
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Remove-suppression User Interface Action.
     */
    class RemoveSuppressRowAction extends AbstractAction {
        
        /**
         * selected rows to remove suppression from
         */
        private final Collection<Integer> visRows;

        /**
         * Construct the action
         *
         * @param label label
         * @param visRows rows to act on
         */
        public RemoveSuppressRowAction(final String label, final Collection<Integer> visRows) {
            super(label, VariantsCellRenderer.getBlankIcon());
            this.visRows = visRows;
        }

        /**
         * Remove suppressions on rows in collection
         *
         * @param e ignored
         */
        public void actionPerformed(final ActionEvent e) {
            for (int visRow : visRows) {
                masterModel.removeUserSuppressRow(visRow);
            }
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Removes all user suppressions of rows
     */
    class RemoveAllSuppressRowAction extends AbstractAction {

        /**
         * Construct the action
         *
         * @param label  label
         */
        public RemoveAllSuppressRowAction(final String label) {
            super(label, VariantsCellRenderer.getBlankIcon());
        }

        /**
         * action
         *
         * @param e  ignored
         */
        public void actionPerformed(final ActionEvent e) {
            masterModel.clearUserSuppressRows();
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Remove suppression from all rows of the reference of a clicked row
     */
    class RemoveSuppressRefRowAction extends AbstractAction {
        
        /**
         * selected row, or -1 for all rows
         */
        private int visRow;

        /**
         * Construct the action from given label
         *
         * @param label label
         * @param visRow row to act on (of visual data rows, not needing rawrows), or -1 for all rows
         */
        public RemoveSuppressRefRowAction(final String label, final int visRow) {
            super(label, VariantsCellRenderer.getBlankIcon());
            this.visRow = visRow;
        }

        /**
         * remove suppression for all rows from this reference, or from all rows
         *
         * @param e ignored
         */
        public void actionPerformed(final ActionEvent e) {
            // -1 means clear every user suppression rather than just those of one reference.
            if (visRow == -1) {
                masterModel.clearUserSuppressRows();
            } else {
                List<Integer> refRowsLocal = masterModel.getRowsForReference(masterModel.getRawRow(visRow));
                for (Integer refrow : refRowsLocal) {
                    int visRowLocal = masterModel.getVisRow(refrow);
                    masterModel.removeUserSuppressRow(visRowLocal);
                }
            }
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Max column sort action
     */
    class SortMaxAction extends AbstractAction {
        
        /**
         * true for sorting in ascending order; false for descending
         */
        private boolean ascFlag;

        /**
         * Construct the action
         *
         * @param label label
         * @param ascFlag true iff sorting is to be in ascending order
         */
        public SortMaxAction(final String label, final boolean ascFlag) {
            super(label, VariantsCellRenderer.getSortIcon());
            this.ascFlag = ascFlag;
        }

        /**
         * Replace column sorts by sorting on the max column
         *
         * @param e ignored
         */
        public void actionPerformed(final ActionEvent e) {
            // Sorting by the max column replaces any existing column sorts rather than adding to
            // them.
            masterModel.clearColSorts();
            masterModel.addSortMaxCol(ascFlag);
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Sort-row User Interface Action.
     */
    class SortRowAction extends AbstractAction {
        
        /**
         * selected row to sort (or unsort)
         */
        private int visRow;

        /**
         * whether to add or remove sorting
         */
        private boolean addFlag;

        /**
         * true iff this should be the only sort action
         */
        private boolean onlyFlag;

        /**
         * true for sorting in ascending order; false for descending
         */
        private boolean ascFlag;

        /**
         * Construct the action
         *
         * @param label label
         * @param visRow row to sort on
         * @param addFlag true iff sorting is to be added; false for reverting
         *                sort on this row
         * @param onlyFlag true iff sorting is to be the only sorting;
         *                 false iff sorting is to be added to existing sorts
         * @param ascFlag true iff sorting is to be in ascending order
         */
        public SortRowAction(final String label, final int visRow,
                final boolean addFlag, final boolean onlyFlag, final boolean ascFlag) {
            super(label, VariantsCellRenderer.getSortIcon());
            this.visRow = visRow;
            this.addFlag = addFlag;
            this.onlyFlag = onlyFlag;
            this.ascFlag = ascFlag;
        }

        /**
         * Add or remove sorting on this row
         *
         * @param e ignored
         */
        public void actionPerformed(final ActionEvent e) {
            if (addFlag) {
                if (onlyFlag) {
                    // With onlyFlag set, existing row sorts are cleared first so this row becomes
                    // the single sort key.
                    masterModel.clearRowSorts();
                }
                masterModel.addSortRow(visRow, ascFlag);
            } else {
                masterModel.removeSortRow(visRow);
            }
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Sort-row User Interface Action, revert to no row sorting.
     */
    class RemoveRowSortsAction extends AbstractAction {

        /**
         * Construct the action
         *
         * @param label  label
         */
        public RemoveRowSortsAction(final String label) {
            super(label, VariantsCellRenderer.getBlankIcon());
        }

        /**
         * action
         * @param e  ignored
         */
        public void actionPerformed(final ActionEvent e) {
            masterModel.clearRowSorts();
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Sort-column User Interface Action, revert to no column sorting.
     */
    class RemoveColSortsAction extends AbstractAction {

        /**
         * Construct the action
         *
         * @param label  label
         */
        public RemoveColSortsAction(final String label) {
            super(label, VariantsCellRenderer.getBlankIcon());
        }

        /**
         * action
         * @param e  ignored
         */
        public void actionPerformed(final ActionEvent e) {
            masterModel.clearColSorts();
            variantsTab.updateTableForSortAndFilters();
        }
    }

    // variant popup
    /**
     * Right-click on variant row label
     *
     * @param row   the row we right-clicked on
     * @param x  x-coordinate of click
     * @param y  y-coordinate of click
     */
    private void popupMenuVariant(final int row, final int x, final int y) {
        Variant variant = tabUtils.getVariant(masterModel, row);

        JPopupMenu menu = new JPopupMenu();
        menu.add(new JLabel(((PrimaryProjectDataRecord) masterModel.getRowHeaderValueAt(row, 0)).getName()));
        menu.add(new JLabel(variant.getName()));
        menu.add(new JSeparator());

        // inquiries
        ListSelectionModel selectionModel = getSelectionModel();
        Collection<Integer> selectedRows = tabUtils.getSelected(selectionModel);
        Collection<Variant> selectedVariants = tabUtils.getSelectedVariants(selectionModel, masterModel);
        JMenu statusMenu = new VariantStatusMenu(selectedVariants, masterModel);
        DeclareVariantAction createHaplotypeAction =
          new DeclareVariantAction(variantsTab, selectedVariants,
                                   RESOURCES.getString("VARIANTS_POPUP_DEFINE_HAPLOTYPE")) {

            public Variant.VariantStatus getVariantStatus() {
                return Variant.VariantStatus.PUTATIVE;
            }
        };

        menu.add(statusMenu);
        menu.add(new RemoveVariantsAction(variantsTab.getProject(), selectedVariants, masterModel));
        menu.add(createHaplotypeAction);
        // Defining a haplotype needs at least two selected variants, and the action itself must
        // also report that it applies.
        createHaplotypeAction.setEnabled(selectedVariants.size() >= 2
                && createHaplotypeAction.isApplicable(false));
        menu.add(new JSeparator());

        // sorting
        JMenuItem item;
        boolean sortAscending = true;
        boolean addFlag = true;
        boolean onlyFlag = true;
        // Both sort entries replace existing row sorts (onlyFlag true) and differ only in
        // direction.
        menu.add(item = new JMenuItem(new SortRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SORT_ASC"), row, addFlag, onlyFlag, sortAscending)));
        item.setEnabled(true);

        menu.add(item = new JMenuItem(new SortRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SORT_DESC"), row, addFlag, onlyFlag, !sortAscending)));
        item.setEnabled(true);

        menu.add(item = new JMenuItem(new RemoveRowSortsAction(
                        RESOURCES.getString("VARIANTS_POPUP_SORT_REVERT"))));
        item.setEnabled(masterModel.isAnySortRow());

        // suppression
        menu.add(new JSeparator());
        // Enablement follows the selected rows: suppress is offered unless all are already
        // suppressed, unsuppress unless all are already unsuppressed, and removal only if any row
        // carries either mark.
        boolean allSup = masterModel.isAllRowUserSuppressed(selectedRows);
        boolean allUnsup = masterModel.isAllRowUserUnuppressed(selectedRows);
        boolean anySup = masterModel.isAnyRowUserSuppressed(selectedRows);
        boolean anyUnsup = masterModel.isAnyRowUserUnuppressed(selectedRows);
        menu.add(item = new JMenuItem(new SuppressRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ROW_ADD"),
                        selectedRows, true)));
        item.setEnabled(!allSup);
        menu.add(item = new JMenuItem(new SuppressRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ROW_ADD"),
                        selectedRows, false)));
        item.setEnabled(!allUnsup);
        menu.add(item = new JMenuItem(new RemoveSuppressRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ROW_REMOVE"), selectedRows)));
        item.setEnabled(anySup || anyUnsup);
        menu.addSeparator();
        menu.add(item = new JMenuItem(new SuppressAllRowsAction(
            RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ALL_ROWS"))));
        menu.add(item = new JMenuItem(new UnsuppressAllRowsAction(
            RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ALL_ROWS"))));
        menu.add(item = new JMenuItem(new RemoveAllSuppressRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REVERT_ROWS"))));
        item.setEnabled(masterModel.isAnyUserSuppressRow());

        menu.show(meTable, x, y);
    }

    // reference popup
    /**
     * right-click on reference row label, include all rows for the reference
     *
     * @param row the row we right-clicked on, visual
     * @param x x-coordinate of click
     * @param y y-coordinate of click
     */
    private void popupMenuRef(final int row, final int x, final int y) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new JLabel(((PrimaryProjectDataRecord) masterModel.getRowHeaderValueAt(row, 0)).getName()));
        menu.add(new JSeparator());

        // suppress rows for reference
        JMenuItem item;
        menu.add(item = new JMenuItem(new SuppressRefRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REF_ADD"),
                        row, true)));
        menu.add(item = new JMenuItem(new SuppressRefRowAction(
            RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_REF_ADD"),
            row, false)));
        menu.add(item = new JMenuItem(new RemoveSuppressRefRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REF_REMOVE"), row)));
        menu.addSeparator();
        menu.add(item = new JMenuItem(new SuppressAllRowsAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ALL_ROWS"))));
        menu.add(item = new JMenuItem(new UnsuppressAllRowsAction(
            RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ALL_ROWS"))));
        menu.add(item = new JMenuItem(new RemoveSuppressRefRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REVERT_ROWS"), -1)));
        item.setEnabled(masterModel.isAnyUserSuppressRow());

        menu.show(meTable, x, y);
    }

    /**
     * Adds mousing to show popup menu
     */
    public final void addMouseListeners() {
        meTable.addMouseListener(new PopupTriggerAdapter() {
            @Override
            protected void popupTrigger(final MouseEvent event) {

                //              get coordinates of relative click and table model coordinates
                int x = event.getX();
                int y = event.getY();
                Point clickPoint = new Point(x, y);
                int row = meTable.rowAtPoint(clickPoint);
                int col = meTable.columnAtPoint(clickPoint);

                // if not already selected set selection to clicked row
                if (!getSelectionModel().isSelectedIndex(row)) {
                    setRowSelectionInterval(row, row);
                    changeSelection(row, col, false, false);
                }

                //  launch pop-up
                if (col == 0) {
                    popupMenuRef(row, x, y);
                } else {
                    popupMenuVariant(row, x, y);
                }

            }
        });
    }
    /**
     * Shows a popup menu for this table's column header
     *
     * @param col       column of header click
     * @param x      x-coordinate of click
     * @param y      y-coordinate of click
     */
    private void headerPopupMenu(final int col, final int x, final int y) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new JLabel(masterModel.getRowHeaderColumnName(col)));
        menu.add(new JSeparator());

        // sorting
        JMenuItem item;
        // Only column 2, the max column, offers sorting by value; the other header columns only
        // offer to revert column sorts and change suppression.
        if (col == VariantsLeftTableModel.maxCol) {
            menu.add(item = new JMenuItem(new SortMaxAction(
                                            RESOURCES.getString("VARIANTS_POPUP_SORT_ASC"), true)));
            menu.add(item = new JMenuItem(new SortMaxAction(
                            RESOURCES.getString("VARIANTS_POPUP_SORT_DESC"), false)));
        }
        menu.add(item = new JMenuItem(new RemoveColSortsAction(
                        RESOURCES.getString("VARIANTS_POPUP_SORT_REVERT"))));
        item.setEnabled(masterModel.isAnySortCol());

        menu.addSeparator();
        menu.add(item = new JMenuItem(new SuppressAllRowsAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ALL_ROWS"))));
        menu.add(item = new JMenuItem(new UnsuppressAllRowsAction(
            RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ALL_ROWS"))));
        menu.add(item = new JMenuItem(new RemoveAllSuppressRowAction(
                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REVERT_ROWS"))));
        item.setEnabled(masterModel.isAnyUserSuppressRow());

        menu.show(meTable, x, y);
    }

    /**
     * Adds mousing to show popup menu for headers
     */
    public final void addHeaderListeners() {
        getTableHeader().addMouseListener(new PopupTriggerAdapter() {
            @Override
            protected void popupTrigger(final MouseEvent event) {
                //              get coordinates of relative click and table model coordinates
                int x = event.getX();
                int y = event.getY();
                Point clickPoint = new Point(x, y);
                int col = meTable.columnAtPoint(clickPoint);

                //                  launch pop-up
                headerPopupMenu(col, x, y);
            }
        });
    }


    // other basic methods

    /**
     * Sets a mouseTracker on create (tracker already exists)
     *
     * @param t MouseTracker we will communicate with
     */
    public final void setTracker(final MouseTracker t) {
        tracker = t;
    }

    /**
     * when the parent tab calls us back on reset
     */
    public final void reset() {
        initColWidths();
    }

    /**
     * Standard override
     * @param e update event
     */
    @Override
    public final void tableChanged(final TableModelEvent e) {
        // A model change can rebuild the columns, which drops their renderers and widths, so they
        // are reapplied after the superclass has processed the event.
        super.tableChanged(e);
        setupColumns();
    }

    /**
     * Initialize column widths; the max column takes the cell renderer's width.
     */
    private void initColWidths() {
        // Widths are static and shared by all instances, so a reset here also resets every other
        // open left table. Columns 0 and 1 start at 75 pixels; column 2 follows the renderer.
        colWidths = new int[3];
        for (int i = 0; i < 2; i++) {
            colWidths[i] = 75;
        }
        colWidths[VariantsLeftTableModel.maxCol] = cellRenderer.getJustMyWidth();
    }

    /**
     * Interface to model: reset column widths for max variants
     */
    public final void resetMaxColWidth() {
        colWidths[VariantsLeftTableModel.maxCol] = cellRenderer.getJustMyWidth();
    }

    /**
     * Helper for scroll-pane code
     *
     * @param i column index
     *
     * @return width of column
     */
    private int getColumnWidth(final int i) {
        int answer;
        // Before initColWidths has run the array is null, so every column falls back to 75 pixels.
        if (colWidths == null) {
            answer = 75;
        } else {
            answer = colWidths[i];
        }
        return answer;
    }

    /**
     * Helps scroll-pane set its width.
     *
     * @return Dimension preferred dimensions of table in its viewport.
     */
    public final Dimension getPreferredScrollableViewportSize() {
        Dimension d = new Dimension(super.getPreferredScrollableViewportSize());
        int defWidth = 0;
        // Width is the sum of the stored column widths, for example 75 + 75 + the renderer width,
        // so the scroll pane sizes this table to its columns rather than the default viewport
        // width.
        for (int i = 0; i < masterModel.getRowHeaderColumnCount(); i++) {
            defWidth = defWidth + getColumnWidth(i);
        }
        d.width = defWidth;
        return d;
    }

    /**
     * sets up renderers etc on columns
     */
    public final void setupColumns() {
        TableColumnModel columns = getColumnModel();
        if ((columns != null) && (cellRenderer != null)) {
            int cellWidth = cellRenderer.getJustMyWidth();
            // The cell renderer reports a width below 2 before it has anything to measure; leaving
            // columns unchanged then avoids collapsing them. The header renderer is still set
            // below.
            if (cellWidth < 2) {
                return;
            }
            int height = cellRenderer.getPreferredSize().height;
            setRowHeight(height);
            int tableWidth = getModel().getColumnCount();
            for (int i = 0; i < tableWidth; i++) {
                TableColumn c = columns.getColumn(i);
                c.setMinWidth(4);
                c.setPreferredWidth(getColumnWidth(i));
                // do not set MaxWidth

                // set renderer
                if (i == VariantsLeftTableModel.maxCol) {
                    c.setCellRenderer(cellRenderer);
                } else {
                    c.setCellRenderer(labelRenderer);
                }
            }
        }
        JTableHeader header = getTableHeader();
        if (header != null) {
            header.setDefaultRenderer(topRenderer);
            header.repaint();
        }
    }

    /**
     * Standard override; handle resize in horizontal event
     *
     * @param e  change event
     */
    @Override
    public final void columnMarginChanged(final ChangeEvent e) {
        TableColumn resizingColumn = getTableHeader().getResizingColumn();
        // A margin change without a column being dragged, for example from a model refresh, leaves
        // the stored widths alone.
        if (resizingColumn == null) {
            return;
        }
        int whichCol = resizingColumn.getModelIndex();
        int newWidth = resizingColumn.getWidth();
        // user is dragging colWidths around on us:
        colWidths[whichCol] = newWidth;

        super.columnMarginChanged(e);
    }

    /**
     * Set up our table headers
     */
    private void setupHeaders() {
        mouseHeader = new VarTrackLeftHeader(this,
                        getTableHeader());
    }

    /**
     * Get our mouse-tracking header
     *
     * @param t  the MouseTracker for mouse header
     * @return mouse-tracking header
     */
    public final VarTrackLeftHeader getMouseHeader(final MouseTracker t) {
        mouseHeader.setTracker(t);
        return mouseHeader;
    }


    /**
     * @return interface to MouseTrackable
     */
    public final int getNLines() {
        return masterTable.getNLines();      // matches main table
    }

    /**
     * @param nline line number (0-based)
     * @return interface to MouseTrackable
     */
    public final String getPrefix(final int nline) {
        return "";
    }

    /**
     * @param nline line number
     * @param cellCol  column mouse is over, from 0
     */
    private void setPrefix(final int nline, final int cellCol) {
        String[] labels;
        if (cellCol == 0) {
            labels = mouseLabelsRef;
        } else if (cellCol == VariantsLeftTableModel.varCol) {
            labels = mouseLabelsVar;
        } else {
            labels = VariantsTable.MOUSE_LABELS_CELL;
        }
        // Label arrays differ in length per column (three for reference, two for variant), so a
        // line past the end gets an empty prefix instead of an index error.
        if (nline < (labels.length)) {
            tracker.setPrefix(nline, labels[nline]);
        } else {
            tracker.setPrefix(nline, "");
        }
    }

    /**
     * Convert pixel position to a String for display.
     *
     * @param nline line number of tracker being created
     * @param px x pixel pos
     * @param py y pixel pos
     *
     * @return String value of position
     */
    public final String p2s(final int nline, final int px, final int py) {

        // Lines beyond what the main table tracks stay blank, keeping both tables' tracker lines
        // aligned.
        if (nline >= masterTable.getNLines()) {
            return "";
        }

        VariantsLeftTableModel tm = (VariantsLeftTableModel) this.getModel();
        int cellCol = tm.getRawColFromPixel(this, px);
        // The x coordinate is fixed at 2 so only the row under the pointer matters; the column
        // comes from the model's own pixel mapping.
        int cellRow = rowAtPoint(new Point(2, py));
        // Out-of-range pixels give an empty string rather than an exception; the bounds use
        // greater-than, so a value equal to the count still passes this check.
        if ((cellCol < 0) || (cellCol > tm.getColumnCount())
                || (cellRow < 0) || (cellRow > tm.getRowCount())) {
            return "";
        }

        // The model is asked with visual rows for cell values but stores reference and sample data
        // by raw row, so the visual row is converted here before any counting.
        int rawRow = masterModel.getRawRow(cellRow);
        setPrefix(nline, cellCol);

        if (cellCol == VariantsLeftTableModel.maxCol) {
            DetectedSampleVariantTuple tuple =
                (DetectedSampleVariantTuple) masterModel.getRowHeaderValueAt(cellRow, cellCol);
            return masterTable.cell2s(nline, tuple);
        } else if (cellCol == 0) {
            if (nline == 0) {
                refrows = masterModel.getRowsForReference(rawRow);
                return VariantsCellRenderer.fmtDenom(refrows.size());
            } else if (nline == 1) {
                // Tracker lines are expected in order for a reference cell: line 0 stores the raw
                // rows of the reference, line 1 counts samples over them and caches the pair, line
                // 2 reads the cached second count. Calling line 1 or 2 without a prior line 0
                // reuses whatever an earlier row left here.
                refsampcounts = masterModel.countSamplesForRows(refrows);
                return VariantsCellRenderer.fmtDenom(refsampcounts[0]);
            } else if (nline == 2) {
                // Uses the counts cached by line 1 for the same reference, so the selected count
                // shown matches the samples count shown just above it.
                return VariantsCellRenderer.fmtDenom(refsampcounts[1]);
            }
            return "";
        } else {
            if (nline == 0) {
                // A variant cell counts samples over just its own raw row, wrapped in a
                // one-element list so the same model counting call serves both the reference and
                // the variant case.
                refrows = new ArrayList<Integer>();
                refrows.add(rawRow);
                refsampcounts = masterModel.countSamplesForRows(refrows);
                return VariantsCellRenderer.fmtDenom(refsampcounts[0]);
            } else if (nline == 1) {
                // Reads the counts cached at line 0 for this row; the variant panel shows only two
                // tracker lines.
                return VariantsCellRenderer.fmtDenom(refsampcounts[1]);
            }
            return "";
        }

    }


}
