/*
 * Shows a flip table model as two JTables in a scroll pane. The fixed row header table shows model
 * column 0 and the data table shows model columns 1 onward. Both tables share one selection model,
 * so a row is selected in both at once. Columns are never created from the model automatically.
 * Instead rebuild cancels any edit, recreates both column sets with the configured renderers and
 * editor, and sizes them from their rendered content. It then installs the corner component that
 * matches the model's current orientation. Every setter and every structure change of the model
 * ends in a rebuild.
 */
package com.melsato.ui.table;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Scroll pane showing a {@link FlipTableModelInterface}: model column 0 as a fixed row header
 * table and the data columns in the main table, sharing one row selection. When the model flips
 * (a structure change) the columns are rebuilt and the corner component of the new orientation is
 * installed.
 */
public class FlipScrollPane extends JScrollPane {

    private static final long serialVersionUID = 1L;

    /**
     * Both tables use the same row height, so header rows line up with data rows.
     */
    private static final int ROW_HEIGHT = 30;
    private static final int MIN_COLUMN_WIDTH = 75;
    private static final int MIN_ROW_HEADER_WIDTH = 40;
    private static final int CELL_PADDING = 10;

    private final JTable dataTable = new JTable();
    private final JTable rowHeaderTable = new JTable();

    /**
     * Model column 0 is the header, so the expected data column count is the model's count minus
     * one, never below 0: a model of 5 columns needs 4, and if it later reports 6 without a
     * header-row event, 5 differs from 4 and a rebuild follows.
     */
    private final TableModelListener structureListener = new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent e) {
            // a flip is a structure change; a changed column count without one needs a rebuild too
            if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW
                    || (model != null && Math.max(0, model.getColumnCount() - 1) != dataTable.getColumnCount())) {
                rebuild();
            }
        }
    };

    private FlipTableModelInterface model;
    private TableCellRenderer columnHeaderRenderer;
    private RowHeaderRendererInterface rowHeaderRenderer;
    private TableCellEditor dataCellEditor;
    private TableCellRenderer dataCellRenderer;
    private Component unflippedCorner;
    private String unflippedCornerKey;
    private Component flippedCorner;
    private String flippedCornerKey;

    public FlipScrollPane() {
        // Columns come from rebuild only, so a model change cannot replace them with default
        // columns that would also show column 0 in the data table.
        dataTable.setAutoCreateColumnsFromModel(false);
        rowHeaderTable.setAutoCreateColumnsFromModel(false);
        dataTable.setRowHeight(ROW_HEIGHT);
        rowHeaderTable.setRowHeight(ROW_HEIGHT);
        // Columns keep their computed widths and the table scrolls sideways instead of squeezing
        // them.
        dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        dataTable.getTableHeader().setReorderingAllowed(false);
        rowHeaderTable.setColumnSelectionAllowed(false);
        rowHeaderTable.setFocusable(false);
        // one row selection for both tables, so header and data rows are selected together
        ListSelectionModel selection = rowHeaderTable.getSelectionModel();
        // The data table takes over the header table's selection model, so selecting a row in
        // either selects it in both.
        dataTable.setSelectionModel(selection);
        setViewportView(dataTable);
        // The row header view stays fixed while the data scrolls horizontally.
        setRowHeaderView(rowHeaderTable);
    }

    public void setColumnHeaderRenderer(TableCellRenderer renderer) {
        this.columnHeaderRenderer = renderer;
        rebuild();
    }

    public void setRowHeaderRenderer(RowHeaderRendererInterface renderer) {
        this.rowHeaderRenderer = renderer;
        if (renderer != null) {
            // The row header renderer is given the data table, not the header table it paints in.
            renderer.setTable(dataTable);
        }
        rebuild();
    }

    public void setDataCellEditor(TableCellEditor editor) {
        this.dataCellEditor = editor;
        rebuild();
    }

    public void setDataCellRenderer(TableCellRenderer renderer) {
        this.dataCellRenderer = renderer;
        rebuild();
    }

    /** Shows the model; this pane follows its flips from now on. */
    public void setData(FlipTableModelInterface newModel) {
        if (model != null) {
            // The old model's listener is removed so its later changes trigger no rebuild.
            model.removeTableModelListener(structureListener);
        }
        cancelEditing();
        model = newModel;
        if (newModel == null) {
            // A null model is shown as empty default models, so neither table is left with the old
            // data.
            dataTable.setModel(new DefaultTableModel());
            rowHeaderTable.setModel(new DefaultTableModel());
        } else {
            dataTable.setModel(newModel);
            rowHeaderTable.setModel(newModel);
            newModel.addTableModelListener(structureListener);
        }
        rebuild();
    }

    /** Corner shown while the model is in {@link FlipOrientation#RowColumn}. */
    public void setUnflippedCornerComponent(Component corner, String cornerKey) {
        // The old corner is taken off its key first, so it does not stay there when the key
        // changes.
        clearCorners();
        this.unflippedCorner = corner;
        this.unflippedCornerKey = cornerKey;
        updateCorner();
    }

    /** Corner shown while the model is in {@link FlipOrientation#ColumnRow}. */
    public void setFlippedCornerComponent(Component corner, String cornerKey) {
        clearCorners();
        this.flippedCorner = corner;
        this.flippedCornerKey = cornerKey;
        updateCorner();
    }

    private void cancelEditing() {
        // an edit in progress refers to a cell of the old layout
        if (dataTable.isEditing()) {
            // An edit is cancelled, not stopped, so no value is written into a cell of the old
            // layout.
            dataTable.getCellEditor().cancelCellEditing();
        }
    }

    private void rebuild() {
        cancelEditing();
        rebuildDataColumns();
        rebuildRowHeaderColumn();
        updateCorner();
        revalidate();
        repaint();
    }

    /** @return the table's column model, emptied */
    private static TableColumnModel removeColumns(JTable table) {
        TableColumnModel columns = table.getColumnModel();
        while (columns.getColumnCount() > 0) {
            columns.removeColumn(columns.getColumn(0));
        }
        return columns;
    }

    private void rebuildDataColumns() {
        TableColumnModel columns = removeColumns(dataTable);
        if (model == null) {
            return;
        }
        int count = model.getColumnCount();
        // Starting at 1 leaves column 0 to the row header, and header info is read by view index:
        // model column 3 is view column 2 and takes getColInfo(2).
        for (int modelColumn = 1; modelColumn < count; modelColumn++) {
            TableColumn column = new TableColumn(modelColumn);
            column.setHeaderValue(model.getColInfo(modelColumn - 1));
            column.setHeaderRenderer(columnHeaderRenderer);
            column.setCellRenderer(dataCellRenderer);
            column.setCellEditor(dataCellEditor);
            // A header rendered 40 pixels wide plus 10 padding gives 50, raised to the minimum of
            // 75; one of 120 gives 130.
            column.setPreferredWidth(Math.max(MIN_COLUMN_WIDTH, headerWidth(column, modelColumn - 1)));
            columns.addColumn(column);
        }
    }

    private int headerWidth(TableColumn column, int viewColumn) {
        TableCellRenderer renderer = column.getHeaderRenderer();
        if (renderer == null) {
            // Columns without their own header renderer are measured with the header's default
            // one.
            renderer = dataTable.getTableHeader().getDefaultRenderer();
        }
        if (renderer == null) {
            return 0;
        }
        Component c = renderer.getTableCellRendererComponent(dataTable, column.getHeaderValue(), false, false, -1, viewColumn);
        return c.getPreferredSize().width + CELL_PADDING;
    }

    private void rebuildRowHeaderColumn() {
        TableColumnModel columns = removeColumns(rowHeaderTable);
        int width = MIN_ROW_HEADER_WIDTH;
        if (model != null && model.getColumnCount() > 0) {
            TableColumn column = new TableColumn(0);
            column.setCellRenderer(rowHeaderRenderer);
            columns.addColumn(column);
            // Every row is rendered once to find the widest label, starting from the 40-pixel
            // minimum.
            for (int row = 0; row < rowHeaderTable.getRowCount(); row++) {
                TableCellRenderer renderer = rowHeaderTable.getCellRenderer(row, 0);
                Component c = rowHeaderTable.prepareRenderer(renderer, row, 0);
                width = Math.max(width, c.getPreferredSize().width + CELL_PADDING);
            }
            column.setPreferredWidth(width);
            column.setWidth(width);
        }
        // The row header viewport width is set explicitly; with no model or no columns it stays at
        // the 40-pixel minimum.
        rowHeaderTable.setPreferredScrollableViewportSize(
                new Dimension(width, rowHeaderTable.getPreferredSize().height));
    }

    private void clearCorners() {
        if (unflippedCornerKey != null) {
            // Setting a corner to null clears it.
            setCorner(unflippedCornerKey, null);
        }
        if (flippedCornerKey != null) {
            setCorner(flippedCornerKey, null);
        }
    }

    private void updateCorner() {
        clearCorners();
        // A missing model counts as unflipped.
        boolean flipped = model != null && model.getOrientation() == FlipOrientation.ColumnRow;
        String key = flipped ? flippedCornerKey : unflippedCornerKey;
        Component corner = flipped ? flippedCorner : unflippedCorner;
        // A corner is shown only when both its key and its component are set.
        if (key != null && corner != null) {
            setCorner(key, corner);
        }
    }
}
