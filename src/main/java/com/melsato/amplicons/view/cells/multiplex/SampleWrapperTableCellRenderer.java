/*
 * Draws table cells holding SampleWrapper values as labels with a name and a sample tooltip, then
 * picks background and border from the cell's editability and the model's case. Non-editable cells
 * get a fixed light gray. In a degenerate mapping from either model type, a cell whose row or
 * column already holds another value gets a thick darker border. The one component is reused for
 * every cell, so each path sets border and background afresh.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class SampleWrapperTableCellRenderer
		extends DefaultTableCellRenderer {


	/**
	 * Shared across calls; each visit is read back by getDescription right after, so the two calls
	 * must stay together.
	 */
	private static final DescriptionVisitor DESCRIPTION_VISITOR = new DescriptionVisitor();

	public static final Color SUPPRESS_BACKGROUND = new Color(233, 233, 233);

	/**
	 * A darker shade of the 233 gray, used as the colour of the 3-pixel border on limited cells.
	 */
	public static final Color LIMITED_EDITIING = SUPPRESS_BACKGROUND.darker();

	public static final Border LIMITED_EDITING_BORDER =
			BorderFactory.createLineBorder(LIMITED_EDITIING, 3);

	@Override
	public final Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column
	) {
		// Starts transparent unless selected; the non-editable and degenerate branches below force
		// opacity so their background shows.
		setOpaque(isSelected);
		if (value == null) {
			setText("");
			setToolTipText(null);
		} else if (!(value instanceof SampleWrapper)) {
			// Any value that is not a wrapper shows a marker text, with its class name as the
			// tooltip.
			setText("value?:");
			setToolTipText(value.getClass().toString());
		} else {
			SampleWrapper sw = (SampleWrapper) value;
			setText(sw.getName());
			final Sample sample = sw.getDelegate();
			if (sample != null) {
				DESCRIPTION_VISITOR.visit(sample);
				this.setToolTipText(DESCRIPTION_VISITOR.getDescription());
			} else {
				this.setToolTipText(this.getText());
			}
		}
		this.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

		final boolean cellEditable = table.isCellEditable(row, column);
		if (!cellEditable) {
			this.setOpaque(true);
			this.setBackground(SUPPRESS_BACKGROUND);
			this.setBorder(null);
		} else {
			TableModel tm = table.getModel();
			if (tm instanceof SampleMappingEitherTableModel) {
				SampleMappingEitherTableModel smetm = (SampleMappingEitherTableModel) tm;
				SampleMappingEitherTableModel.Case c = smetm.checkCase();
				// Only degenerate mappings mark limited cells; other cases render like a plain
				// editable cell.
				if (c == SampleMappingEitherTableModel.Case.Degenerate) {
					this.setOpaque(true);
					boolean limited = this.isCellEditableDegenerateLimited(row, column, table);
					if (limited) {
						this.setBackground(
								isSelected ? table.getSelectionBackground() : table.getBackground()
						);
						this.setBorder(LIMITED_EDITING_BORDER);
					} else {
						this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
						this.setBorder(null);
					}
				} else {
					// The border is cleared here, so it cannot carry over from an earlier
					// cell.
					this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
					this.setBorder(null);
				}
			} else if (tm instanceof SampleMappingEitherTableModelFlip) {
				SampleMappingEitherTableModelFlip smetmf = (SampleMappingEitherTableModelFlip) tm;
				SampleMappingEitherTableModelFlip.Case c = smetmf.checkCase();
				if (c == SampleMappingEitherTableModelFlip.Case.Degenerate) {
					this.setOpaque(true);
					boolean limited = this.isCellEditableDegenerateLimited(row, column, table);
					if (limited) {
						this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground()
						);
						this.setBorder(LIMITED_EDITING_BORDER);
					} else {
						this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
						this.setBorder(null);
					}
				} else {
					this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
					this.setBorder(null);
				}
			} else {
				this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				this.setBorder(null);
			}
		}

		return this;
	}

	/**
	 * Returns true when some other row holds a non-null value in aColumn, or some other column
	 * holds one in aRow. For cell (1,1) in a 3x3 table, a value at (0,1) or (1,2) gives true,
	 * while values only at (0,0) or (2,2) give false. The cell's own value never counts.
	 */
	final boolean isCellEditableDegenerateLimited(int aRow, int aColumn, JTable table) {
		final int rows = table.getRowCount();
		final int cols = table.getColumnCount();

		for (int ri = 0; ri < rows; ri++) {
			if (ri == aRow) {
				continue;
			}
			Object swCol = table.getValueAt(ri, aColumn);
			if (swCol != null) {
				return true;
			}
		}
		for (int ci = 0; ci < cols; ci++) {
			// The value is fetched before the own-column check, so getValueAt runs for every
			// column, aColumn included.
			Object swRow = table.getValueAt(aRow, ci);
			if (ci == aColumn) {
				continue;
			}
			if (swRow != null) {
				return true;
			}
		}

		return false;
	}
}
