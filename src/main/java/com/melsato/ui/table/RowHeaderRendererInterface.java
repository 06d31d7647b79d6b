package com.melsato.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer of the row header column; it is told the data table the headers belong to.
 */
public interface RowHeaderRendererInterface extends TableCellRenderer {

    /**
     * Tells the renderer which data table its row headers belong to.
     */
    void setTable(JTable table);
}
