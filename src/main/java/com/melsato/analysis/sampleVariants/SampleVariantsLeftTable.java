/*
 * Serves as the frozen left-hand row header of the sample-variants view, showing per-row
 * reference, variant and max columns beside the main table and sharing its row selection model.
 * Right-clicks on cells or the header open popup menus; each action changes sort or user-suppress
 * state in the shared master model, then asks the variants tab to re-sort and re-filter. Column
 * widths live in a static array that user drags update and that setupColumns reapplies after every
 * model change. For the mouse tracker, p2s and setPrefix supply text and labels one line at a
 * time, caching row lists and sample counts between consecutive line numbers.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.view.DeclareVariantAction;
import com.melsato.analysis.AbstractSampleVariantTableModel;
import com.melsato.analysis.RowHeaderTrackableTable;
import com.melsato.analysis.TrackableTable;
import com.melsato.analysis.gui.align.VariantsHeaderRenderer;
import com.melsato.analysis.gui.align.VariantsLeftTable;
import com.melsato.analysis.gui.align.VariantsTab;
import com.melsato.analysis.gui.util.MouseTracker;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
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
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SampleVariantsLeftTable extends RowHeaderTrackableTable {

  /**
   * Resource strings are looked up against VariantsLeftTable rather than this class, so popup and
   * tracker texts come from that class's bundle.
   */
  private final static Resources RESOURCES = ResourceFactory.get(VariantsLeftTable.class);
  final private SampleVariantsTabUtils tabUtils;
  private VariantsTab variantsTab;
  private SampleVariantsTable masterTable;
  private SampleVariantsTableModel masterModel;
  private MouseTracker tracker;
  private SampleVarTrackLeftHeader mouseHeader;  
  private SampleVariantsLeftTable meTable;
  private SampleVariantsCellRenderer cellRenderer;
  private SampleVariantsHeaderRenderer labelRenderer;
  private SampleVariantsHeaderRenderer topRenderer;
  /**
   * Static, so every instance shares it, and each constructor call to initColWidths resets it for
   * all. Indexed by model column, holding the widths reapplied by setupColumns.
   */
  private static int[] colWidths = null;
  
  @Override
  final public void finalize() {
    variantsTab = null;
    masterTable = null;
    masterModel = null;
    tracker = null;
    mouseHeader = null;
    meTable = null;
    cellRenderer = null;
    labelRenderer = null;
    topRenderer = null;
  }
  
  /**
   * Tracker line labels used when the pointer is over column 0: one label for each of the three
   * lines p2s fills there.
   */
  private String[] mouseLabelsRef = {
    UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_VARIANTS")),
    UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SAMPLES")),
    UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SELECTED"))
  };
  /**
   * Tracker line labels for the variant column, which fills two lines in p2s.
   */
  private String[] mouseLabelsVar = {
    UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SAMPLES")),
    UIUtilities.toPrompt(RESOURCES.getString("VARIANTS_TRACKER_SELECTED"))
  };
  
  /**
   * Cached between p2s calls: raw rows whose sample counts feed the later tracker lines for the
   * same cell.
   */
  private List<Integer> refrows;
  /**
   * Two-element result of countSamplesForRows; p2s reads index 0 and 1 on successive tracker
   * lines.
   */
  private int[] refsampcounts;

    /**
     * The order matters: the renderers must exist before initColWidths and setupColumns, which
     * read cellRenderer's width and install the renderers on columns.
     */
    public SampleVariantsLeftTable( 
            VariantsTab variantsTab,
            TrackableTable parent,
            AbstractSampleVariantTableModel vmodel,
            ListSelectionModel rowSelectionModel
    ) {
        super();
        this.tabUtils = new SampleVariantsTabUtilsImpl();
        this.variantsTab = variantsTab;
        masterTable = (SampleVariantsTable) parent;
        meTable = this;
        masterModel = (SampleVariantsTableModel) vmodel;
        cellRenderer = new SampleVariantsCellRenderer(true, vmodel);
        labelRenderer = new SampleVariantsHeaderRenderer(true,false);
        topRenderer = new SampleVariantsHeaderRenderer(true,true);
        setAutoscrolls(false);
        super.setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // Installs the caller's selection model, so any table given the same model shows the same
        // selected rows.
        setSelectionModel(rowSelectionModel);
        VariantsHeaderRenderer headerRenderer = new VariantsHeaderRenderer(true, true);
        getTableHeader().setDefaultRenderer(headerRenderer);
        getTableHeader().setReorderingAllowed(false);
        initColWidths();
        setupHeaders();
        setupColumns();
        addMouseListeners();
        addHeaderListeners();
    }    

    @Override
    final public void setTableModel(AbstractSampleVariantTableModel vmodel) {
      super.setModel(vmodel);
    }

    class SuppressAllRowsAction extends AbstractAction {
      /**
       * Every action below captures its target rows when its menu is built. Each ends by calling
       * updateTableForSortAndFilters so that the model change is reapplied to the displayed rows.
       */
      public SuppressAllRowsAction(String label) {
        super(label, SampleVariantsCellRenderer.getSuppressIcon());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        // Marks every row as user-suppressed in the master model.
        masterModel.setUserSuppressAllRows();
        variantsTab.updateTableForSortAndFilters();
      }
    }
    
    class UnsuppressAllRowsAction extends AbstractAction {
      public UnsuppressAllRowsAction(String label) {
        super(label, SampleVariantsCellRenderer.getSuppressIcon());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        masterModel.setUserUnsuppressAllRows();
        variantsTab.updateTableForSortAndFilters();
      }
    }
    
    class SuppressRowAction extends AbstractAction {
      /**
       * Visible row indices taken from the selection when the popup was built; suppressFlag picks
       * suppress (true) or unsuppress (false) for all of them.
       */
      private final Collection<Integer> visRows;
      private final boolean suppressFlag;
      public SuppressRowAction(String label, Collection<Integer> visRows, boolean suppressFlag) {
        super(label, SampleVariantsCellRenderer.getSuppressIcon());
        this.visRows = visRows;
        this.suppressFlag = suppressFlag;
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        for (int visRow : visRows) {
          if (suppressFlag) {
            masterModel.setUserSuppressRow(visRow);
          } else {
            masterModel.setUserUnsuppressRow(visRow);
          }
        }
       variantsTab.updateTableForSortAndFilters();
      }
    }
    
    class SuppressRefRowAction extends AbstractAction {
      private int visRow;
      private boolean suppressFlag;
      public SuppressRefRowAction(String label, int visRow, boolean suppressFlag) {
        super(label, SampleVariantsCellRenderer.getSuppressIcon());
        this.visRow = visRow;
        this.suppressFlag = suppressFlag;
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        // Converts the clicked visible row to a raw row, gathers every raw row of the same
        // reference, and converts each back to a visible index, since the suppress calls take
        // visible rows.
        List<Integer> refrows = masterModel.getRowsForReference(masterModel.getRawRow(this.visRow));
        for (int refrow : refrows) {
          int visRow = masterModel.getVisRow(refrow);
          if (suppressFlag) {
            masterModel.setUserSuppressRow(visRow);
          } else {
            masterModel.setUserUnsuppressRow(visRow);
          }
        }
       variantsTab.updateTableForSortAndFilters();
      }
    }
    
 
    class RemoveSuppressRowAction extends AbstractAction {
      private final Collection<Integer> visRows;
      public RemoveSuppressRowAction(String label, Collection<Integer> visRows) {
        super(label, SampleVariantsCellRenderer.getBlankIcon());
        this.visRows = visRows;
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        // Clears any user suppress or unsuppress mark on each captured row, returning it to its
        // default state.
        for (int visRow : visRows) {
          masterModel.removeUserSuppressUnSuppressRow(visRow);
        }
        variantsTab.updateTableForSortAndFilters();
      }
    }
    
    class RemoveAllSuppressRowAction extends AbstractAction {
      public RemoveAllSuppressRowAction(String label) {
        super(label, SampleVariantsCellRenderer.getBlankIcon());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        masterModel.clearUserSuppressRows();
        variantsTab.updateTableForSortAndFilters();
      }
    }

    class RemoveSuppressRefRowAction extends AbstractAction {
      private int visRow;
      public RemoveSuppressRefRowAction(String label, int visRow) {
        super(label, SampleVariantsCellRenderer.getBlankIcon());
        this.visRow = visRow;
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        // A visRow of -1, as passed by the reference popup's revert item, clears every user
        // suppress mark instead of one reference's rows.
        if (this.visRow == -1) {
          masterModel.clearUserSuppressRows();
        } else {
          List<Integer> refrows = masterModel.getRowsForReference(masterModel.getRawRow(this.visRow));
          for (int refrow : refrows) {
            int visRow = masterModel.getVisRow(refrow);
            masterModel.removeUserSuppressUnSuppressRow(visRow);
          }
        }
        variantsTab.updateTableForSortAndFilters();
      }
    }
    
    class SortMaxAction extends AbstractAction {
      private boolean ascFlag;
      public SortMaxAction(String label, boolean ascFlag) {
        super(label, SampleVariantsCellRenderer.getSortIcon());
        this.ascFlag = ascFlag;
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        // Column sorts are cleared first, so the max-column sort becomes the only column sort.
        masterModel.clearColSorts();
        masterModel.addSortMaxCol(ascFlag);
        variantsTab.updateTableForSortAndFilters();
      }
    }
       

    class SortRowAction extends AbstractAction {
      private int visRow;
      private boolean addFlag;
      private boolean onlyFlag;
      private boolean ascFlag;
      public SortRowAction(String label, int visRow, boolean addFlag, boolean onlyFlag, boolean ascFlag) {
        super(label, SampleVariantsCellRenderer.getSortIcon());
        this.visRow = visRow;
        this.addFlag = addFlag;
        this.onlyFlag = onlyFlag;
        this.ascFlag = ascFlag;
      }
      /**
       * With this constructor the boolean flags keep their default false, so actionPerformed takes
       * the removal branch for visRow.
       */
      public SortRowAction(String label, int visRow, int ascFlag) {
        super(label, SampleVariantsCellRenderer.getBlankIcon());
        this.visRow = visRow;
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        // addFlag adds an ascending or descending sort on the row; onlyFlag first drops all
        // existing row sorts so this row becomes the sole key. Without addFlag the row's sort is
        // removed.
        if (addFlag) {
          if (onlyFlag) {
            masterModel.clearRowSorts();
          }
          masterModel.addSortRow(visRow, ascFlag);
        } else {
          masterModel.removeSortRow(visRow);
        }
        variantsTab.updateTableForSortAndFilters();
      }
    }

    class RemoveRowSortsAction extends AbstractAction {
      public RemoveRowSortsAction(String label) {
        super(label, SampleVariantsCellRenderer.getBlankIcon());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        masterModel.clearRowSorts();
        variantsTab.updateTableForSortAndFilters();
      }
    }
    
    class RemoveColSortsAction extends AbstractAction {
      public RemoveColSortsAction(String label) {
        super(label, SampleVariantsCellRenderer.getBlankIcon());
      }
      @Override
      public void actionPerformed(ActionEvent e) {
        masterModel.clearColSorts();
        variantsTab.updateTableForSortAndFilters();
      }
    }

   final public void addMouseListeners() {
        // Listener on the table body: a right-press picks the row under the pointer and opens
        // either the reference menu (column 0) or the variant menu (other columns).
        meTable.addMouseListener(new MouseAdapter() {
          
          // Builds the variant-cell menu: the record and variant names as headings, then status,
          // removal and haplotype actions over the selected variants, then row sort items, then
          // suppress items whose enabled state reflects the selected rows' current marks.
          public void popupMenuVariant(int row, int x, int y) {
            Variant variant = tabUtils.getVariant(masterModel, row);
            JPopupMenu menu = new JPopupMenu();
            menu.add(new JLabel(((PrimaryProjectDataRecord) masterModel.getRowHeaderValueAt(row,0)).getName()));
            menu.add(new JLabel(variant.getName()));
            menu.add(new JSeparator());
            ListSelectionModel selectionModel = getSelectionModel();
            Collection<Integer> selectedRows = tabUtils.getSelected(selectionModel);
            Collection<Variant> selectedVariants = tabUtils.getSelectedVariants(selectionModel, masterModel);
            JMenu statusMenu = new SampleVariantStatusMenu(selectedVariants, masterModel);
            DeclareVariantAction createHaplotypeAction = new DeclareVariantAction(variantsTab, selectedVariants, RESOURCES.getString("VARIANTS_POPUP_DEFINE_HAPLOTYPE")) {
              @Override
              public Variant.VariantStatus getVariantStatus() {
                return Variant.VariantStatus.PUTATIVE;
              }
            };
            menu.add(statusMenu);
            menu.add(new RemoveSampleVariantsAction(variantsTab.getProject(), selectedVariants, masterModel));
            menu.add(createHaplotypeAction);
            // Defining a haplotype needs at least two selected variants and the action's own
            // applicability check.
            createHaplotypeAction.setEnabled(selectedVariants.size() >= 2 && createHaplotypeAction.isApplicable(false));
            menu.add(new JSeparator());
            boolean sortAscending = true;
            boolean addFlag = true;
            boolean onlyFlag = true;
            JMenuItem item;
            // Both sort items pass onlyFlag true, so choosing one replaces any earlier row sorts
            // with a sort on this row.
            item = new JMenuItem(new SortRowAction(RESOURCES.getString("VARIANTS_POPUP_SORT_ASC"), row, addFlag, onlyFlag, sortAscending));
            menu.add(item);
            item.setEnabled(true);
            item = new JMenuItem(new SortRowAction(RESOURCES.getString("VARIANTS_POPUP_SORT_DESC"), row, addFlag, onlyFlag, !sortAscending));
            menu.add(item);
            item.setEnabled(true);
            item = new JMenuItem(new RemoveRowSortsAction(RESOURCES.getString("VARIANTS_POPUP_SORT_REVERT")));
            menu.add(item);
            item.setEnabled(masterModel.isAnySortRow());
            menu.add(new JSeparator());
            // For example, if two selected rows are both suppressed, allSup is true and the
            // suppress item is disabled, while the remove-mark item stays enabled because anySup
            // is true.
            boolean allSup = masterModel.isAllRowUserSuppressed(selectedRows);
            boolean allUnsup = masterModel.isAllRowUserUnuppressed(selectedRows);
            boolean anySup = masterModel.isAnyRowUserSuppressed(selectedRows);
            boolean anyUnsup = masterModel.isAnyRowUserUnuppressed(selectedRows);
            item = new JMenuItem(new SuppressRowAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ROW_ADD"), selectedRows, true));
            menu.add(item);
            item.setEnabled(!allSup);
            item = new JMenuItem(new SuppressRowAction(RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ROW_ADD"), selectedRows, false));
            menu.add(item);
            item.setEnabled(!allUnsup);
            item = new JMenuItem(new RemoveSuppressRowAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ROW_REMOVE"), selectedRows));
            menu.add(item);
            item.setEnabled(anySup || anyUnsup);
            menu.addSeparator();
            item = new JMenuItem(new SuppressAllRowsAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ALL_ROWS")));
            menu.add(item);
            item = new JMenuItem(new UnsuppressAllRowsAction(RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ALL_ROWS")));
            menu.add(item);
            item = new JMenuItem(new RemoveAllSuppressRowAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REVERT_ROWS")));
            menu.add(item);
            item.setEnabled(masterModel.isAnyUserSuppressRow());
            menu.show(meTable, x, y);
          }
          
          // Builds the reference-cell menu, whose suppress items act on every row of the clicked
          // row's reference rather than on the selection.
          public void popupMenuRef(int row, int x, int y) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new JLabel(((PrimaryProjectDataRecord) masterModel.getRowHeaderValueAt(row,0)).getName()));
            menu.add(new JSeparator());
            JMenuItem item;
            item = new JMenuItem(new SuppressRefRowAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REF_ADD"), row, true));
            menu.add(item);
            item = new JMenuItem(new SuppressRefRowAction(RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_REF_ADD"), row, false));
            menu.add(item);
            item = new JMenuItem(new RemoveSuppressRefRowAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REF_REMOVE"), row));
            menu.add(item);
            menu.addSeparator();
            item = new JMenuItem(new SuppressAllRowsAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ALL_ROWS")));
            menu.add(item);
            item = new JMenuItem(new UnsuppressAllRowsAction(RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ALL_ROWS")));
            menu.add(item);
            // Passing -1 makes this item clear all user suppress marks.
            item = new JMenuItem(new RemoveSuppressRefRowAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REVERT_ROWS"), -1));
            menu.add(item);
            item.setEnabled(masterModel.isAnyUserSuppressRow());
            menu.show(meTable, x, y);
            
          }
          
          public void doMousePopupTrigger(MouseEvent me) {
            int x = me.getX();
            int y = me.getY();
            Point clickPoint = new Point(x, y);
            int row = meTable.rowAtPoint(clickPoint);
            int col = meTable.columnAtPoint(clickPoint);
            // If the clicked row is already selected the current multi-row selection is kept, so
            // menu actions cover all selected rows; otherwise the selection collapses to the
            // clicked row.
            if (!getSelectionModel().isSelectedIndex(row)) {
              setRowSelectionInterval(row, row);
              changeSelection(row, col, false, false);
            }
            if (col == 0) {
              popupMenuRef(row, x, y);
            }  else {
              popupMenuVariant(row, x, y);
            }
          }
                
          @Override
          public void mousePressed(MouseEvent me) {
            // Equality with BUTTON3_MASK means the menu opens only for a right-press with no
            // modifier keys held.
            if (me.getModifiers() == MouseEvent.BUTTON3_MASK) {
              doMousePopupTrigger(me);
            }
          }
 
        });
    }
   
    final public void addHeaderListeners() {
        // Listener on the table header: a right-press opens a column menu with column-sort and
        // suppress-all items.
        getTableHeader().addMouseListener(new MouseAdapter() {
          
          public void popupMenu(int col, int x, int y) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new JLabel(masterModel.getRowHeaderColumnName(col)));
            menu.add(new JSeparator());
            JMenuItem item;
            // Only the max column offers sort items; every column gets revert-sort and the
            // suppress-all group.
            if (col == SampleVariantsLeftTableModel.maxCol) {
              menu.add(item = new JMenuItem(new SortMaxAction(RESOURCES.getString("VARIANTS_POPUP_SORT_ASC"), true)));
              menu.add(item = new JMenuItem(new SortMaxAction(RESOURCES.getString("VARIANTS_POPUP_SORT_DESC"), false)));
            }
            menu.add(item = new JMenuItem(new RemoveColSortsAction(RESOURCES.getString("VARIANTS_POPUP_SORT_REVERT"))));
            item.setEnabled(masterModel.isAnySortCol());
            menu.addSeparator();
            menu.add(item = new JMenuItem(new SuppressAllRowsAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_ALL_ROWS"))));
            menu.add(item = new JMenuItem(new UnsuppressAllRowsAction(RESOURCES.getString("VARIANTS_POPUP_UNSUPPRESS_ALL_ROWS"))));
            menu.add(item = new JMenuItem(new RemoveAllSuppressRowAction(RESOURCES.getString("VARIANTS_POPUP_SUPPRESS_REVERT_ROWS"))));
            item.setEnabled(masterModel.isAnyUserSuppressRow());
            menu.show(meTable, x, y);
            
          }
          
          public void doMousePopupTrigger(MouseEvent me) {
            int x = me.getX();
            int y = me.getY();
            Point clickPoint = new Point(x, y);
            // The header and table share column x positions, so the table's columnAtPoint resolves
            // the header click's column.
            int col = meTable.columnAtPoint(clickPoint);
            popupMenu(col, x, y);
          }
                
          @Override
          public void mousePressed(MouseEvent me) {
            if (me.getModifiers() == MouseEvent.BUTTON3_MASK) {
              doMousePopupTrigger(me);
            }
          }
 
        });
    }
    
    @Override
    final public void setTracker(MouseTracker tracker) {
      this.tracker = tracker;
    }
    
    /**
     * Restores default widths, dropping any widths the user set by dragging.
     */
    final public void reset() {
      initColWidths();
    }

    /**
     * Swing rebuilds column settings when the model changes, so widths and renderers are reapplied
     * after the default handling.
     */
    @Override
    final public void tableChanged(TableModelEvent e) {
      super.tableChanged(e);
      setupColumns();
    }
    
    /**
     * Columns 0 and 1 get 75 pixels; the max column gets the cell renderer's own width, so
     * cellRenderer must already exist.
     */
    private void initColWidths() {
      colWidths = new int[3];
      for (int i = 0; i < 2; i++) {
        colWidths[i] = 75;
      }
      colWidths[SampleVariantsLeftTableModel.maxCol] = cellRenderer.getJustMyWidth();
    }
    
    @Override
    final public void resetMaxColWidth() {
      colWidths[SampleVariantsLeftTableModel.maxCol] = cellRenderer.getJustMyWidth();
    }
    
    /**
     * Falls back to 75 pixels while no width array exists.
     */
    private int getColumnWidth(int i) {
      int answer;
      if (colWidths == null) {
        answer = 75;
      } else {
        answer = colWidths[i];
      }
      return answer;
    }
    
    
  @Override
  final public Dimension getPreferredScrollableViewportSize() {
    // Keeps the inherited height but sets the width to the sum of stored widths over the
    // row-header columns, e.g. 75 + 75 + the max column's width.
    Dimension d = new Dimension(super.getPreferredScrollableViewportSize());
    int defWidth = 0;
    for (int i = 0; i < masterModel.getRowHeaderColumnCount(); i++) {
      defWidth += getColumnWidth(i);
    }
    d.width = defWidth;
    return d;
  }
 
  /**
   * Until the constructor has created cellRenderer this skips column setup. A renderer width below
   * 2 also returns early, leaving the header renderer unchanged too.
   */
  final public void setupColumns() {
    TableColumnModel columns = getColumnModel();
    if (columns != null && cellRenderer != null) {
      int cellWidth = cellRenderer.getJustMyWidth();
      if (cellWidth < 2) {
        return;
      }
      int height = cellRenderer.getPreferredSize().height;
      setRowHeight(height);
      int tableWidth = getModel().getColumnCount();
      for (int i = 0; i < tableWidth; i++) {
        TableColumn c = columns.getColumn(i);
        // A small minimum lets columns be dragged narrow while the preferred width follows the
        // stored value.
        c.setMinWidth(4);
        c.setPreferredWidth(getColumnWidth(i));
        // Column index 2 draws with the cell renderer; the others use the label renderer.
        if (i == 2) {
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
  
  @Override
  final public void columnMarginChanged(ChangeEvent e) {
    // Margin changes not caused by a header drag have no resizing column and are ignored.
    final TableColumn resizingColumn = getTableHeader().getResizingColumn();
    if (resizingColumn == null) {
      return;
    }
    int whichCol = resizingColumn.getModelIndex();
    int newWidth = resizingColumn.getWidth();
    // Records the dragged width by model index, so the next setupColumns call keeps the user's
    // width.
    colWidths[whichCol] = newWidth;
    super.columnMarginChanged(e);
  }
  
  private void setupHeaders() {
    mouseHeader = new SampleVarTrackLeftHeader(this, getTableHeader());
  }
  
  @Override
  final public SampleVarTrackLeftHeader getMouseHeader(MouseTracker tracker) {
    mouseHeader.setTracker(tracker);
    return mouseHeader;
  }
  
  /**
   * Uses the main table's line count, so the tracker shows the same number of lines for both
   * tables.
   */
  final public int getNLines() {
    return masterTable.getNLines();
  }
  
  /**
   * Always empty; per-line labels are pushed to the tracker by setPrefix instead.
   */
  final public String getPrefix(int nline) {
    return "";
  }
  
  private void setPrefix(int nline, int cellCol) {
    String[] labels;
    if (cellCol == 0) {
      labels = mouseLabelsRef;
    } else if (cellCol == SampleVariantsLeftTableModel.varCol) {
      labels = mouseLabelsVar;
    } else {
      labels = SampleVariantsTable.MOUSE_LABELS_CELL;
    }
    if (nline < labels.length) {
      tracker.setPrefix(nline, labels[nline]);
    } else {
      tracker.setPrefix(nline, "");
    }
  }
  
  
  /**
   * Returns tracker text for line nline at pixel (px, py). The y coordinate alone fixes the row,
   * so x = 2 is used for rowAtPoint. Lines must be requested in order 0, 1, 2 for one cell,
   * because later lines read refrows and refsampcounts cached by earlier ones.
   */
  final public String p2s(int nline, int px, int py) {

    if (nline >= masterTable.getNLines()) {
      return "";
    }

    SampleVariantsLeftTableModel tm = (SampleVariantsLeftTableModel) getModel();
    int cellCol = tm.getRawColFromPixel(this, px);
    int cellRow = this.rowAtPoint(new Point(2, py));
    if (cellCol < 0 || cellCol > tm.getColumnCount() || cellRow < 0 || cellRow > tm.getRowCount()) {
      return "";
    }
    int rawRow = masterModel.getRawRow(cellRow);
    setPrefix(nline, cellCol);
    // A non-null value that is not a tuple is shown as raw text with a TBD marker; a tuple or null
    // goes to the main table's cell formatter.
    if (cellCol == SampleVariantsLeftTableModel.maxCol) {
      Object cellVal = masterModel.getRowHeaderValueAt(cellRow, cellCol);
      if (cellVal != null && !(cellVal instanceof DetectedSampleVariantTuple)) {
        return "TBD:" + cellVal.toString();
      } else {
        DetectedSampleVariantTuple tuple = (DetectedSampleVariantTuple) cellVal;
        return masterTable.cell2s(nline, tuple);
      }
    } else {
      if (cellCol == 0) {
        if (nline == 0) {
          refrows = masterModel.getRowsForReference(rawRow);
          int refVarCount = masterModel.getReferenceVariantCount(rawRow);
          return SampleVariantsCellRenderer.fmtDenom(refVarCount);
        } else if (nline == 1) {
          refsampcounts = masterModel.countSamplesForRows(refrows);
          return SampleVariantsCellRenderer.fmtDenom(refsampcounts[0]);
        } else if (nline == 2) {
          return SampleVariantsCellRenderer.fmtDenom(refsampcounts[1]);
          } else {
            return "";
        }
      } else {
        if (nline == 0) {
          refrows = new ArrayList<>();
          refrows.add(rawRow);
          refsampcounts = masterModel.countSamplesForRows(refrows);

          return SampleVariantsCellRenderer.fmtDenom(refsampcounts[0]);
        } else if (nline == 1) {
          return SampleVariantsCellRenderer.fmtDenom(refsampcounts[1]);
        } else {
          return "";
        }
      }
    }
  }
  
}
