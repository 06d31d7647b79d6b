/*
 * Builds a sortable, multi-select Swing table for one kind of project data record inside a
 * FormLayout panel. Column descriptors become a TableColumnModel, and the supplied model is
 * wrapped in a TableSorter that the JTable uses as its model. ProjectPresenter column constants
 * fetch extra per-row values through it: the record itself, its tooltip and the comparators.
 * populate must run before the selection and scroll methods, since it calls createTable, which
 * assigns the table field they all read.
 */
package com.melsato.amplicons.view;

import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;
import com.melsato.None;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Predicate;
import com.melsato.Some;
import com.melsato.Transformer;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Validity;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.view.cells.MuxDesignChemistryCellRenderer;
import com.melsato.amplicons.view.cells.MuxDesignEncodingCellRenderer;
import com.melsato.amplicons.view.cells.SequenceBlueprintAdaptorPrimerLinkageCellRenderer;
import com.melsato.amplicons.view.cells.SequenceBlueprintMIDLinkageCellRenderer;
import com.melsato.amplicons.view.cells.SequenceBlueprintReadAdaptorOrderCellRenderer;
import com.melsato.amplicons.view.cells.VariantStatusCellRenderer;
import com.melsato.amplicons.view.model.ProjectDataRecordTableModel;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.table.sorter.TableSorter;
import com.melsato.ui.table.sorter.TableSorterColumnHeaderRenderer;
import com.melsato.ui.table.sorter.TableSorterHeaderMouseListener;
import com.melsato.ui.table.sorter.TableSorterImpl;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the generic GUI for all {@link PrimaryProjectDataRecord} types in the AmpliconProject 
 */
public class ProjectDataRecordTableView extends RocheBuilder{

	private static final Log LOG = LogFactory.getLog(ProjectDataRecordTableView.class);

	/**
	 * The three width helpers and applyCellEditor share one shape: a visitor whose None branch
	 * does nothing and whose Some branch sets the value. An absent setting therefore leaves the
	 * TableColumn default in place.
	 */
	private static void applyMinWidth(final Optional<Integer> minWidth, final TableColumn column){
        final OptionalVisitor<Object, Integer> visitor = new OptionalVisitor<Object, Integer>() {
            @Override
            public Object visitNone(final None<Integer> none) {
                return null;
            }

            @Override
            public Object visitSome(final Some<Integer> some) {
                column.setMinWidth(some.object());
                return null;
            }
        };
        minWidth.accept(visitor);
    }
	
	private static void applyPreferredWidth(final Optional<Integer> preferredWidth, final TableColumn column){
        final OptionalVisitor<Object, Integer> visitor = new OptionalVisitor<Object, Integer>() {
            @Override
            public Object visitNone(final None<Integer> none) {
                return null;
            }

            @Override
            public Object visitSome(final Some<Integer> some) {
                column.setPreferredWidth(some.object());
                return null;
            }
        };
        preferredWidth.accept(visitor);
    }
	
	private static void applyMaxWidth(final Optional<Integer> maxWidth, final TableColumn column){
        final OptionalVisitor<Object, Integer> visitor = new OptionalVisitor<Object, Integer>() {
            @Override
            public Object visitNone(final None<Integer> none) {
                return null;
            }

            @Override
            public Object visitSome(final Some<Integer> some) {
                column.setMaxWidth(some.object());
                return null;
            }
        };
        maxWidth.accept(visitor);
    }
    
    private static void applyCellEditor(final Optional<TableCellEditor> cellEditor, final TableColumn column){
        final OptionalVisitor<Object, TableCellEditor> visitor = new OptionalVisitor<Object, TableCellEditor>() {
            @Override
            public Object visitNone(final None<TableCellEditor> none) {
                return null;
            }

            @Override
            public Object visitSome(final Some<TableCellEditor> some) {
                column.setCellEditor(some.object());
                return null;
            }
        };
        cellEditor.accept(visitor);
    }
	
