/*
 * Shows a grid of detected sample-variant tuples, one row per variant, with per-cell fractions and
 * depths reported to a mouse tracker as the pointer moves. Right-clicking a cell opens a menu that
 * acts on the selected variant rows: drill into a consensus view, set status, remove, or declare a
 * haplotype. Right-clicking the header opens a sort and column-suppression menu. Every menu action
 * edits the shared table model held in meModel and then asks the VariantsTab to refresh sorting
 * and filters. Each model change goes through tableChanged, which rebuilds the columns and
 * reapplies the renderers.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.view.DeclareVariantAction;
import com.melsato.analysis.AbstractSampleVariantTableModel;
import com.melsato.analysis.TrackableTable;
import com.melsato.analysis.gui.align.VariantsTab;
import com.melsato.analysis.gui.util.MouseTracker;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SampleVariantsTable extends TrackableTable {

    private static final Resources RESOURCES = ResourceFactory.get(SampleVariantsTable.class);

    /**
     * Lower bound given to every column in setupColumns, so a user can shrink a column to a sliver
     * but not to zero.
     */
    public static final int MINIMUM_COLUMN_WIDTH = 4;   //pixels
    /**
     * Used through its lowercase twin in setupColumns as the floor for the preferred column width.
     */
    public static final int FIXED_COLUMN_WIDTH = 75;

    /**
     * Number of text lines the mouse tracker shows per cell; it matches the six entries of
     * MOUSE_LABELS_CELL and the six cases in cell2s.
     */
    public static final int MOUSE_TRACKER_N_LINES = 6;

    public static final int MOUSE_TRACKER_COMBINED = 3;

    /**
     * Prefix labels indexed by tracker line, in the same order as the cases in cell2s: three
     * fractions, then three depths.
     */
    public final static String[] MOUSE_LABELS_CELL = {
            RESOURCES.getString("VARIANTS_TRACKER_COMBINED_PCT"),
            RESOURCES.getString("VARIANTS_TRACKER_FORWARD_PCT"),
            RESOURCES.getString("VARIANTS_TRACKER_REVERSE_PCT"),
            RESOURCES.getString("VARIANTS_TRACKER_COMBINED_DENOM"),
            RESOURCES.getString("VARIANTS_TRACKER_FORWARD_DENOM"),
            RESOURCES.getString("VARIANTS_TRACKER_REVERSE_DENOM")
    };

    public final static String[] MOUSE_LABELS_HEADER = {
            RESOURCES.getString("VARIANTS_TRACKER_VARIANTS"),
            RESOURCES.getString("VARIANTS_TRACKER_SELECTED")
    };

    /**
     * Label set that getPrefix and p2s index into; its length bounds which tracker lines get a
     * value.
     */
    private String[] mouseLabels = MOUSE_LABELS_CELL;

    private final SampleVariantsTabUtils tabUtils;

    private VariantsTab variantsTab;

    private MouseTracker tracker;

    public static final int minColumnWidth = 4;
    public static final int fixedColumnWidth = 75;

    private SampleVariantsCellRenderer cellRenderer;
    private SampleVariantsHeaderRenderer topRenderer;

    public static final String EQUALS = " = ";

    /**
     * Field-level set of variants; popupMenu declares its own local list of the same name.
     */
    private final Set<Variant> selectedVariants = new HashSet<>();

    /**
     * Reference to this table, used inside the anonymous listeners where a bare this would mean
     * the listener.
     */
    private SampleVariantsTable meTable;
    private JTableHeader meHeader;
    private SampleVariantsTableModel meModel;

    private SampleVarTrackRightHeader mouseHeader;


    /**
     * The row selection model is supplied by the caller, so other components can share and observe
     * the same selection.
     */
    public SampleVariantsTable(VariantsTab variantsTab, AbstractSampleVariantTableModel model,
                               ListSelectionModel rowSelectionModel) {
        super();

        this.variantsTab = variantsTab;
        // The model is set before the renderers exist. JTable.setModel calls tableChanged, which
        // runs setupColumns while cellRenderer is still null, so the column loop is skipped on
        // this first pass.
        setTableModel(model);

        this.meTable = this;
        tabUtils = new SampleVariantsTabUtilsImpl();

        setSelectionModel(rowSelectionModel);

        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setAutoscrolls(true);

        cellRenderer = new SampleVariantsCellRenderer(false, model);

        topRenderer = new SampleVariantsHeaderRenderer(false, true);
        // This header renderer is only in effect until setupColumns runs below, which installs
        // topRenderer as the header default.
        SampleVariantsHeaderRenderer hdrRenderer = new SampleVariantsHeaderRenderer(false, true);

        getTableHeader().setDefaultRenderer(hdrRenderer);

        // we won't allow the user to reorder columns
        getTableHeader().setReorderingAllowed(false);

        // Gives the header the same background as the enclosing tab.
        getTableHeader().setBackground(variantsTab.getBackground());

        setupHeaders();

        // Runs the column layout now that cellRenderer exists, because the pass triggered by
        // setModel could not size anything.
        setupColumns();

        addMouseListeners();
        addHeaderListeners();
    }

    /**
     * Drops the references to the tab and the tracker, and lets the tracker release its own
     * resources first.
     */
    @Override
    public final void finalize() {
        variantsTab = null;
        if (tracker != null) tracker.finalize();
        tracker = null;
    }

    public final void addMouseListeners() {
        meTable.addMouseListener(
                new MouseAdapter() {
                    // Builds a cell context menu for the clicked row and column. The alignment
                    // item needs a tuple with a sample and a variant that has a reference
                    // sequence, and fewer than two selected variants. The haplotype item needs at
                    // least two selected variants.
                    public void popupMenu(int row, int col, int x, int y) {
                        SampleVariantsTableModel tableModel = (SampleVariantsTableModel) meTable.getModel();
                        DetectedSampleVariantTuple tuple = tableModel.getDValueAt(row, col);
                        // The title label uses this variant's name with no null check, so
                        // tabUtils.getVariant must return a variant for any row that can be
                        // right-clicked.
                        Variant variant = tabUtils.getVariant(tableModel, row);

                        JPopupMenu menu = new JPopupMenu();
                        menu.add(new JLabel(variant.getName()));
                        // Cells with no detection have a null tuple; the menu then shows only the
                        // variant name, and the alignment item is disabled below.
                        if (tuple != null) {
                            menu.add(new JLabel(tuple.getSample().getName()));
                        }
                        menu.add(new JSeparator());

                        JMenuItem alignItem = new JMenuItem(
                                new OpenGAlignAction(
                                        RESOURCES.getString("VARIANTS_POPUP_DRILL_CONSENSUS"),
                                        tuple));
                        menu.add(alignItem);

                        // Variants come from the current row selection, not only the clicked row,
                        // so status, remove and haplotype actions apply to every selected row.
                        Collection<Variant> selectedVariants = tabUtils.getSelectedVariants(getSelectionModel(), tableModel);
                        boolean alignEnabled =
                                        tuple != null && selectedVariants.size() < 2
                                        && tuple.getVariant() != null
                                        && tuple.getVariant().getReferenceSeq() != null
                                        && tuple.getSample() != null;
                        alignItem.setEnabled(alignEnabled);

                        JMenu variantStatusMenu = new SampleVariantStatusMenu(selectedVariants, tableModel);

                        // Subclassed inline so that a haplotype declared from this menu always
                        // gets PUTATIVE status.
                        DeclareVariantAction createHaplotypeAction =
                                new DeclareVariantAction(
                                        variantsTab,
                                        selectedVariants,
                                        RESOURCES.getString("VARIANTS_POPUP_DEFINE_HAPLOTYPE"))
                                {
                                    @Override
                                    public Variant.VariantStatus getVariantStatus() {
                                        return Variant.VariantStatus.PUTATIVE;
                                    }
                                };

                        menu.add(new JSeparator());
                        menu.add(variantStatusMenu);
                        menu.add(new RemoveSampleVariantsAction(variantsTab.getProject(), selectedVariants, tableModel));
                        menu.add(createHaplotypeAction);

                        // only allow haplotype variant creation if nVariant >= 2
                        createHaplotypeAction.setEnabled(
                                selectedVariants.size() >= 2 && createHaplotypeAction.isApplicable(false));

                        menu.show(meTable, x, y);
                    }

                    // If the right-clicked row is not already selected, the selection is replaced
                    // by that single row so the menu acts on what was clicked. If the row is
                    // already selected, a multi-row selection is kept. For example, with rows 2 to
                    // 4 selected, a right-click on row 3 acts on all three.
                    public void doMousePopupTrigger(MouseEvent me) {
                        int x = me.getX();
                        int y = me.getY();
                        Point p = new Point(x, y);
                        int row = meTable.rowAtPoint(p);
                        int col = meTable.columnAtPoint(p);

                        if (!getSelectionModel().isSelectedIndex(row)) {
                            setRowSelectionInterval(row, row);
                            changeSelection(row, col, false, false);
                        }

                        popupMenu(row, col, x, y);
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        // Exact equality with the button-3 mask, so a right-click made while a
                        // modifier key is held does not open the menu.
                        if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
                            doMousePopupTrigger(e);
                        }
                    }
                }
        );
    }

    public final void addHeaderListeners() {
        getTableHeader().addMouseListener(
                new MouseAdapter() {
                    // Builds the header menu for one column. Sorting replaces any existing sort,
                    // and the suppress items are enabled from the column's current user state.
                    public void popupMenu(int col, int x, int y) {
                        JPopupMenu menu = new JPopupMenu();
                        menu.add((new JLabel(meModel.getColumnName(col))));
                        menu.add(new JSeparator());

                        JMenuItem item;

                        // Named constants that make the SortColAction calls readable. addFlag and
                        // onlyFlag together mean: clear other sorts, then sort on this column
                        // alone.
                        final boolean sortAscending = true;
                        final boolean addFlag = true;
                        final boolean onlyFlag = true;

                        menu.add(item = new JMenuItem(
                                new SortColAction(
                                        RESOURCES.getString("VARIANTS_POPUP_SORT_ASC"),
                                        col, addFlag, onlyFlag, sortAscending)
                        ));
                        item.setEnabled(true);
                        menu.add(item = new JMenuItem(
                                new SortColAction(
                                        RESOURCES.getString("VARIANTS_POPUP_SORT_DESC"),
                                        col, addFlag, onlyFlag, !sortAscending)
                        ));
                        item.setEnabled(true);
                        menu.add(item = new JMenuItem(
                                new RemoveColSortsAction(
                                        RESOURCES.getString("VARIANTS_POPUP_SORT_REVERT"))
                        ));
                        item.setEnabled(meModel.isAnySortCol());

                        menu.add(new JSeparator());

                        // A column can be user-suppressed, user-unsuppressed, or neither. Each
                        // item is disabled when the column is already in its target state, and the
                        // remove item needs one of the two states to be set.
                        boolean wasSup = meModel.isUserSuppressCol(col);
                        boolean wasUnsup = meModel.isUserUnsuppressCol(col);

                        menu.add(item = new JMenuItem(
                                new SuppressColAction(
                                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_COL_ADD"),
                                        col, true)
                        ));
                        item.setEnabled(!wasSup);
                        menu.add(item = new JMenuItem(
                                new SuppressColAction(
                                        RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_COL_ADD"),
                                        col, false)
                        ));
                        item.setEnabled(!wasUnsup);
                        menu.add(item = new JMenuItem(
                                new RemoveSuppressColAction(
                                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_COL_REMOVE"),
                                        col)
                        ));
                        item.setEnabled(wasSup || wasUnsup);

                        menu.addSeparator();

                        menu.add(item = new JMenuItem(
                                new SuppressAllColsAction(
                                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ALL_COLS"))
                        ));

                        menu.add(item = new JMenuItem(
                                new UnsuppressAllColsAction(
                                        RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ALL_COLS"))
                        ));

                        // A column index of -1 tells RemoveSuppressColAction to clear the user
                        // suppression of every column, not of one column.
                        menu.add(item = new JMenuItem(
                                new RemoveSuppressColAction(
                                        RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REVERT_COLS"),
                                        -1)
                        ));
                        item.setEnabled(meModel.isAnyUserSuppressCol());

                        menu.show(meTable, x, y);
                    }

                    public void doMousePopupTrigger(MouseEvent me) {
                        int x = me.getX();
                        int y = me.getY();
                        Point p = new Point(x, y);
                        // Header coordinates share the table's x axis, so the table's
                        // columnAtPoint finds the header column under the pointer.
                        int col = meTable.columnAtPoint(p);

                        popupMenu(col, x, y);
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
                            doMousePopupTrigger(e);
                        }
                    }
                }
        );
    }

    /**
     * Caches the model cast to SampleVariantsTableModel before JTable.setModel runs, because
     * setModel calls tableChanged and setupColumns then reads meModel. A model of any other
     * subclass fails the cast.
     */
    @Override
    public final void setTableModel(AbstractSampleVariantTableModel vmodel) {
        meModel = (SampleVariantsTableModel) vmodel;
        super.setModel(vmodel);
    }

    /**
     * Every model change, including a structure change from sorting or suppression, reapplies
     * widths, renderers and header names to the current columns.
     */
    @Override
    public final void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        setupColumns();
    }

    /**
     * Sizes every column from the cell renderer's own width, raised to at least fixedColumnWidth.
     * For example, a width of 40 becomes 75, while 120 stays 120. Row height follows the
     * renderer's preferred height.
     */
    public final void setupColumns() {
        TableColumn c;
        TableColumnModel columns = getColumnModel();

        int tableWidth = 0;
        if (columns != null && cellRenderer != null) {
            int cellWidth = cellRenderer.getJustMyWidth();
            // A width under 2 means the renderer cannot yet measure itself, so the method returns
            // before touching columns or the header renderer.
            if (cellWidth < 2) return;

            if (cellWidth < fixedColumnWidth) cellWidth = fixedColumnWidth;

            int height = cellRenderer.getPreferredSize().height;
            setRowHeight(height);

            tableWidth = getModel().getColumnCount();
            // Switching JTable's auto-create flag from false back to true makes JTable rebuild its
            // TableColumns from the model, so the loop below sees one column per model column.
            super.setAutoCreateColumnsFromModel(false);
            super.setAutoCreateColumnsFromModel(true);

            for (int i = 0; i < tableWidth; i++) {
                c = columns.getColumn(i);
                // Header text is reset from the model on every pass because the model's column
                // names can change with sorting and suppression.
                c.setHeaderValue(meModel.getColumnName(i));
                c.setMinWidth(MINIMUM_COLUMN_WIDTH);
                c.setCellRenderer(cellRenderer);
                c.setPreferredWidth(cellWidth);
            }
        }

        JTableHeader header = getTableHeader();
        if (header != null) {
            header.setDefaultRenderer(topRenderer);
            header.repaint();
        }
    }

    private void setupHeaders() {
        meHeader = getTableHeader();

        // Creates the tracker header once; getMouseHeader later attaches whichever tracker asks
        // for it.
        mouseHeader = new SampleVarTrackRightHeader(meTable, meHeader);
    }

    public final int getNLines() {
        return MOUSE_TRACKER_N_LINES;
    }

    /**
     * Returns an empty prefix for any line index beyond the label array instead of failing.
     */
    public final String getPrefix(int nline) {
        if (nline < mouseLabels.length)
            return mouseLabels[nline];

        return "";
    }

    @Override
    public final void setTracker(MouseTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Called by the tracker for each line index as the pointer moves. It sets that line's prefix,
     * maps the pixel position to a visible cell, and formats one value from the cell's tuple. A
     * tracker must have been set through setTracker first, or the first statement fails.
     */
    public final String p2s(int nline, int px, int py) {
        tracker.setPrefix(nline, getPrefix(nline));

        if (nline >= mouseLabels.length) return "";

        SampleVariantsTableModel tm = (SampleVariantsTableModel) getModel();

        int cellCol = tm.getVisColFromPixel(this, px);
        int cellRow = tm.getVisRowFromPixel(this, py);

        // Pixels outside the grid map to negative or too-large indices, and those produce an empty
        // value rather than a model lookup.
        if (cellCol < 0 || cellCol >= tm.getColumnCount()
                || cellRow < 0 || cellRow >= tm.getRowCount()
                ) return "";

        DetectedSampleVariantTuple tuple = tm.getDValueAt(cellRow, cellCol);

        return cell2s(nline, tuple);
    }

    public final String cell2s(int nline, DetectedSampleVariantTuple tuple) {
        if (tuple == null) return "";

        switch (nline) {
            case 0:
                return SampleVariantsCellRenderer.fmtFraction(tuple.getCombinedFraction());
            case 1:
                return SampleVariantsCellRenderer.fmtFraction(tuple.getForwardFraction());
            case 2:
                return SampleVariantsCellRenderer.fmtFraction(tuple.getReverseFraction());
            case 3:
                return SampleVariantsCellRenderer.fmtDenom(tuple.getCombinedDepth());
            case 4:
                return SampleVariantsCellRenderer.fmtDenom(tuple.getForwardDepth());
            case 5:
                return SampleVariantsCellRenderer.fmtDenom(tuple.getReverseDepth());
            default:
                return "";
        }
    }

    /**
     * The same header instance is returned each time, and it is rebound to the tracker passed in.
     */
    @Override
    public final SampleVarTrackRightHeader getMouseHeader(MouseTracker tracker) {
        mouseHeader.setTracker(tracker);
        return mouseHeader;
    }

    /**
     * Captures the clicked cell's tuple when the menu is built, so the action opens that cell even
     * if the selection changes afterwards.
     */
    static class OpenGAlignAction extends AbstractAction {
        private final DetectedSampleVariantTuple tuple;


        public OpenGAlignAction(String label, DetectedSampleVariantTuple tuple) {
            super(label);
            this.tuple = tuple;
        }

        public void actionPerformed(ActionEvent ae) {
            MainFrameFactory.populateGAlignTab(tuple);
        }


    }

    /**
     * suppressFlag true marks the column as user-suppressed; false marks it as user-unsuppressed.
     * The tab refresh afterwards applies the change to the table.
     */
    class SuppressColAction extends AbstractAction {

        private int visCol;
        private boolean suppressFlag;

        public SuppressColAction(String label, int visCol, boolean suppressFlag) {
            super(label, SampleVariantsCellRenderer.getSuppressIcon());
            this.visCol = visCol;
            this.suppressFlag = suppressFlag;
        }

        public void actionPerformed(ActionEvent ae) {
            if (suppressFlag)
                meModel.setUserSuppressCol(visCol);
            else
                meModel.setUserUnsuppressCol(visCol);
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Marks every column as user-suppressed in one step, then refreshes the tab.
     */
    class SuppressAllColsAction extends AbstractAction {

        public SuppressAllColsAction(String label) {
            super(label, SampleVariantsCellRenderer.getSuppressIcon());
        }

        public void actionPerformed(ActionEvent ae) {
            meModel.setUserSuppressAllCols();
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Marks every column as user-unsuppressed, the counterpart of SuppressAllColsAction.
     */
    class UnsuppressAllColsAction extends AbstractAction {

        public UnsuppressAllColsAction(String label) {
            super(label, SampleVariantsCellRenderer.getSuppressIcon());
        }

        public void actionPerformed(ActionEvent ae) {
            meModel.setUserUnsuppressAllCols();
            variantsTab.updateTableForSortAndFilters();
        }
    }


    class RemoveSuppressColAction extends AbstractAction {

        private int visCol;

        public RemoveSuppressColAction(String label, int visCol) {
            super(label, SampleVariantsCellRenderer.getBlankIcon());
            this.visCol = visCol;
        }

        /**
         * A non-negative index clears the user setting for that one column. A negative index
         * clears the user setting for every column.
         */
        public void actionPerformed(ActionEvent ae) {
            if (visCol >= 0)
                meModel.removeUserSuppressCol(visCol);
            else
                meModel.clearUserSuppressCols();
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * With addFlag set, the column is added as a sort key, and onlyFlag first clears all other
     * keys. Without addFlag, the column's sort key is removed.
     */
    class SortColAction extends AbstractAction {

        private int visCol;
        private boolean addFlag;
        private boolean onlyFlag;
        private boolean ascFlag;

        public SortColAction(String label, int visCol, boolean addFlag, boolean onlyFlag, boolean ascFlag) {
            super(label, SampleVariantsCellRenderer.getSortIcon());
            this.visCol = visCol;
            this.addFlag = addFlag;
            this.onlyFlag = onlyFlag;
            this.ascFlag = ascFlag;
        }

        /**
         * The short constructor leaves all flags false, so this action removes the column's sort
         * key.
         */
        public SortColAction(String label, int visCol) {
            super(label, SampleVariantsCellRenderer.getBlankIcon());
            this.visCol = visCol;
        }

        public void actionPerformed(ActionEvent ae) {
            if (addFlag) {
                if (onlyFlag) meModel.clearColSorts();
                meModel.addSortCol(visCol, ascFlag);
            } else {
                meModel.removeSortCol(visCol);
            }
            variantsTab.updateTableForSortAndFilters();
        }
    }

    /**
     * Clears every sort key, so the rows go back to the model's unsorted order after the refresh.
     */
    class RemoveColSortsAction extends AbstractAction {

        public RemoveColSortsAction(String label) {
            super(label, SampleVariantsCellRenderer.getBlankIcon());
        }

        public void actionPerformed(ActionEvent ae) {
            meModel.clearColSorts();
            variantsTab.updateTableForSortAndFilters();
        }
    }
}
