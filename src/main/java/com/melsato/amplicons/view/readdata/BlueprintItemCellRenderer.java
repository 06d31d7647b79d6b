/*
 * Draws each blueprint choice in a list or combo box as a label with the item's text and tooltip,
 * using the list's selection colours for the highlighted entry.
 */
package com.melsato.amplicons.view.readdata;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class BlueprintItemCellRenderer extends JLabel implements ListCellRenderer {
	
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {	
		
		setText(createText(value));
		setToolTipText(createTooltipText(value));
		
        // The label must be opaque, or it would not paint the selection background.
        setOpaque(true);
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		
		return this;
	}

	private static String createTooltipText(Object o) {
		return o instanceof SequenceBlueprintItem ? 
				((SequenceBlueprintItem) o).getTooltipText() : null;
	}

	private static String createText(Object o) {
		// Any value that is not a blueprint item, including null, renders as blank text with no
		// tooltip.
		return o instanceof SequenceBlueprintItem ? 
				((SequenceBlueprintItem) o).getText() : "";
	}
	
}
