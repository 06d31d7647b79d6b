/*
 * Renders the header cells of the sample-variants tables: the row header, the column header, or,
 * with both flags set, the header of the row-header table. getTableCellRendererComponent finds the
 * master SampleVariantsTableModel, reaching it through the left model's getMasterModel for row
 * headers. It then calls the static setBgFgColors to pick colours from the model's suppression
 * state, sets text and tooltip by value type, and records suppress and sort flags. paint later
 * reads those flags to overlay the suppress and sort icons, so each paint shows the state of the
 * last cell rendered.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.align.AlignTableRenderer;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SampleVariantsHeaderRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog(SampleVariantsHeaderRenderer.class);

	private static final Resources RESOURCES = ResourceFactory.get(SampleVariantsHeaderRenderer.class);

	/**
	 * Fixed at construction; both true marks the header of the row-header table, which gets the
	 * table-header colour and its own sort rule.
	 */
	private boolean rowHeaderFlag;
	private boolean colHeaderFlag;
	/**
	 * Written per cell by getTableCellRendererComponent and read only by paint, so they describe
	 * just the most recently rendered cell.
	 */
	private boolean suppressFlag;
	private boolean sortFlag;
	private boolean unsuppressedSelectFlag;

	private DescriptionVisitor descriptionVisitor;

	public static final Color lookitBackground = Color.white;

	public static final Color suppressBackground = new Color(233, 233, 233);

	private static Color normalForeground = Color.BLACK;
	private static final Color selNormalForeground = Color.WHITE;
	private static Color suppressForeground = new Color(51, 51, 51);
	private static Color selSuppressForeground = suppressForeground;

	/**
	 * Left null until the first setBgFgColors call, which fills these three from that table's
	 * selection background; tables rendered later keep those first colours.
	 */
	private static Color selLookitBackground;

	private static Color colHeaderLookitBackground;

	private static Color selSuppressBackground;
	/**
	 * Draws only bottom and right lines, one pixel wide, and is applied to column-header cells
	 * only.
	 */
	private Border colHeaderBorder = BorderFactory.createMatteBorder(0, 0, 1, 1, suppressForeground);

	/**
	 * The description visitor is configured once here and reused for every record tooltip this
	 * renderer builds.
	 */
	public SampleVariantsHeaderRenderer(boolean rowHeader, boolean colHeader) {
		rowHeaderFlag = rowHeader;
		colHeaderFlag = colHeader;

		this.setFont(AllGlobal.NORMAL_FONT);

		descriptionVisitor = new DescriptionVisitor();
		descriptionVisitor.setValidationDisplayed(false);
		descriptionVisitor.setClassPreferredOverName(true);

	}

	/**
	 * Colours drawer and returns whether the cell counts as suppressed: it does if the model's
	 * isVisSuppressed says so, or, for a DetectedSampleVariantTuple value, if isSuppressedCell
	 * does. Suppressed cells get grey tones, selected normal cells the table's selection
	 * background, and unselected normal cells white, except that cells with both header flags get
	 * the table-header colour.
	 */
	static public boolean setBgFgColors(Component drawer, JTable table, SampleVariantsTableModel tm, Object value, boolean isSelected,
			int row, int column, boolean rowHeaderFlag, boolean colHeaderFlag) {
		Color selectedBackground = table.getSelectionBackground();

		if (selLookitBackground == null) {
			selLookitBackground = selectedBackground;
			// Blends the selection colour with white through AlignTableRenderer.colorAvg, so
			// selected suppressed cells look different from selected normal ones.
			selSuppressBackground = AlignTableRenderer.colorAvg(selectedBackground, lookitBackground);
			colHeaderLookitBackground = lookitBackground;

		}

		boolean suppress = tm.isVisSuppressed(rowHeaderFlag, row, column, value);

		if (value != null && value instanceof DetectedSampleVariantTuple) {
			DetectedSampleVariantTuple cellValue = (DetectedSampleVariantTuple) value;

			suppress = suppress || tm.isSuppressedCell(cellValue);

		}

		// The table font is applied on every call; the caller may then swap in the italic or
		// normal font for record row headers.
		drawer.setFont(table.getFont());

		if (suppress) {
			if (isSelected) {
				drawer.setForeground(selSuppressForeground);

				drawer.setBackground(selSuppressBackground);
			} else {
				drawer.setForeground(suppressForeground);

				drawer.setBackground(suppressBackground);

			}

		} else {

			if (isSelected) {
				drawer.setForeground(selNormalForeground);

				drawer.setBackground(selLookitBackground);

			} else {
				drawer.setForeground(normalForeground);

				if (colHeaderFlag && rowHeaderFlag) {
					drawer.setBackground(Colors454.ROCHE_TABLE_HEADER);

				} else if (!colHeaderFlag && !rowHeaderFlag) {
					drawer.setBackground(lookitBackground);
				} else {
					drawer.setBackground(colHeaderLookitBackground);

				}

			}

		}

		return suppress;
	}

	@Override
	public final void paint(Graphics g) {
		// Icons are painted after the label so they sit on top of its text.
		super.paint(g);

		if (suppressFlag) {
			ImageIcon icon = SampleVariantsCellRenderer.getSuppressIcon(unsuppressedSelectFlag);

			icon.paintIcon(this, g, 0, 0);
		}

		if (sortFlag) {

			// The sort icon sits 8 pixels above the bottom edge; for a header 24 pixels tall it is
			// drawn at y = 16.
			int y = this.getSize().height - 8;

			ImageIcon icon = SampleVariantsCellRenderer.getSortIcon(unsuppressedSelectFlag);

			icon.paintIcon(this, g, 0, y);
		}
	}

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {

		// The same component is reused for every cell, so state from the previous cell must be
		// cleared.
		this.setIcon(null);

		SampleVariantsTableModel tm;
		// A row-header table must use a SampleVariantsLeftTableModel, and any other table a
		// SampleVariantsTableModel, or these casts throw ClassCastException.
		if (this.rowHeaderFlag) {
			tm = ((SampleVariantsLeftTableModel) table.getModel()).getMasterModel();
		} else {
			tm = (SampleVariantsTableModel) table.getModel();
		}

		// A null value shows a centred dash with no tooltip.
		if (value == null) {
			setBgFgColors(this, table, tm, value, isSelected, row, column, rowHeaderFlag, colHeaderFlag);
			this.setToolTipText(null);
			this.setText("-");
			this.setHorizontalAlignment(SwingConstants.CENTER);

		} else if (value instanceof String) {
			setBgFgColors(this, table, tm, value, isSelected, row, column, rowHeaderFlag, colHeaderFlag);

			// assume column header.
			this.setText((String) value);

			if (colHeaderFlag) {
				this.setBorder(colHeaderBorder);

				// The tooltip is the header text, a semicolon and the localized sort-action text.
				this.setToolTipText((String) value + "; " + RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION"));

				this.setHorizontalAlignment(SwingConstants.CENTER);
			} else {
				log.error("shouldn't be here = " + value);
			}
		} else if (value instanceof PrimaryProjectDataRecord) {
			setBgFgColors(this, table, tm, value, isSelected, row, column, rowHeaderFlag, colHeaderFlag);

			PrimaryProjectDataRecord pValue = (PrimaryProjectDataRecord) value;

			String name = pValue.getName();
			// A record with no name is shown as empty text.
			if (name == null)
				name = "";
			this.setText(name);

			// The record must be visited before getDescription, so the tooltip describes this
			// record under the given prefix and an "<hr>" rule.
			descriptionVisitor.visit((ProjectDataRecord) value);

			if (colHeaderFlag) {
				this.setBorder(colHeaderBorder);
				this.setToolTipText(descriptionVisitor.getDescription(RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION") + "<hr>", null));
				this.setHorizontalAlignment(SwingConstants.CENTER);
			} else {

				// Variants the model reports as not computed are shown in italics; the normal font
				// is set back otherwise, because the component is reused.
				boolean isNotComputedVariant = false;

				if (pValue instanceof Variant) {
					Variant v = (Variant) pValue;
					if (!tm.wasComputed(v)) {
						isNotComputedVariant = true;
					}

				}

				if (isNotComputedVariant) {

					this.setFont(AllGlobal.ITALIC_FONT);

					// Row-header cells use the sort-action text as the tooltip prefix; other cells
					// use the other resource string.
					this.setToolTipText(descriptionVisitor.getDescription((rowHeaderFlag ? RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION")
							: RESOURCES.getString("VARIANTS_TOOLTIP_RIGHTACTIONS")) + "<hr>", null));

				} else {
					this.setFont(AllGlobal.NORMAL_FONT);

					this.setToolTipText(descriptionVisitor.getDescription((rowHeaderFlag ? RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION")
							: RESOURCES.getString("VARIANTS_TOOLTIP_RIGHTACTIONS")) + "<hr>", null));

				}
				this.setHorizontalAlignment(SwingConstants.LEFT);
			}
		}

		// The suppress icon appears only on pure column headers whose column the user has
		// explicitly suppressed or unsuppressed.
		suppressFlag = colHeaderFlag && !rowHeaderFlag && ((tm.isUserSuppressCol(column)) || (tm.isUserUnsuppressCol(column)));

		sortFlag = colHeaderFlag && !rowHeaderFlag && tm.isSortCol(column);

		// This replaces the value computed above, which is always false here because that
		// expression requires !rowHeaderFlag.
		if (colHeaderFlag && rowHeaderFlag) {
			// the row header's max column sorts under the pseudo column -2
			if (column == SampleVariantsLeftTableModel.maxCol && tm.isSortCol(-2)) {
				sortFlag = true;
			} else {
				sortFlag = false;
			}
		}

		// The selected icon variants are used only for selected cells that show no suppress icon.
		unsuppressedSelectFlag = isSelected && !suppressFlag;

		return this;

	}

}
