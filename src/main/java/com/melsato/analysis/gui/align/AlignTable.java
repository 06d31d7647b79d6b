/*
 * A Swing table draws an alignment group one base per cell, with fixed-width, grid-less columns
 * sized from the current font. A left click on a cell or header selects the column, stores it as a
 * raw model column, repaints the histogram and scrolls the plot to it. A right click builds a
 * popup whose nested actions drill down to flowgrams or a consensus tab, add or remove a base
 * filter through GlobalAlignTab, run an external signal-distribution lookup, or show read
 * properties. The model maps visible columns to raw columns, and every action stores raw indices.
 * p2s, getNLines and getPrefix feed mouse-tracking text whose line layout comes from
 * AlignHistogram.mouseLabels.
 */
package com.melsato.analysis.gui.align;

import com.melsato.ExternalCommand;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.project.NucleotideSequence;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.view.cells.PopupSequenceEditor;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AlignMeta;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.SffWellFlowgram;
import com.melsato.analysis.gui.util.BasicDialog;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.analysis.gui.util.MTrackTableHeader;
import com.melsato.analysis.gui.util.MouseTrackable;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.StandardDialog;
import com.melsato.ui.action.ActionBarFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A JTable showing one base per cell of an alignment group.
 * A left click selects a column and scrolls the plot to it;
 * a right click opens a popup menu with drill-down, filter,
 * signal distribution and properties actions.
 */

