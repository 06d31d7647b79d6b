/*
 * Shows the variant-by-sample grid as a JTable that uses a row selection model passed in by the
 * caller, sizes its columns from the cell renderer's width, and offers right-click menus. A cell
 * menu drills into a sample's alignment, changes variant status, removes variants or defines a
 * haplotype from the selected rows. A header menu sorts or suppresses columns: its actions change
 * the VariantsTableModel and then ask the VariantsTab to reapply sorting and filters. As a
 * MouseTrackable it turns a pointer position into six lines of fractions and depths for the
 * hovered cell.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.view.DeclareVariantAction;
import com.melsato.analysis.gui.util.Finalizable;
import com.melsato.analysis.gui.util.MouseTrackable;
import com.melsato.analysis.gui.util.MouseTracker;
import com.melsato.ui.PopupTriggerAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class VariantsTable extends JTable implements MouseTrackable, Finalizable
{    
    private static final Resources RESOURCES = ResourceFactory.get(VariantsTable.class);

    /**
     * Each column's minimum width, so columns can still be narrowed to 4 px.
     */
    public static final int MINIMUM_COLUMN_WIDTH = 4;

    /**
     * fixed width, pixels
     */
    public static final int FIXED_COLUMN_WIDTH = 75;

    /**
     * Returned by getNLines; matches the six entries of MOUSE_LABELS_CELL and the six cases of
     * cell2s.
     */
    public static final int MOUSE_TRACKER_N_LINES = 6;
    public static final int MOUSE_TRACKER_COMBINED = 3;
    public static final String[] MOUSE_LABELS_CELL = new String[] {
        RESOURCES.getString("VARIANTS_TRACKER_COMBINED_PCT"),
        RESOURCES.getString("VARIANTS_TRACKER_FORWARD_PCT"),
        RESOURCES.getString("VARIANTS_TRACKER_REVERSE_PCT"),
        RESOURCES.getString("VARIANTS_TRACKER_COMBINED_DENOM"),
        RESOURCES.getString("VARIANTS_TRACKER_FORWARD_DENOM"),
        RESOURCES.getString("VARIANTS_TRACKER_REVERSE_DENOM")
    };
    public static final String[] MOUSE_LABELS_HEADER = new String[] {
        RESOURCES.getString("VARIANTS_TRACKER_VARIANTS"),
        RESOURCES.getString("VARIANTS_TRACKER_SELECTED")};
    /**
     * Prefixes handed out by getPrefix; its length also limits which tracker lines p2s fills.
     */
    private String[] mouseLabels = MOUSE_LABELS_CELL;
    
    private final VariantsTabUtils tabUtils;

    private VariantsTab variantsTab;
    
    private MouseTracker tracker;
    
    private VariantsCellRenderer cellRenderer;
    private VariantsHeaderRenderer topRenderer;
    
    /**
     * Same object as this; the component popup menus are shown on.
     */
    private VariantsTable meTable;
    private JTableHeader meHeader;
    /**
     * Kept in step with the JTable model by setModel(VariantsTableModel); the inner actions change
     * it.
     */
    private VariantsTableModel meModel;
    private VarTrackRightHeader mouseHeader;

    /**
     * Passes the tuple captured when the menu was built to the alignment tab; the item is disabled
     * when that tuple is null.
     */
    class OpenGAlignAction extends AbstractAction {
        private DetectedSampleVariantTuple tuple;
        public OpenGAlignAction(final String label, final DetectedSampleVariantTuple tuple) {
            super(label);
            this.tuple = tuple;
        }
        @Override
        public void actionPerformed(final ActionEvent e) {
            MainFrameFactory.populateGAlignTab(tuple);
        }
    }
    
    /**
     * A true suppressFlag marks the visible column user-suppressed, false marks it
     * user-unsuppressed; the tab then re-sorts and re-filters so the view shows the change.
     */
    class SuppressColAction extends AbstractAction {
        private int visCol;
        private boolean suppressFlag;
        public SuppressColAction(final String label, 
            final int visCol, final boolean suppressFlag) {
            super(label, VariantsCellRenderer.getSuppressIcon());
            this.visCol = visCol;
            this.suppressFlag = suppressFlag;
        }
        @Override
        public void actionPerformed(ActionEvent arg0) {
            if (this.suppressFlag) {
                meModel.setUserSuppressCol(visCol);
            }
            else {
                meModel.setUserUnsuppressCol(visCol);                
            }
            variantsTab.updateTableForSortAndFilters();
        }
    }

    class SuppressAllColsAction extends AbstractAction {
        public SuppressAllColsAction(final String label) {
            super(label, VariantsCellRenderer.getSuppressIcon());
        }
        @Override
        public void actionPerformed(ActionEvent arg0) {
            meModel.setUserSuppressAllCols();
            variantsTab.updateTableForSortAndFilters();
        }
    }

    class UnsuppressAllColsAction extends AbstractAction {
        public UnsuppressAllColsAction(final String label) {
            super(label, VariantsCellRenderer.getSuppressIcon());
        }
        @Override
        public void actionPerformed(ActionEvent arg0) {
            meModel.setUserUnsuppressAllCols();
            variantsTab.updateTableForSortAndFilters();
        }
    }
    
    /**
     * A column index of zero or more drops that column's user setting; a negative one, as the
     * header menu's revert item passes -1, clears all user column settings.
     */
    class RemoveSuppressColAction extends AbstractAction {
        private int visCol;
        public RemoveSuppressColAction(final String label, final int visCol) {
            super(label, VariantsCellRenderer.getBlankIcon());
            this.visCol = visCol;
        }
        @Override
        public void actionPerformed(ActionEvent arg0) {
            if (visCol >= 0) {
                meModel.removeUserSuppressCol(visCol);
            }
            else {
                meModel.clearUserSuppressCols();
            }
            variantsTab.updateTableForSortAndFilters();
        }
    }
    
    /**
     * With addFlag, adds visCol as a sort key (ascending when ascFlag), first clearing every key
     * when onlyFlag; without addFlag, removes visCol from the sort keys.
     */
    class SortColAction extends AbstractAction {
        private int visCol;
        private boolean addFlag;
        private boolean onlyFlag;
        private boolean ascFlag;
        public SortColAction(final String label, final int visCol, 
            final boolean addFlag, final boolean onlyFlag, 
            final boolean ascFlag) {
            super(label, VariantsCellRenderer.getSortIcon());
            this.visCol = visCol;
            this.addFlag = addFlag;
            this.onlyFlag = onlyFlag;
            this.ascFlag = ascFlag;
        }
        /**
         * All flags stay false here, so this action removes the column's sort key.
         */
        public SortColAction(final String label, final int visCol) {
            super(label, VariantsCellRenderer.getBlankIcon());
            this.visCol = visCol;
        }
        @Override
        public void actionPerformed(final ActionEvent arg0) {
            if (addFlag) {
                if (onlyFlag) {
                    meModel.clearColSorts();
                }
                meModel.addSortCol(visCol, this.ascFlag);
            }
            else {
                meModel.removeSortCol(visCol);                
            }
            variantsTab.updateTableForSortAndFilters();
        }
    }

    class RemoveColSortsAction extends AbstractAction {
        public RemoveColSortsAction(final String label) {
            super(label, VariantsCellRenderer.getBlankIcon());
        }
        @Override
        public void actionPerformed(final ActionEvent arg0) {
            meModel.clearColSorts();
            variantsTab.updateTableForSortAndFilters();
        }
    }
    
    public VariantsTable(final VariantsTab variantsTab, 
        final VariantsTableModel model, final ListSelectionModel rowSelectionModel) {
        super();
        
        this.variantsTab = variantsTab;
        // The VariantsTableModel overload runs, so meModel is set before any action or
        // setupColumns reads it.
        this.setModel(model);
        meTable = this;
        tabUtils = new VariantsTabUtilsImpl();
        
        this.setSelectionModel(rowSelectionModel);
        // Columns keep their preferred widths and the table scrolls sideways instead of squeezing
        // them into the viewport.
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.setAutoscrolls(false);
        
        // Renderers exist before setupColumns runs, since it skips sizing while cellRenderer is
        // null and installs topRenderer on the header, replacing the renderer set just below.
        this.cellRenderer = new VariantsCellRenderer(false/*right*/, model);
        this.topRenderer = new VariantsHeaderRenderer(false/*right*/, true/*top*/);
        VariantsHeaderRenderer hdrRenderer = new VariantsHeaderRenderer(false/*right*/, true/*top*/); 
        this.getTableHeader().setDefaultRenderer(hdrRenderer);
        // With column dragging off, the view index from columnAtPoint equals the model column the
        // header menu passes on as visCol.
        this.getTableHeader().setReorderingAllowed(false);
        getTableHeader().setBackground(variantsTab.getBackground());
        
        this.setupHeaders();
        this.setupColumns();
        this.addMouseListeners();
        this.addHeaderListeners();

    }
 
    /**
     * Prevent cyclic resistance to garbage collector.
     */
    public final void finalize() {
        // The tracker's own finalize runs before the reference is dropped.
        variantsTab = null;
        if (tracker != null) {
            tracker.finalize();
        }
        tracker = null;
        // Any Throwable from the inherited finalize is ignored.
        try {
            super.finalize();
        } catch(final Throwable oops) {
        }
    }
    
    /**
     * Shows the popup menu for a cell: variant and sample labels, drill-in to
     * the consensus alignment, variant status, removal and haplotype definition.
     */
    private void popupMenu(final int row, final int col, final int x, final int y) {
        final VariantsTableModel tableModel = (VariantsTableModel) getModel();
        // Null for a cell with no detected tuple; the sample label is then left out and drill-in
        // is disabled.
        final DetectedSampleVariantTuple tuple = tableModel.getDValueAt(row, col);
        final Variant variant = tabUtils.getVariant(tableModel, row);
        final JPopupMenu menu = new JPopupMenu();
        menu.add(new JLabel(variant.getName()));
        if (tuple != null) {
            menu.add(new JLabel(tuple.getSample().getName()));
        }
        menu.add(new JSeparator());
        final JMenuItem alignItem = new JMenuItem(new OpenGAlignAction(RESOURCES.getString("VARIANTS_POPUP_DRILL_CONSENSUS"), tuple));
        menu.add(alignItem);
        final Collection<Variant> selectedVariants = tabUtils.getSelectedVariants(getSelectionModel(), tableModel);
        // Drill-in needs a tuple and at most one selected variant; the mouse listener has already
        // selected the clicked row if it was not selected.
        final boolean alignEnabled = (tuple != null) && (selectedVariants.size() < 2);
        alignItem.setEnabled(alignEnabled);
        
        final JMenu variantStatusMenu = new VariantStatusMenu(selectedVariants, tableModel);

        // The declared haplotype always gets PUTATIVE status.
        final DeclareVariantAction createHaplotypeAction = new DeclareVariantAction(this.variantsTab, selectedVariants, 
            RESOURCES.getString("VARIANTS_POPUP_DEFINE_HAPLOTYPE")) {
            @Override
            public Variant.VariantStatus getVariantStatus() {
                return Variant.VariantStatus.PUTATIVE;
            }
        };
        menu.add(new JSeparator());
        menu.add(variantStatusMenu);
        menu.add(new RemoveVariantsAction(this.variantsTab.getProject(), selectedVariants, tableModel));

        menu.add(createHaplotypeAction);
        // Enabled only for two or more selected variants and when isApplicable(false) holds.
        createHaplotypeAction.setEnabled((selectedVariants.size() >= 2) 
            && createHaplotypeAction.isApplicable(false));

        menu.show(meTable, x, y);
    }
    
    /**
     * A right click on an unselected row replaces the selection with that row before the menu is
     * built, so the menu acts on it; a click inside the current selection keeps every selected row
     * for multi-variant actions.
     */
    public final void addMouseListeners() {
        meTable.addMouseListener(new PopupTriggerAdapter() {
            @Override
            protected void popupTrigger(final MouseEvent event) {
                final int x = event.getX();
                final int y = event.getY();
                final Point clickPoint = new Point(x, y);
                int row = meTable.rowAtPoint(clickPoint);
                int col = meTable.columnAtPoint(clickPoint);//visible
                if (!getSelectionModel().isSelectedIndex(row)) {
                    setRowSelectionInterval(row, row);
                    changeSelection(row, col, false, false);
                }

                popupMenu(row, col, x, y);
            }
        });
    }

    /**
     * Builds the header menu for visible column col.
     */
    private void popupMenu(final int col, final int x, final int y) {
        final JPopupMenu menu = new JPopupMenu();
        menu.add(new JLabel(meModel.getColumnName(col)));
        menu.add(new JSeparator());
        // Both sort items pass onlyFlag, so choosing one replaces all current sort keys with this
        // column alone, ascending or descending.
        final boolean sortAscending = true;
        final boolean addFlag = true;
        final boolean onlyFlag = true;
        JMenuItem item;
        menu.add(item = new JMenuItem(
            new SortColAction(RESOURCES.getString("VARIANTS_POPUP_SORT_ASC"), col, addFlag, onlyFlag, sortAscending)));
        item.setEnabled(true);
        menu.add(item = new JMenuItem(
            new SortColAction(RESOURCES.getString("VARIANTS_POPUP_SORT_DESC"), col, addFlag, onlyFlag, !sortAscending)));
        item.setEnabled(true);
        menu.add(item = new JMenuItem(new RemoveColSortsAction(RESOURCES.getString("VARIANTS_POPUP_SORT_REVERT"))));
        // Revert is offered only while some sort key exists.
        item.setEnabled(meModel.isAnySortCol());
        
        menu.add(new JSeparator());
        // Suppress is disabled when already suppressed, unsuppress when already unsuppressed, and
        // removal only when either setting is present.
        final boolean wasSup = meModel.isUserSuppressCol(col);
        final boolean wasUnsup = meModel.isUserUnsuppressCol(col);
        menu.add(item =new JMenuItem(new SuppressColAction(
            RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_COL_ADD"), col, true)));
        item.setEnabled(!wasSup);
        menu.add(item = new JMenuItem(new SuppressColAction(
            RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_COL_ADD"), col, false)));
        item.setEnabled(!wasUnsup);
        menu.add(item = new JMenuItem(new RemoveSuppressColAction(
            RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_COL_REMOVE"), col)));
        item.setEnabled(wasSup || wasUnsup);
        menu.addSeparator();
        menu.add(item = new JMenuItem(new SuppressAllColsAction(
            RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ALL_COLS"))));
        menu.add(item = new JMenuItem(new UnsuppressAllColsAction(
            RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ALL_COLS"))));
        // The -1 makes RemoveSuppressColAction clear every user column setting.
        menu.add(item = new JMenuItem(new RemoveSuppressColAction(
            RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REVERT_COLS"), -1)));
        item.setEnabled(meModel.isAnyUserSuppressCol());

        menu.show(meTable, x, y);
    }
    
    public final void addHeaderListeners() {
        getTableHeader().addMouseListener(new PopupTriggerAdapter() {
            @Override
            protected void popupTrigger(final MouseEvent event) {
                final int x = event.getX();
                final int y = event.getY();
                final Point clickPoint = new Point(x, y);
                // The event's x is in header coordinates, which line up horizontally with the
                // table's columns.
                final int col = meTable.columnAtPoint(clickPoint);//visible
                popupMenu(col, x, y);
            }
        });
    }
    
   
    /**
     * Only calls whose argument has static type VariantsTableModel reach this overload and update
     * meModel.
     */
    public final void setModel(final VariantsTableModel vmodel) {
        this.meModel = vmodel;
        super.setModel(vmodel);
    }
    
    @Override
    public final void tableChanged(final javax.swing.event.TableModelEvent e) {
        super.tableChanged(e);
        // Column widths, renderers and header values are reapplied after every model change, so
        // columns rebuilt from the model get them again.
        this.setupColumns();
    }
    
    public final void setupColumns() {
        final TableColumnModel columns = this.getColumnModel();
        int tableWidth = 0;
        // Example: a renderer width of 40 px is raised to 75, while 120 stays 120; below 2 the
        // method returns before touching columns or the header.
        if ((columns != null) && (cellRenderer != null)) {
            int cellWidth = cellRenderer.getJustMyWidth();
            if (cellWidth < 2) {
                return;
            }
            if (cellWidth < FIXED_COLUMN_WIDTH) {
                cellWidth = FIXED_COLUMN_WIDTH;
            }
            final int height = cellRenderer.getPreferredSize().height;
            this.setRowHeight(height);
            // Holds the model's column count, not a pixel width.
            tableWidth = getModel().getColumnCount();
            // Switching autoCreateColumnsFromModel from false to true makes JTable rebuild its
            // columns from the model, so the loop below finds exactly getColumnCount columns.
            super.setAutoCreateColumnsFromModel(false);
            super.setAutoCreateColumnsFromModel(true);
            for (int i = 0; i < tableWidth; i++) {
                TableColumn c = columns.getColumn(i);
                c.setHeaderValue(meModel.getColumnName(i));
                c.setMinWidth(MINIMUM_COLUMN_WIDTH);
                c.setCellRenderer(cellRenderer);
                c.setPreferredWidth(cellWidth);
            }
        }

        // The header renderer is installed whenever the renderer check passes or is skipped, but
        // not after the early return.
        final JTableHeader header = this.getTableHeader();
        if (header != null) {
            header.setDefaultRenderer(topRenderer);
            header.repaint();
        }
    }

    private void setupHeaders() {
        meHeader = getTableHeader();
        // Built over this table and its header; getMouseHeader hands it out with a tracker
        // attached.
        mouseHeader = new VarTrackRightHeader(meTable, meHeader);
    }

    /**
     * Returns {@link VariantsTable#MOUSE_TRACKER_N_LINES}.
     */
    public final int getNLines() {
        return MOUSE_TRACKER_N_LINES;
    }
    
    /**
     * Prefix labels the formatted statistic values assigned to 
     * each line of the window.
     * @param nline starts at zero with increasing row
     */
    public final String getPrefix(final int nline) {
        if (nline < mouseLabels.length) {
            return mouseLabels[nline];
        }
        // Lines past the label count get an empty prefix.
        return "";
    }
    
    
    /**
     * Must be called before p2s, which writes prefixes into this tracker.
     */
    public final void setTracker(final MouseTracker tracker) {
        this.tracker = tracker;
    }
 
    /**
     * Fills tracker line nline: sets its prefix, converts the pointer pixels to the visible cell,
     * then formats that cell's statistic.
     */
    public final String p2s(final int nline, final int px, final int py) 
    {
        // The prefix is set before the range check, so lines past the label count are cleared too.
        tracker.setPrefix(nline, getPrefix(nline));
        if (nline >= mouseLabels.length) {
            return "";
        }
        final VariantsTableModel tm = (VariantsTableModel) this.getModel();
        final int cellCol = tm.getVisColFromPixel(this, px);
        final int cellRow = tm.getVisRowFromPixel(this, py);
        if ((cellCol < 0) || (cellCol > tm.getColumnCount()) 
        || (cellRow < 0) || (cellRow > tm.getRowCount())) {
            // A negative index, as for a pointer outside the cells, yields an empty line.
            return "";
        }
        final DetectedSampleVariantTuple tuple = tm.getDValueAt(cellRow, cellCol);
        
        return cell2s(nline, tuple);
    }
    
    /**
     * An empty cell gives "". Otherwise nline 0 formats the combined fraction, and nline 4 the
     * forward depth through fmtDenom.
     */
    public final String cell2s(final int nline, final DetectedSampleVariantTuple tuple) {
        if (tuple == null) {
            return "";
        }
        switch(nline) {

        //TODO suppress hits with no denominator, esp percentages
        case 0:
            return VariantsCellRenderer.fmtFraction(tuple.getCombinedFraction());
        case 1:
            return VariantsCellRenderer.fmtFraction(tuple.getForwardFraction());
        case 2:
            return VariantsCellRenderer.fmtFraction(tuple.getReverseFraction());

        case 3:
            return VariantsCellRenderer.fmtDenom(tuple.getCombinedDepth());
        case 4:
            return VariantsCellRenderer.fmtDenom(tuple.getForwardDepth());
        case 5:
            return VariantsCellRenderer.fmtDenom(tuple.getReverseDepth());
        default:
            return ""; 
        }
    }
    
    /**
     * @param tracker tracker to attach to the mouse header
     * @return the mouse header
     */
    public final VarTrackRightHeader getMouseHeader(final MouseTracker tracker) {
        // Each call rebinds the shared mouse header to the given tracker.
        mouseHeader.setTracker(tracker);
        return mouseHeader;
    }
    
}