	/**
	 * Turns each descriptor into a TableColumn bound to its model index and titled with the
	 * model's column name. The columns are added to a new DefaultTableColumnModel in the order the
	 * collected collection iterates. Because each column keeps its model index, descriptors may
	 * leave out model columns or list them in a different order.
	 */
	private static TableColumnModel getTableColumnModel(final CollectionUtils collectionUtils, final TableModel tableModel, final Collection<TableColumnDescriptor> descriptors){
		final Transformer<TableColumnDescriptor, TableColumn> transformer = new Transformer<TableColumnDescriptor, TableColumn>(){

			@Override
			public TableColumn transform(final TableColumnDescriptor descriptor) {
				final int modelIndex = descriptor.getModelIndex();
				final TableColumn column = new TableColumn(modelIndex);
                column.setHeaderValue(tableModel.getColumnName(modelIndex));
                // Swing keeps a column's preferred width between its min and max. For example, a
                // descriptor with min 40 and preferred 30 ends with a preferred width of 40.
                applyMinWidth(descriptor.getMinWidth(), column);
                applyPreferredWidth(descriptor.getPreferredWidth(), column);
                applyMaxWidth(descriptor.getMaxWidth(), column);
                applyCellEditor(descriptor.getCellEditor(), column);
				return column;
			}
			
		};
		final Collection<TableColumn> columns = collectionUtils.collect(descriptors, transformer);
		final TableColumnModel model = new DefaultTableColumnModel();
		final Closure<TableColumn> closure = new Closure<TableColumn>(){
			@Override
			public void execute(TableColumn column) {
				model.addColumn(column);
			}
		};
		collectionUtils.forAllDo(columns, closure);
		return model;
	}
	
	/**
	 * Finds the descriptor whose model index matches and returns its tooltip text. When that
	 * descriptor has no tooltip, the model's column name is used instead; for example, a column
	 * named Sample with no tip shows Sample.
	 */
	public final String getHeaderToolTipText(final CollectionUtils collectionUtils, final Collection<TableColumnDescriptor> descriptors,
			final TableModel model, final int modelIndex){
		final Predicate<TableColumnDescriptor> p = new Predicate<TableColumnDescriptor>(){
			@Override
			public boolean evaluate(TableColumnDescriptor descriptor) {
				return descriptor.getModelIndex() == modelIndex;
			}
		};
		final TableColumnDescriptor descriptor = collectionUtils.find(descriptors, p);
        final OptionalVisitor<String, String> visitor = new OptionalVisitor<String, String>() {
            @Override
            public String visitNone(final None<String> none) {
                return model.getColumnName(modelIndex);
            }

            @Override
            public String visitSome(final Some<String> some) {
                return some.object();
            }
        };
        return descriptor.getToolTipText().accept(visitor);
	}
	
	/**
	 * The unsorted source model; the JTable sees it only through the TableSorter built in
	 * createTable.
	 */
	private final ProjectDataRecordTableModel<? extends ProjectDataRecord> tableModel;
	private final Collection<TableColumnDescriptor> tableColumnDescriptors;
	private final CollectionUtils collectionUtils;
	/**
	 * Assigned by createTable during populate; the selection and scroll methods dereference it, so
	 * they are usable only after that.
	 */
	private JTable table;

	public ProjectDataRecordTableView(final ProjectDataRecordTableModel<? extends ProjectDataRecord> tableModel,
			final Collection<TableColumnDescriptor> tableColumnDescriptors){
		this.tableModel = tableModel;
		this.tableColumnDescriptors = tableColumnDescriptors;
		this.collectionUtils = new CollectionUtilsImpl();
	}
	
	public void prepareGC(){
	}
	
	final JTable getTable(){
		return table;
	}