public class AlignTable
    extends JTable
    implements MouseTrackable{
	private static final Log LOG = LogFactory
			.getLog(AlignTable.class);
	private static final Resources RESOURCES = ResourceFactory
			.get(AlignTable.class);
	
  private GlobalAlignTab galignTab;
  private int columnWidth;
  private int currentRawColumn;
  private MTrackTableHeader mouseHeader;
  private boolean columnSelectionAdjusting;

  /**
   * Constructs an <code>AlignTable</code> on the given model,
   * with fixed-width columns, no grid lines and mouse/key
   * listeners on both the table and its header.
   */
  public AlignTable(GlobalAlignTab galignTab, AlignTableModel alignTableModel) {
	// The model must be in place before setRowColumnDimensions runs, since column widths are
	// applied to each model column. setupHeaders also strips the table's own mouse listeners, so
	// the table's listener is added afterwards, at the end of the constructor.
	super(alignTableModel);
    setGAlignTab(galignTab);
    // Cell selection enables both row and column selection, which isCellSelected below relies on
    // to highlight a whole row or column.
    setCellSelectionEnabled(true);
    setIntercellSpacing(new Dimension(0,0));
    setSelectionForeground(Color.WHITE);
    setRowColumnDimensions();
    setupHeaders();

    setShowHorizontalLines(false);
    setShowVerticalLines(false);

    setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    setMouseListeners(this);
    setKeyListeners(this);
  }
  
  /**
   * Pixel width shared by every column, set by setRowColumnDimensions; zero until that method has
   * run with a font.
   */
  public final int getColumnWidth() {
	  return columnWidth;
  }
  
  private void setupHeaders() {
	  JTableHeader header = getTableHeader();
	  header.setDefaultRenderer(new AlignTableRenderer(this, true));
	  header.setResizingAllowed(false);
	  header.setReorderingAllowed(false);
	  setMouseListeners(header, true);
	  setKeyListeners(header, true);
	  // The header tracker is built after the header listeners are installed and is handed back to
	  // mouse-tracking code through getMouseHeader.
	  setMouseHeader(new MTrackTableHeader(this, header));
  }

  public final MTrackTableHeader getMouseHeader() {
  	return mouseHeader;
  }

  public final void setMouseHeader(MTrackTableHeader mouseHeader) {
  	this.mouseHeader = mouseHeader;
  }

  public final void setGAlignTab(GlobalAlignTab galignTab) {
    this.galignTab = galignTab;
  }

  public final GlobalAlignTab getGAlignTab() {
    return galignTab;
  }

  // column widths and renderers are reapplied whenever the model changes
  public final void tableChanged(TableModelEvent e) {
    super.tableChanged(e);
    setRowColumnDimensions();
  }

  public final void scrollPlotTo(int visCol) {
    // The tab is hidden while the plot scrolls and shown again afterwards, so the scroll is
    // applied before the tab is redrawn.
    galignTab.setVisible(false);
    galignTab.scrollPlotTo(visCol);
    galignTab.setVisible(true);
  }

  /**
   * Unlike JTable's default, which needs both the row and the column to be selected, a cell counts
   * as selected when either its row or its column is. So selectColumn highlights the whole column,
   * and selectRowColumn highlights a cross through the clicked cell.
   */
  public final boolean isCellSelected(int row, int column) {
    if (!getRowSelectionAllowed() && !getColumnSelectionAllowed()) {
      return false;
    }
    return (!getRowSelectionAllowed() || isRowSelected(row) ||
            !getColumnSelectionAllowed() || isColumnSelected(column));

  }

  /**
   * Clamps i into [a, b]; for example limit(-1, 0, 9) is 0 and limit(15, 0, 9) is 9.
   */
  private int limit(int i, int a, int b) {
    return Math.min(b, Math.max(i, a));
  }

  /**
   * Replaces JTable's repaint on column selection changes. While a drag is adjusting, each event
   * repaints. The single non-adjusting event that ends the drag only resets the flag and returns.
   * For example, events adjusting, adjusting, final repaint twice and then skip once. A lone
   * non-adjusting event with the flag clear still repaints.
   */
  public final void columnSelectionChanged(ListSelectionEvent e) {
    boolean isAdjusting = e.getValueIsAdjusting();
    if(columnSelectionAdjusting && !isAdjusting)  {
      columnSelectionAdjusting = false;
      return;
    }
    columnSelectionAdjusting = isAdjusting;

    // An empty table has no cell rectangles, so nothing is repainted.
    if(getRowCount() > 0 && getColumnCount() > 0) {
    	int firstIndex = limit(e.getFirstIndex(), 0, getColumnCount()-1);
    	int lastIndex = limit(e.getLastIndex(), 0,  getColumnCount()-1);
    	int minRow = 0;
    	int maxRow = getRowCount() -1;
    	// The top cell of the first column united with the bottom cell of the last column covers
    	// every row of every column between them.
    	Rectangle firstColumnRect = getCellRect(minRow, firstIndex, false);
    	Rectangle lastColumnRect = getCellRect(maxRow, lastIndex, false);
    	Rectangle dirtyRegion = firstColumnRect.union(lastColumnRect);
    	repaint(dirtyRegion);
    }
  }

  public final void selectColumn(int col) {
    // The raw column is stored before the selection changes, so the histogram repaint triggered
    // there already sees the new column.
    setCurrentColumn(col);
    clearSelection();
    setColumnSelectionInterval(col, col);
  }

  public final void selectRowColumn(int row, int col) {
    setCurrentColumn(col);
    clearSelection();
    setRowSelectionInterval(row, row);
    setColumnSelectionInterval(col, col);
  }

  public final AlignTableModel getAlignTableModel() {
    return (AlignTableModel) getModel();
  }

  /**
   * Converts the visible index to a raw column through the model, so the stored position refers to
   * the model's raw columns and not to what is currently displayed.
   */
  private void setCurrentColumn(int visCol) {
    setCurrentRawColumn(getAlignTableModel().getRawColumn(visCol));
  }

  public final int getCurrentRawColumn() {
    return currentRawColumn;
  }

  private void setCurrentRawColumn(int currentRawColumn) {
    this.currentRawColumn = currentRawColumn;
    galignTab.getHistogram().repaint();
  }

  /**
   * Recomputed from the raw column on each call, so the visible index follows whatever mapping the
   * model currently has.
   */
  public final int getCurrentColumn() {
    return getAlignTableModel().getVisibleColumn(currentRawColumn);
  }

  public final void setKeyListeners(JComponent jc) {
	  setKeyListeners(jc, false);
  }
  
  public final void setKeyListeners(JComponent jc, boolean isHeader) {
	final AlignTable thisTable = this;

	// Escape clears the whole table selection whether the key reaches the table or its header; the
	// header variant behaves the same.
	jc.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
          thisTable.clearSelection();
        }
      }
    });
    
  }


  public final void setMouseListeners(JComponent jc) {
	  setMouseListeners(jc, false);
  }
  
  /**
   * Set mouse listeners. A left click selects the column and
   * scrolls the plot to it; a right click opens the options
   * popup menu for the clicked cell or header.
   */
  public final void setMouseListeners(JComponent jc, boolean isHeader) {
    // These loops always strip every mouse and mouse-motion listener from the table itself,
    // whatever jc is, including the ones the look and feel installed. The header's listener from
    // setupHeaders survives because it is registered on the header.
    for (MouseListener ml : getMouseListeners()) {
      removeMouseListener(ml);
    }
    for (MouseMotionListener mml : getMouseMotionListeners()) {
      removeMouseMotionListener(mml);
    }

    ToolTipManager toolTipManager = ToolTipManager.sharedInstance(); // tooltips
    // Registering jc with the shared manager lets it show tooltips.
    toolTipManager.registerComponent(jc);
    
    final AlignTable thisTable = this;

    jc.addMouseListener(new MouseAdapter() {
    	// A left click selects the column, then scrolls the plot to it.
    	public void doSetPositionTrigger(int row, int col, int trueCol, int x, int y, boolean isHeader) {
    		selectColumn(col);
    	    scrollPlotTo(col);
    	}
    	
    	// Builds a fresh popup on each right click. A header click selects the column; a cell
    	// click selects its row and column.
    	public void doProvideOptionsTrigger(int row, int col, int trueCol, int x, int y, boolean isHeader) {
    		AlignTableModel tableModel = getAlignTableModel();
            AlignGroup gAlign = tableModel.getAlignGroup();
            
            if (isHeader) {
            	selectColumn(col);
            }
            else {
              selectRowColumn(row, col);
            }
            JPopupMenu menu = new JPopupMenu();
            if (isHeader) {
            	// On a header there is no row to drill into, so the drill-down item is shown
            	// disabled, with empty tab and line and raw column 0.
            	String label = gAlign.isAlignmentofIndividualReads() ?
            			RESOURCES.getString("CG_ALIGN_POPUP_DRILL_FLOWGRAM")
            			: RESOURCES.getString("GALIGN_POPUP_DRILL_CONSENSUS");
                OpenConsensusAction act = new OpenConsensusAction(label, null, null, 0);
                act.setEnabled(false);
                menu.add(new JMenuItem(act));
            }
            else {
            	// The row's line is looked up through the model's raw row, not the visible row
            	// index.
            	AlignLine consAlign = gAlign.getOtherAlignLine(tableModel.getRawRow(row));
            	AlignMeta meta  = consAlign.getMeta();
            	
            	String rowLabel = gAlign.isAlignmentofIndividualReads() ? // full read name in flowgram
            							meta.getName() : "" + meta.getConsId();

            	// Alignments of individual reads drill into the flowgrams tab for the read, named
            	// in full. Otherwise the row is a consensus, labelled by its consensus id, and
            	// opens at the clicked raw column.
            	if (gAlign.isAlignmentofIndividualReads())
            	{
            		menu.add(new JMenuItem(new OpenFlowgramsAction(RESOURCES.getString("CG_ALIGN_POPUP_DRILL_FLOWGRAM")
            				+ " " + rowLabel,
                    new ReadSpecifier(meta.getName(),
            				meta.getReadData()), 
            				getGAlignTab() )));
            	}
            	else {
            		// for alignments of consensus sequences only
            		menu.add(new JMenuItem(
            				new OpenConsensusAction(
            						RESOURCES.getString("GALIGN_POPUP_DRILL_CONSENSUS")
            						+ " " + rowLabel,
            						getGAlignTab(), consAlign, tableModel.getRawColumn(col))));
            	}
            }
            menu.add(new JSeparator());
            // A column without a filter offers one select item per base; a filtered column offers
            // a single remove item instead.
            String currentFilter = tableModel.getColumnFilter(col);
            if (currentFilter == null) {
            	String selectLabelPrefix = (
            			tableModel.isInclusiveFiltering() ?
            					RESOURCES.getString("GALIGN_INCLUSIVE_SELECT")
            					: RESOURCES.getString("GALIGN_SELECT"))
						+ " "
						+ RESOURCES.getString("GALIGN_AT_POSITION") + " "
						+ gAlign.getPosnLabel(trueCol) + ": ";

            	Object [] nucs = tableModel.getColumnBases(col);
            	boolean somethingAdded = false;
            	if(nucs != null) {
            		for(Object nuc: nucs) {
            			// A negative fraction means no composition value, so the percentage is
            			// left off. Otherwise, for example, 0.25 becomes 100 × 0.25 = 25,
            			// formatted by DFMT_2.
            			float val = (float) tableModel.getCompositionFraction(col, nuc);
            			String filterLabel = selectLabelPrefix
            					+ nuc + (val >= 0 ? "  ("
            							+ AllGlobal.DFMT_2.format(100.0 * val)
            							+ "%)"
            							: "");
            			JMenuItem item = new JMenuItem(new FilterMenuItemAction(
            					filterLabel,
            					row, tableModel.getRawColumn(col), (String)nuc, thisTable, getGAlignTab()));
            			menu.add(item);
            			somethingAdded = true;
            		}
            	}
            	if(!somethingAdded) { // no bases to select in this column
            		// When the column has no bases, only the label prefix is shown, as a disabled
            		// item carrying no tab or table.
            		FilterMenuItemAction dummyAction = new FilterMenuItemAction(selectLabelPrefix, 0, 0, null, null, null);
            		dummyAction.setEnabled(false);
            		menu.add(dummyAction);
            	}
            }
            else {
            	String removeLabelPrefix = RESOURCES.getString("GALIGN_REMOVE") + " "
            	+ RESOURCES.getString("GALIGN_AT_POSITION") + " " + gAlign.getPosnLabel(trueCol) + ": ";

            	// Null as the filter string asks doAddFilter to drop this column's filter,
            	// matching the null that the remove dialog passes to addOneFilter.
            	JMenuItem item = new JMenuItem(new FilterMenuItemAction(
            			removeLabelPrefix + currentFilter,
            			row, tableModel.getRawColumn(col), null, thisTable, getGAlignTab()));
            	menu.add(item);
            }

            PropertiesMenuItemAction propAction = new PropertiesMenuItemAction(
            		RESOURCES.getString("GALIGN_PROPERTIES"),
            		row, tableModel.getRawColumn(col),
            		thisTable, getGAlignTab()
            	);
            
            // A header click has no cell value, so the signals action gets a null base and is run
            // without a base option.
            SignalsMenuItemAction signalsAction = new SignalsMenuItemAction(
            		RESOURCES.getString("GALIGN_SIGNALDIST"),
            		isHeader ? null : (String) tableModel.getValueAt(row, col),
            		row, tableModel.getRawColumn(col),
            		thisTable, getGAlignTab()
            	);
            
            menu.add(new JSeparator());
            menu.add(signalsAction);
            menu.add(propAction);

            // The popup opens at the right edge of the clicked cell or header. For a cell it opens
            // just below the cell; for a header it opens at the mouse height.
            Rectangle cellRect = isHeader ? thisTable.getTableHeader().getHeaderRect(col) :
                thisTable.getCellRect(row, col, true);
            int xPopup = cellRect.x + cellRect.width;
            int yPopup = isHeader ? y : cellRect.y + cellRect.height;

            menu.show(jc, xPopup, yPopup);
    	}
    	
    	// Row is 0 for headers because the header has a single row. The isHeader used here is the
    	// one passed to setMouseListeners, fixed when the listener is made.
    	public void doMouseTrigger(MouseEvent me) {
	        int x = me.getX();
	        int y = me.getY();
	        Point clickPoint = new Point(x, y);
	        int row = isHeader ? 0 : thisTable.rowAtPoint(clickPoint);
	        int col = isHeader ? thisTable.getTableHeader().columnAtPoint(clickPoint) :
	          thisTable.columnAtPoint(clickPoint);

	          AlignTableModel tableModel = getAlignTableModel();
	          int trueCol = tableModel.getRawColumn(col);

	          if (row == -1 || col == -1) {
	              // click outside the cells
	          } else if (me.getModifiers() == InputEvent.BUTTON1_MASK) {
	            doSetPositionTrigger(row, col, trueCol, x, y, isHeader);
	          } else if (me.getModifiers() == InputEvent.BUTTON3_MASK) {
	            doProvideOptionsTrigger(row, col, trueCol, x, y, isHeader);
	          }
    	}

      public void mousePressed(MouseEvent me) {
        if (!thisTable.isEnabled()) {
          return;
        }
        // Taking focus on each press lets the Escape key listener receive the next key event.
        thisTable.grabFocus();
        doMouseTrigger(me);
      }
    });
  }

  /**
   * Builds a short summary of the active column filters,
   * e.g. "(2 selected: A@12, G@40)", truncated with "..."
   * once it gets long.
   */
  public final String makeFilterLabelList() {
	// The example above assumes labels such as 12 and 40. Entries come in HashMap order, so they
	// are not sorted by position.
	AlignTableModel tableModel = getAlignTableModel();
	AlignGroup gAlign = tableModel.getAlignGroup();
	HashMap<Integer, String> filteredCol = tableModel.getRawColumnFilters();
	StringBuilder answer = new StringBuilder();
	answer.append('(');
	int stopAt = 150;
	if (filteredCol == null || filteredCol.size() == 0) {
		answer.append(RESOURCES.getString("GALIGN_NO_FILTERS")).append(')');
	    return answer.toString();
	}
	answer.append(filteredCol.size()).append(" selected: ");
	int count = 0;
	for (Map.Entry<Integer, String> entry : filteredCol.entrySet()) {
	  int rawCol = entry.getKey();
	  String charVal = entry.getValue();
	  answer.append(charVal).append('@').append(gAlign.getPosnLabel(rawCol));
	  count++;
	  // A separator is added after every entry except the last, before the length check.
	  if (count < filteredCol.size()) {
	    answer.append(", ");
   	  }
	  // The length is checked after each entry and separator, so the text can pass 150 characters
	  // by one entry. A cut after a separator reads like ", ...)".
	  if (answer.length() >= stopAt) {
		answer.append("...");
		break;
    	}
    }
	answer.append(')');
	return answer.toString();
  }

  /**
   * Shows a dialog listing the active filters so that some or
   * all of them can be removed, or a popup saying there are none.
   */
  public final void popupAllFilterMenu(Point where) {
    AlignTableModel tableModel = getAlignTableModel();
    AlignGroup gAlign = tableModel.getAlignGroup();
    HashMap<Integer, String> filteredCol = tableModel.getRawColumnFilters();
    // With no filters, only a popup with a label is shown at the given point on the tab.
    if (filteredCol == null || filteredCol.size() == 0) {
      JPopupMenu menu = new JPopupMenu();
      menu.add(new JLabel(RESOURCES.getString("GALIGN_NO_FILTERS")));
      menu.setLocation(where.x, where.y);
      menu.show(galignTab, where.x, where.y);
      return;
    }

    // Raw columns are sorted so that list index i maps to filteredCols.get(i) when selected
    // indices are read back.
    ArrayList<Integer> filteredCols = new ArrayList<Integer>(filteredCol.keySet());
    Collections.sort(filteredCols);
    Vector<String> listLabels = new Vector<String>();
    for (Integer rawColKey : filteredCols) {
      String charVal = filteredCol.get(rawColKey);
      String listEntry = charVal + " " + RESOURCES.getString("GALIGN_AT_POSITION") +
      		" " + gAlign.getPosnLabel(rawColKey.intValue());
      listLabels.add(listEntry);
    }

    JPanel inwin = new JPanel(new BorderLayout());
    inwin.add(new JLabel(
    		RESOURCES.getString("GALIGN_RESET_FILTER_HINT")
    		, SwingConstants.CENTER), BorderLayout.NORTH);
    JList jlist = new JList(listLabels);
    jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    JScrollPane scroller = new JScrollPane(jlist);
    inwin.add(scroller, BorderLayout.CENTER);
    // The remove-all button carries its own action on the tab. The OK button is relabelled to
    // remove only the selected entries, which are read right after showIt returns.
    BasicDialog dialog = new BasicDialog(JOptionPane.getFrameForComponent(this),
      RESOURCES.getString("GALIGN_REMOVE_MENU_TITLE"), inwin, true);
    JButton okButton = dialog.addOK(null);
    okButton.setText(RESOURCES.getString("GALIGN_REMOVE_SELECTED"));
    dialog.addButton(new RemoveAllFilterAction(RESOURCES.getString("GALIGN_REMOVE_ALL")+" ", galignTab));
    dialog.showIt(BasicDialog.PLACE_AT_MOUSE);
    if (dialog.isClickedOK()) {
      int [] selectIndices = jlist.getSelectedIndices();
      if(selectIndices == null || selectIndices.length == 0)
        return; // nothing selected
      int firstSelect = selectIndices[0];
      // The first selected raw column is passed to the adapter as its target column.
      final int targetColumn = filteredCols.get(firstSelect);
      new ComputeOnAlignTableAdapter(galignTab, targetColumn) {
        public void compute(AlignTableModel atm) throws InterruptedException {
          // Each selected column's filter is cleared with a null value, and addFilterEnd is called
          // once after the whole batch, not per column.
          for (int i = 0; i < selectIndices.length; i++) {
            int rawCol = filteredCols.get(selectIndices[i]);
            atm.addOneFilter(rawCol, null);
          }
          atm.addFilterEnd(true);
        }
      }.run();
      return;
    }
  }

  /**
   * The prototypes are every symbol a cell is expected to show, so the widest of them sets the
   * column width.
   */
  public final void setRowColumnDimensions() {
    setRowColumnDimensions(
    	new String [] {
    			"A", "C", "G", "T", "N", "-"});

  }
  /**
   * Magic number is 2 pixels slop.  This establishes
   * row height, and each column width, based on the
   * current font used by this table and the widest
   * of the given cell prototypes.
   */
  public final void setRowColumnDimensions(String [] cellPrototypes) {
	// A missing column model or font leaves the sizes unchanged, which can happen while the
	// superclass constructor is still running.
	TableColumnModel columns = getColumnModel();
    if (columns == null) {
      return;
    }
    int tableWidth = getModel().getColumnCount();
    Font font = getFont();
    if (font == null) {
      return;
    }
    FontMetrics fm = getFontMetrics(font);
    // The row height drops the font descent and adds 2 pixels. For example, height 15 with descent
    // 3 gives 14.
    setRowHeight(fm.getHeight() - fm.getDescent() + 2);

    int maxWidth = 0;
    for (String nuc : cellPrototypes) {
      int width = SwingUtilities.computeStringWidth(fm, nuc);
      if (width > maxWidth) {
        maxWidth = width;
      }
    }
    // The widest prototype plus 2 pixels; for example, widest 8 gives 10. Min, max and preferred
    // widths are all set to this value, so the columns cannot be resized.
    columnWidth = maxWidth + 2;
    for (int i = 0; i < tableWidth; i++) {
      TableColumn c = columns.getColumn(i);
      c.setMinWidth(columnWidth);
      c.setMaxWidth(columnWidth);
      c.setPreferredWidth(columnWidth);
      c.setCellRenderer(new AlignTableRenderer(this, false));
    }
  }

  /**
   * @return the status text of line <code>nline</code> for the
   * column at <code>(px,py)</code>: the position label and reference
   * base for line 0, the depth for the last line, and the composition
   * percentage otherwise. Returns "" when there is no information.
   */
  public final String p2s(int nline, int px, int py) {
    // The tab is checked because this can be called before the constructor has stored it.
    if (galignTab == null) {
      return "";
    }
    int col = columnAtPoint(new Point(px, py));
    if (col== -1) {
      return "";
    }
    AlignTableModel tableModel = getAlignTableModel();
    if (col >= tableModel.getColumnCount()) {
      return "";
    }
    int trueCol = tableModel.getRawColumn(col);

    if (nline == 0) {
      AlignLine al = tableModel.getAlignGroup().getRefseqAlignLine();
      return tableModel.getAlignGroup().getPosnLabel(trueCol) + ' ' +
          al.getValueAt(trueCol);
    }
    // The last label line shows the model's depth at the visible column.
    if (nline == AlignHistogram.mouseLabels.length - 1) {
      return AllGlobal.DFMT_0.format(tableModel.getDepthAt(col));
    }
    else {
      int varIdx = nline - 1;
      float val = (float) tableModel.getCompositionFraction(col,
          AlignHistogram.VARIATION_LABELS[varIdx]);
      if (val >= 0) {
        return AllGlobal.DFMT_2.format(100.0 * val);
      }
      return "";
    }
  }

  /**
   * The number of status lines and their prefixes both come from AlignHistogram.mouseLabels, so
   * nline passed to getPrefix must be below that length.
   */
  public final int getNLines() {
    return AlignHistogram.mouseLabels.length;
  }

  public final String getPrefix(int nline) {
    return AlignHistogram.mouseLabels[nline];
  }

  public final String toString() {
    return "AlignTable";
  }

  /**
   * Menu action that sets or clears one raw column's filter on the tab; a null filter string
   * clears it.
   */
  static class FilterMenuItemAction
      extends AbstractAction {

    private String filterString;
    private AlignTable table;
    private int rawCol;
    private GlobalAlignTab galignTab;

    public FilterMenuItemAction(String label, int row, int rawCol, String filterString, AlignTable table,
    	GlobalAlignTab galignTab) {
      super(label);
      this.filterString = filterString;
      this.table = table;
      this.rawCol = rawCol;
      this.galignTab = galignTab;
    }

    public void actionPerformed(ActionEvent e) {
      galignTab.doAddFilter(rawCol, filterString);
    }
  }

  /**
   * Menu action that opens the consensus tab for one alignment line at a raw column.
   */
  static class OpenConsensusAction
      extends AbstractAction {
    private AlignLine consAlign;
    private GlobalAlignTab gAlignTab;
    private int rawCol;

    public OpenConsensusAction(String label, GlobalAlignTab gAlignTab, AlignLine consAlign, int rawCol) {
      super(label);
      this.consAlign = consAlign;
      this.gAlignTab = gAlignTab;
      this.rawCol = rawCol;
    }

    public void actionPerformed(ActionEvent e) {
      MainFrameFactory.populateConsensusTab(gAlignTab, consAlign, rawCol);
    }
  }

  static class OpenFlowgramsAction
      extends AbstractAction {
    private ReadSpecifier readSpec;
    private GlobalAlignTab driver;

    public OpenFlowgramsAction(String label, ReadSpecifier readSpec, GlobalAlignTab driver) {
      super(label);
      this.readSpec = readSpec;
      this.driver = driver;
    }

    public void actionPerformed(ActionEvent e) {
      // The flowgrams tab is brought to the top before it is filled with the read.
      AllGlobal.tabManager.toTop(RESOURCES.getString("TAB_FLOWGRAMS"));
      MainFrameFactory.populateFlowgramsTab(readSpec, driver);
    }
  }

  /**
   * Menu action that shows FASTA text for the clicked row in a resizable dialog with only a close
   * button.
   */
  static class PropertiesMenuItemAction
      extends AbstractAction {

    private GlobalAlignTab galignTab;
    private AlignTable table;
    private String label;
    private int col;
    private int row;

    public PropertiesMenuItemAction(String label, int row, int rawCol, AlignTable table,
    	GlobalAlignTab galignTab) {
    	super(label);
    	this.label = label;
    	this.table  = table;
    	this.row = row;
    	col = rawCol;
    	this.galignTab = galignTab;
    }
   
    public void actionPerformed(ActionEvent e) {
    	// The line is fetched by the row index given to the constructor.
    	AlignLine alignment = table.getAlignTableModel().getAlignmentAt(row);
    	AlignMeta meta = alignment.getMeta();
    	String readName = meta.getName();
    	// A name starting with "CON_" marks a consensus line, and strand -1 marks a
    	// reverse-complement alignment.
    	boolean isConsensus = readName.startsWith("CON_");
    	boolean isRevComp = meta.getStrand() == -1;

    	StringWriter sw = new StringWriter();
    	PrintWriter psw = new PrintWriter(sw);
    	if (isConsensus) {
    		int readCount = alignment.getReadDepth();
    		// A consensus line shows only its ungapped bases with its read count, wrapped at 50
    		// characters per line.
    		NucleotideSequence.printFasta(psw, readName,
    			"ungapped consensus of " + readCount + (isRevComp ? " reverse " : " forward ") + (readCount == 1 ? "read" : "reads")
    			+ ", ",
    			alignment.getUngapped(), 50);
    	}
    	else {
    		try {
    			ReadData readData = meta.getReadData();
    			File readSffFile =
    				AmpGlobal.getCurrentProject().getSffFile(new ReadSpecifier(readName, readData));

    			SffWellFlowgram readFlowgram = new SffWellFlowgram(readName, readSffFile);
    			readFlowgram.load();
    			if (readFlowgram.isLoaded()) {
    				int leftClip = meta.getLeftClip();
    				int queryStart = meta.getQueryCoordsBegin();
    				int queryEnd = meta.getQueryCoordsEnd();
    				// Offsets into the untrimmed read are the query coordinates shifted by the
    				// left clip minus 2; on the reverse strand, end and begin swap roles. For
    				// example, forward with leftClip 5, begin 1 and end 100 gives 4 and 103. The
    				// prefix is then bases 0 to 3, the insert is bases 4 to 103, and the suffix
    				// runs from 104.
    				int rawStartOffset = isRevComp ? queryEnd + leftClip-2 : queryStart+leftClip-2;
    				int rawEndOffset =  isRevComp ? queryStart + leftClip-2 : queryEnd+leftClip-2;
    				String rawSequence = readFlowgram.getUntrimmedBases();
				    String rawPrefix = rawSequence.substring(0, rawStartOffset);
    				String rawSuffix = rawSequence.substring(rawEndOffset+1);
    				String rawInsert = rawSequence.substring(rawStartOffset, rawEndOffset+1);
    				// On the reverse strand, the 5' side as aligned is the reverse complement of
    				// the raw suffix, and the 3' side is the reverse complement of the raw prefix.
    				String alignPrefix = isRevComp ?
    						new NucleotideSequence(rawSuffix).caseReverseComplement().getContents() :
    							rawPrefix;
    				String alignSuffix = isRevComp ?
    						new NucleotideSequence(rawPrefix).caseReverseComplement().getContents() :
    							rawSuffix;

    				// suffixes of the exported fasta names
    				final String alignStr = "_align";
    				final String prefix5 = "_5prime";
    				final String suffix3 = "_3prime";
    				final String rc = "_rc";
    				psw.println("Alignment data:" + (isRevComp ? " ** reverse complement of read ** " : ""));
    				int maxLen = 50;
    				NucleotideSequence.printFasta(psw, readName + (isRevComp ? rc : "") +alignStr,
    						"aligned ungapped bases," ,
    						alignment.getUngapped(), maxLen);
    				NucleotideSequence.printFasta(psw, readName + (isRevComp ? rc : "") +prefix5,
    						"unused 5' bases, as aligned,",
        					alignPrefix, maxLen);
    				NucleotideSequence.printFasta(psw, readName+ (isRevComp ? rc : "") +suffix3,
    						"unused 3' bases, as aligned,",
        					alignSuffix, maxLen);
    				// Reverse-strand reads also get the same three pieces in the read's own
    				// orientation.
    				if (isRevComp) {
    					psw.println();
    					psw.println("Data in read's orientation:");
    					NucleotideSequence.printFasta(psw, readName+alignStr,
    	    					"aligned ungapped bases, in read's orientation,",
    							rawInsert, maxLen);
    					NucleotideSequence.printFasta(psw, readName +prefix5,
    	    				    "unused 5' bases, in read's orientation,",
    	    					rawPrefix, maxLen);
    					NucleotideSequence.printFasta(psw, readName+ suffix3,
    	    				    "unused 3' bases, in read's orientation,",
    	    					rawSuffix, maxLen);
    				}
    				psw.println();
    				psw.println("Raw sequence data:");
    				NucleotideSequence.printFasta(psw, readName,
    				    "Raw Sequence, ",
    				    rawSequence, maxLen);
    			}
    			else {
    				psw.print("Unable to read data for " + readName);
    			}
    		}
    		catch(Throwable t) {
    			psw.print("Error retrieving data for read: " + readName);
    		}
    	}
    	psw.close();

    	// Rows are sized to the expected amount of output: 5 for a consensus, 15 for a forward
    	// read and 20 for a reverse read with its extra section.
    	JTextArea pane = new JTextArea(isConsensus ? 5 :
    		(isRevComp ? 20 : 15), 65);   // rows; columns
    	pane.setEditable(false);
    	pane.setFont(PopupSequenceEditor.SMALLFONT);
    	pane.setBackground(Colors454.TABLE_DATA_BG) ;
    	pane.setForeground(Colors454.TABLE_DATA_FG);

    	pane.append(sw.toString());
    	pane.setCaretPosition(0);
    	JScrollPane sPane = new JScrollPane(pane);
        StandardDialog dialog = new StandardDialog(
        		AllGlobal.mainFrame, readName + " " + label,
        		true) {
        	public Component[] getButtonBarElements() {
        		if (buttonBarElements == null) {
        			buttonBarElements = ActionBarFactory.create(
        					ActionBarFactory.BarType.Close,
        					new Action[] {closeAction},  getRootPane());
        		}
        		return buttonBarElements;
        	}
        };
        dialog.addForm(sPane, null);
        sPane.setVisible(true);
        dialog.setResizable(true);
	    dialog.setVisible(true);
	    if (dialog.isCommitted()) {
	    	return;
	    }
    }
  }

  /**
   * Menu action that runs an external command to print the flow signal distribution at a position,
   * in a dialog with only a close button.
   */
  static class SignalsMenuItemAction
  	  extends AbstractAction {

	    private GlobalAlignTab galignTab;
	    private AlignTable table;
	    private String label;
	    private int col;
	    private int row;
	    private String theBase; // may be null
	  
	    public SignalsMenuItemAction(
	    		String label, String theBase, 
	    		int row, int rawCol,
	    		AlignTable table,
	    		GlobalAlignTab galignTab) {
	      super(label);
	      this.label = label;
	      this.table  = table;
	      this.row = row;
	      col = rawCol;
	      this.theBase = theBase;
	      this.galignTab = galignTab;
	    }
	    
	    public String getPositionLabel() {
	    	return table.getAlignTableModel().getAlignGroup().getPosnLabel(col);
	    }
	    
	    public void printSignalInfo(PrintWriter psw) {
	    	String label = getPositionLabel();
	    	// Labels that contain a '.' are treated as insert positions, for which no lookup is
	    	// run.
	    	boolean isRefPosition = label.indexOf(".") == -1; // insert positions have a '.' in their label
	    	if (isRefPosition) {
	    	    File signalsFile = AmpGlobal.getCurrentProject().getSignalDistributionFile(
	    			galignTab.getSample(), galignTab.getReferenceSequence());
	    	    if (signalsFile.canRead()) {
	    	    	ExternalCommand loadSignalExec;
	    	    	
	    	    	// The base is passed with -b only when it occurs within "ACTG"; a null base, N
	    	    	// or gap runs the command for the position alone.
	    	    	if(theBase != null && "ACTG".indexOf(theBase) != -1) {
			    	    loadSignalExec = new ExternalCommand(new String []
						{ExternalCommand.resourceNameToFilePath(RESOURCES.getString("GETSIGNALDIST_CMD")), 
						"-b", theBase, label, signalsFile.getAbsolutePath()});
	    	    	}
	    	    	else {
	    	    	
			    	    loadSignalExec =
		    				new ExternalCommand(new String [] 
						{			              
				    			ExternalCommand.resourceNameToFilePath(RESOURCES.getString("GETSIGNALDIST_CMD")),
				    			label, signalsFile.getAbsolutePath()});
	    	    	}
	 		   	    try {
	    				loadSignalExec.run();
	    				BufferedReader lookupOutput = loadSignalExec.getCmdStdout();
	    			   	BufferedReader lookupError = loadSignalExec.getCmdStderr();
	    				// Stdout is read to its end and held, then stderr is read, so that an error on
	    				// stderr is seen before stdout is printed. Both reads end when the command
	    				// closes its streams.
	    				ArrayList<String> outLines = new ArrayList<String>();
	    				String line;
	   					while ((line = lookupOutput.readLine()) != null) {
	   						outLines.add(line);
	   					}
	    				
	    				// Any stderr output means the lookup failed. Its lines are printed and the
	    				// held stdout is discarded through the IOException, which is only logged.
	    				String errLine = lookupError.readLine();
	    				if (errLine != null) { // error on the command line
	    					psw.println("Encountered error looking up Flow Signal Distribution");
	    					do {
	    						psw.println(errLine);
	    					} while((errLine = lookupError.readLine()) != null);
	    					throw new IOException("Couldn't read flow signal information for position " + label);
	    				}
	   					for (String outLine : outLines) {
	   						psw.println(outLine);
	   					}
	    		    }
	    		    catch(IOException e) {
		 		   		LOG.error(e.getMessage());
	    		    }
	    		    finally {
	    		    	// The command is closed in every case, including after a failed read.
	    		    	loadSignalExec.close();
	    		    }
	    	    	   
	    	    }
	    	    else {
	    	    	LOG.debug("No readable file: " + signalsFile.getAbsolutePath());
	    	    	psw.println("Flow Signal data are unavailable.");
	    	    	// A missing file gets a hint to recompute. A file that exists but cannot be
	    	    	// read is only logged.
	    	    	if (!signalsFile.exists()) {
	    	        	psw.println("Try recomputing the project to generate this data.");
	    	    	}
	    	    	else {
	    	    		LOG.debug("Yet the file exists... something may be wrong with permissions");
	    	    	}
	    	    }
	    	}
	    	else {
	    		psw.println("Flow Signal data are not available at Insert Positions");
	    		psw.println("in the current software version");
	    	} 
	    }
	    
	    public void actionPerformed(ActionEvent e) {
	    	AlignLine alignment = table.getAlignTableModel().getAlignmentAt(row);
	    	AlignMeta meta = alignment.getMeta();
	    	String readName = meta.getName();
	    	
	    	StringWriter sw = new StringWriter();
	    	PrintWriter psw = new PrintWriter(sw);
	    	// All output is gathered in the string writer before the dialog is built, so the
	    	// external command has finished before anything is shown.
	    	printSignalInfo(psw);
	    	psw.close();
	
	    	JTextArea pane = new JTextArea(20, 85);   // rows; columns
	    	pane.setEditable(false);
	    	pane.setFont(PopupSequenceEditor.SMALLFONT);
	    	pane.setBackground(Colors454.TABLE_DATA_BG) ;
	    	pane.setForeground(Colors454.TABLE_DATA_FG);
	
	    	pane.append(sw.toString());
	    	pane.setCaretPosition(0);
	    	JScrollPane sPane = new JScrollPane(pane);
	        // The title uses the clicked position's label, not the read name.
	        StandardDialog dialog = new StandardDialog(
	        		AllGlobal.mainFrame, 
	        		"Flow Signal Distribution at " + getPositionLabel(),
	        		true) {
	        	
	        	public Component[] getButtonBarElements() {
	        		if (buttonBarElements == null) {
	        			buttonBarElements = ActionBarFactory.create(
	        					ActionBarFactory.BarType.Close,
	        					new Action[] {closeAction},  getRootPane());
	        		}
	        		return buttonBarElements;
	        	}
	        };
	        dialog.addForm(sPane, null);
	        sPane.setVisible(true);
	        dialog.setResizable(true);
		    dialog.setVisible(true);
		    if (dialog.isCommitted()) {
		    	return;
		    }
	    }
  }
}
