/*
 * Renders each list entry, cast to SampleWrapper, as a label showing its name and a tooltip that
 * describes the wrapped sample, or repeats the name when no sample is wrapped.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class SampleWrapperListCellRenderer
		extends JLabel
		implements ListCellRenderer {

	private static final Resources RESOURCES = ResourceFactory.get(SampleWrapperListCellRenderer.class);

	/**
	 * One visitor is shared by every call, so visit must run just before getDescription, which
	 * reads what the latest visit left.
	 */
	private static final DescriptionVisitor descriptionVisitor = new DescriptionVisitor();

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
	                                              boolean isSelected, boolean cellHasFocus) {
		final SampleWrapper sw = (SampleWrapper) value;
		this.setText(sw.getName());
		// Only a selected entry paints its background; otherwise the list shows through.
		this.setOpaque(isSelected);
		final Sample sample = sw.getDelegate();
		if (sample != null) {
			descriptionVisitor.visit(sample);
			this.setToolTipText(descriptionVisitor.getDescription());
		} else {
			this.setToolTipText(this.getText());
		}
		this.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		this.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		return this;
	}
}