	@Override
	protected final String [] getLayoutSpecs(){
		// Both specs are fill:pref:grow, so the single cell that populate fills at (1, 1)
		// stretches with the panel.
		return new String [] {"fill:pref:grow", "fill:pref:grow"};
	}
	
	
	@Override
	protected final PanelBuilder populate(final PanelBuilder panelBuilder, final CellConstraints constraints) throws BuilderException {
		final JTable table = createTable();
		final JScrollPane scrollPane = new JScrollPane(table);
		// A tiny preferred size keeps the scroll pane from demanding the table's full size from
		// the layout; the grow spec then stretches it to the available space.
		final Dimension preferredSize = new Dimension(10,10);
		scrollPane.setPreferredSize(preferredSize );
		table.setPreferredScrollableViewportSize(table.getPreferredSize());
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		panelBuilder.add(scrollPane, constraints.xy(1, 1));
		final JPanel panel = panelBuilder.getPanel();
		// The panel can take focus itself, and focusGained hands it straight on to the table, so
		// focusing the view puts keyboard input on the rows.
		panel.setFocusable(true); 
		panel.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(final FocusEvent e) {
				final Component transferTo = table;
				final boolean movedFocus = transferTo.requestFocusInWindow();
				if(movedFocus){
					LOG.debug("Transfered focus to " + transferTo + " from " + panel);
				}else{
					LOG.debug("couldn't transfer focus to " + transferTo);
				}
				
			}

			@Override
			public void focusLost(final FocusEvent e) {
			}
			
		});

		// With the panel as focus cycle root and this policy, traversal into the panel lands on
		// the table by default.
		FocusTraversalPolicy focusPolicy = new LayoutFocusTraversalPolicy(){
			private static final long serialVersionUID = -2694179447642001161L;
			@Override
			public Component getDefaultComponent(Container container){
				return table;
			}
		};


		panel.setFocusCycleRoot(true);
		panel.setFocusTraversalPolicy(focusPolicy);
		
		return panelBuilder;
	}
	
	// JTable subclass used as the base of the view's table.
	public class traceJTable extends JTable{
		public traceJTable(TableSorter sorter, TableColumnModel tableColumnModel, ListSelectionModel selectionModel){
			super(sorter, tableColumnModel, selectionModel);
		}
	}

	private JTable createTable(){
		// Custom comparators are read from the model's value at row 0 in the COLUMN_COMPARATORS
		// column and handed to the sorter.
		final Comparator<?> [] customComparators = (Comparator<?> []) tableModel.getValueAt(0, ProjectPresenter.COLUMN_COMPARATORS);
		final ListSelectionModel selectionModel = new DefaultListSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The sorter and the JTable are given the same selection model instance.
		final TableSorter sorter = new TableSorterImpl(selectionModel, tableModel, customComparators);
		final TableColumnModel tableColumnModel = getTableColumnModel(collectionUtils, tableModel, tableColumnDescriptors);
		// The table's model is the sorter, so the row indexes used by the table, prepareRenderer
		// and the select methods are sorted view rows.
		table = new traceJTable(sorter, tableColumnModel, selectionModel){
			private static final long serialVersionUID = 6954309866714872678L;

			@Override
			public void scrollRectToVisible(Rectangle rectangle) {
				super.scrollRectToVisible(rectangle);
				// respect scroll position but don't modify
			}


			@Override
			public void changeSelection(int rowIndex, int columnIndex,
					boolean toggle, boolean extend) {
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
				
				// respect scroll position but don't modify
			}



			@Override
			public Component prepareRenderer(final TableCellRenderer renderer, final int rowIndex, final int colIndex) {
				// The foreground is set on every call because renderer components are reused
				// across cells. Without this reset, the red set for an invalid row would carry
				// over to the next cell painted.
				final Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
				if(c instanceof JComponent){
					// The tooltip is read from the row's TIP_MESSAGE column through the sorter, so
					// it follows the sorted row.
					final String tip = sorter.getValueAt(rowIndex, ProjectPresenter.TIP_MESSAGE).toString();
					// Local (not using CSS) invalid cell rendering
					if(isInvalid(rowIndex)){
						c.setForeground(Color.RED);
					}else{
						Color color;
						// Selected rows use the look and feel's selection colour and fall back to
						// white; other rows use the table foreground and fall back to black.
						if(ProjectDataRecordTableView.this.table.isRowSelected(rowIndex)){
							color = UIManager.getColor("Table.selectionForeground");
							if(color == null){
								// Fall back when the look and feel has no Table.selectionForeground
								color = Color.WHITE;
							}
						}else{
							color = UIManager.getColor("Table.foreground");
							if(color == null){
								color = Color.BLACK;
							}
						}
						c.setForeground(color);
					}
					((JComponent)c).setToolTipText(tip);
				}

				return c;
			}
			
			private boolean isInvalid(final int rowIndex){
				// Reads the row's record from the PROJECT_DATA_RECORD column; only the Invalid
				// validity state counts as invalid.
				final ProjectDataRecord pdr = (ProjectDataRecord) sorter.getValueAt(rowIndex, ProjectPresenter.PROJECT_DATA_RECORD);
				return pdr.getValidity() == Validity.State.Invalid;
			}
			
			@Override
            protected JTableHeader createDefaultTableHeader() {
                // The header computes a tooltip for each mouse position by mapping the view column
                // under the pointer to its model index, then to that descriptor's tip.
                final JTableHeader header = new JTableHeader(columnModel) {
					private static final long serialVersionUID = 2775374782057399478L;

					@Override
                    public String getToolTipText(final MouseEvent event) {
                        final Point p = event.getPoint();
                        // Returns -1 past the last column, where no column tip applies.
                        final int index = columnModel.getColumnIndexAtX(p.x);
                        if(index < 0){
                            return null;
                        }
                        final int modelIndex = columnModel.getColumn(index).getModelIndex();
                        return getHeaderToolTipText(collectionUtils, tableColumnDescriptors, tableModel, modelIndex);
                    }
                };
                return header;
            }

			@Override
			public boolean getScrollableTracksViewportHeight() {
				// Returns true while the rows are shorter than the viewport, so the table is
				// stretched to the viewport's full height instead of leaving empty space below it.
				return getPreferredSize().height < getParent().getHeight();
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
				super.editingCanceled(e);
				// After an editor closes, whether cancelled or stopped, focus returns to the table
				// so keyboard navigation continues on the rows.
				requestFocusInWindow();
			}

			@Override
			public void editingStopped(ChangeEvent e) {
				super.editingStopped(e);
				requestFocusInWindow();
			}

		};
		customizeMouseListeners(table);
		final ListSelectionListener selectionListener = new ListSelectionListener(){
			@Override
			public void valueChanged(final ListSelectionEvent event) {
				// Scrolling is skipped while the table is not on screen and while the model is
				// removing rows.
				if(table.isShowing() == false){ // don't scroll unless visible
					return;
				}
				if(tableModel.isRemoving()){ // don't scroll while rows are being removed
					return;
				}
				
				// Get the lead selected row/col from the table
				final int row = selectionModel.getLeadSelectionIndex();
				final ListSelectionModel columnSelectionModel = table.getColumnModel().getSelectionModel();
				final int col = columnSelectionModel.getLeadSelectionIndex();

				// Scrolls to the lead cell, which combines the row selection's lead index with the
				// column model's own lead index.
				final Rectangle cellRectangle = table.getCellRect(row, col, false);
				table.scrollRectToVisible(cellRectangle);
			}
		};
		selectionModel.addListSelectionListener(selectionListener);
		// Selection works by whole rows; cells cannot be picked column by column.
		table.setColumnSelectionAllowed(false);
		
        final JTableHeader tableHeader = table.getTableHeader();
        // Install a Listener to catch column header click
        final MouseListener sorterListener = new TableSorterHeaderMouseListener(table, sorter);
        // Header clicks reach the sorter through this listener, and the header renderer draws the
        // sorter's state for each column.
        tableHeader.addMouseListener(sorterListener);
        final TableCellRenderer headerRenderer = new TableSorterColumnHeaderRenderer(sorter, tableHeader);
        tableHeader.setDefaultRenderer(headerRenderer);
        // Rows are sorted by column 0 before the table is first shown.
        sorter.sortByColumn(0); // initial sort to column 0
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        // Renderers are matched by declared column class: each enum-valued column type gets its
        // own renderer, and columns holding records show the record's name.
        table.setDefaultRenderer(Variant.VariantStatus.class, new VariantStatusCellRenderer());
        table.setDefaultRenderer(MuxDesign.MuxDesignEncoding.class, new MuxDesignEncodingCellRenderer());
        table.setDefaultRenderer(MuxDesign.MuxDesignChemistry.class, new MuxDesignChemistryCellRenderer());
        table.setDefaultRenderer(SequenceBlueprint.AdaptorPrimerLinkage.class, new SequenceBlueprintAdaptorPrimerLinkageCellRenderer());
        table.setDefaultRenderer(SequenceBlueprint.ReadAdaptorOrder.class, new SequenceBlueprintReadAdaptorOrderCellRenderer());
        table.setDefaultRenderer(SequenceBlueprint.MIDLinkage.class, new SequenceBlueprintMIDLinkageCellRenderer());
        table.setDefaultRenderer(SequenceBlueprint.class, new PrimaryProjectDataRecordCellRenderer());
        table.setDefaultRenderer(ReferenceSequence.class, new PrimaryProjectDataRecordCellRenderer());
        table.setDefaultRenderer(ReadDataGroup.class, new PrimaryProjectDataRecordCellRenderer());
        table.setDefaultRenderer(MIDGroup.class, new PrimaryProjectDataRecordCellRenderer());
        
        return table;
	}
	
	/**
	 * Hook for customizing the table's mouse listeners; currently does nothing.
	 */
	private void customizeMouseListeners(JTable table) {
			
	}

    public final void clearSelection(){
    	table.getSelectionModel().clearSelection();
    }
    
    /**
     * Scans rows in view order and adds the first row whose record is the same object as the
     * argument. A record that is only equal, or not present, changes nothing.
     */
    public final void addSelection(final PrimaryProjectDataRecord pdrSelection){

        final TableModel model = table.getModel();
        for(int row=0; row < model.getRowCount(); row++){
        	final Object pdrRow = model.getValueAt(row, ProjectPresenter.PROJECT_DATA_RECORD);
        	if(pdrRow == pdrSelection){
        		table.getSelectionModel().addSelectionInterval(row, row);
        		break;
        	}
        }

    }
    
    /**
     * Uses the same identity scan as addSelection, but centres the first matching row in the view
     * and leaves the selection untouched.
     */
    public final void scrollTo(final PrimaryProjectDataRecord record){

        final TableModel model = table.getModel();
        for(int row=0; row < model.getRowCount(); row++){
        	final Object pdrRow = model.getValueAt(row, ProjectPresenter.PROJECT_DATA_RECORD);
        	if(pdrRow == record){
        		UIUtilities.scrollToCenter(table, row, 0);
        		break;
        	}
        }

    }

    /**
     * Replaces the selection with the first row holding exactly this record and centres that row.
     * With no match, the current selection is kept.
     */
    public final void select(final PrimaryProjectDataRecord pdrSelection){

        final TableModel model = table.getModel();
        for(int row=0; row < model.getRowCount(); row++){
        	final Object pdrRow = model.getValueAt(row, ProjectPresenter.PROJECT_DATA_RECORD);
        	if(pdrRow == pdrSelection){
        		UIUtilities.scrollToCenter(table, row, 0);
        		table.getSelectionModel().setSelectionInterval(row, row);
        		break;
        	}
        }

    }
    
    /**
     * Clears the selection, adds every row whose record passes the collection's contains check,
     * and centres the topmost selected row. minRow starts at the last row: with 10 rows and
     * matches at 3 and 7 it ends at 3, and with no match it stays at 9, so the view scrolls to the
     * last row.
     */
    public final void select(final Collection<? extends PrimaryProjectDataRecord> pdrSelections){

        final TableModel model = table.getModel();
        final ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.clearSelection();
        int minRow = model.getRowCount()-1;
        for(int row=0; row < model.getRowCount(); row++){
        	final Object pdrRow = model.getValueAt(row, ProjectPresenter.PROJECT_DATA_RECORD);
        	if(pdrSelections.contains(pdrRow)){
        		if(row < minRow){
        			minRow = row;
        		}
        		selectionModel.addSelectionInterval(row, row);
        	}
        }
        UIUtilities.scrollToCenter(table, minRow, 0);

    }
    
}
