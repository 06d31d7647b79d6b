/*
 * Draws the link column of the resource table as a centred check box from an Optional<Boolean>
 * cell value. A Some value shows its state and is enabled only when the row is marked for import.
 * None shows an unchecked, disabled box with a tooltip saying the resource cannot be linked.
 */
package com.melsato.amplicons.view.readdata;

import com.melsato.None;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Some;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class LinkedCellRenderer extends JCheckBox implements TableCellRenderer {
	
	private final Resources resources = ResourceFactory.get(getClass());
	
	private static final long serialVersionUID = 909306847467360833L;
	/**
	 * Used for unfocused cells, so a border of fixed width is always in place of the focus
	 * highlight.
	 */
	private final Border noFocusBorder = 
			BorderFactory.createEmptyBorder(1, 1, 1, 1);
	
	public LinkedCellRenderer() {
		setHorizontalAlignment(JLabel.CENTER);
		
		// JCheckBox does not paint its border by default, and turning this on lets the focus and
		// no-focus borders below show.
		setBorderPainted(true);
	}

	public Component getTableCellRendererComponent(final JTable table, 
			Object valueObject, boolean selected, boolean focused, final int row, int column) {
		
	    setOpaque(true);
	    setForeground(selected ? table.getSelectionForeground() : table.getForeground());
	    setBackground(selected ? table.getSelectionBackground() : table.getBackground());
	    
		@SuppressWarnings("unchecked")
		Optional<Boolean> value = (Optional<Boolean>) valueObject;
		
		OptionalVisitor<Object, Boolean> visitor = new OptionalVisitor<Object, Boolean>() {
			public Object visitSome(Some<Boolean> some) {
				boolean selected = some.object();
				
				setSelected(selected);
				
				Boolean shouldImport = (Boolean) table.getModel().getValueAt(row, ResourceTableModel.IMPORT_COL);
				// For example, Some(true) on a row whose import flag is false draws a checked but
				// greyed-out box. The cast expects the model's import column to hold a Boolean.
				setEnabled(shouldImport);
				// The one renderer is reused for every row, so the tooltip left by a None row must
				// be cleared here.
				setToolTipText(null);
				
				return new Object();
			}
			
			public Object visitNone(None<Boolean> none) {
				setSelected(false);
				setEnabled(false);
				setToolTipText(resources.getString("READ_DATA_IMPORT_NOT_LINKABLE"));
				return new Object();
			}
		};
		value.accept(visitor);
		
		setBorder(focused ?
				UIManager.getBorder("Table.focusCellHighlightBorder"): 
				noFocusBorder);
		
		return this;
	}

}
