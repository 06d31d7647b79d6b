/*
 * Renders the variants grid's column headers, row-header cells and corner cell as a reused label,
 * and provides the static color rule that VariantsCellRenderer also calls. Each render takes the
 * master model, applies setBgFgColors, then sets text, border, alignment and tooltip according to
 * the value's type. Finally it sets flags that paint reads to overlay the suppress and sort icons
 * taken from VariantsCellRenderer.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * used for both rows and columns
 */
public class VariantsHeaderRenderer extends DefaultTableCellRenderer
		implements TableCellRenderer {
	private static final Log log = LogFactory.getLog(VariantsHeaderRenderer.class);
	private static final Resources RESOURCES = ResourceFactory.get(VariantsHeaderRenderer.class);
	//
	private boolean rowHeaderFlag;
	private boolean colHeaderFlag;
	private boolean suppressFlag;
	private boolean sortFlag;
	private boolean unsuppressedSelectFlag;
	private DescriptionVisitor descriptionVisitor;
	//
	public static final Color lookitBackground = Color.white;
	public static final Color suppressBackground = new Color(233, 233, 233);
	/**
	 * These colors are static, so every renderer of either class shares them; three of them are
	 * filled lazily on the first setBgFgColors call.
	 */
	private static Color normalForeground = Color.BLACK;
	private static final Color selNormalForeground = Color.WHITE;
	private static Color suppressForeground = new Color(51, 51, 51);
	private static Color selSuppressForeground = suppressForeground;
	private static Color selLookitBackground;
	private static Color colHeaderLookitBackground; 
	private static Color selSuppressBackground;
	
	/**
	 * Bottom and right grey lines that separate the column header cells.
	 */
	private Border colHeaderBorder = BorderFactory.createMatteBorder(0, 0, 1, 1, suppressForeground);
	
    /**
     * The visitor supplies descriptions for tooltips on project records.
     */
    public VariantsHeaderRenderer(boolean rowHeader, boolean colHeader) {
        super();
        rowHeaderFlag = rowHeader;
        colHeaderFlag = colHeader;
        setFont(AllGlobal.NORMAL_FONT);
        descriptionVisitor = new DescriptionVisitor();
        descriptionVisitor.setValidationDisplayed(false);
        descriptionVisitor.setClassPreferredOverName(true);
    }
    
    
    /**
     * A cell is suppressed by the model's visibility rule or, for tuple values, by its own
     * suppression. Suppressed cells use grey shades, and selected cells without suppression show
     * white text on the selection color. The selection background of the first table seen is
     * cached in statics and then used for every table.
     */
    public static boolean setBgFgColors(Component drawer, JTable table, VariantsTableModel tm, 
    		Object value, boolean isSelected, int row, int column,
    		boolean rowHeaderFlag, boolean colHeaderFlag) {
    	Color selectedBackground = table.getSelectionBackground();
    	if (selLookitBackground == null) {
    		selLookitBackground = selectedBackground;
    		selSuppressBackground = AlignTableRenderer.colorAvg(selectedBackground, lookitBackground);
    		colHeaderLookitBackground = lookitBackground;
    	}
        boolean suppress = tm.isVisSuppressed(rowHeaderFlag, row, column, value);
        if (value != null && value instanceof DetectedSampleVariantTuple)
    		suppress = suppress || tm.isSuppressedCell((DetectedSampleVariantTuple)value);
        // sets font, foreground and background on the drawer; returns whether suppressed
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
				// Corner, data and single-flag header cells each get their own unselected
				// background; colHeaderLookitBackground is set to the same white as
				// lookitBackground.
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

	
	/**
	 * Same overlay as VariantsCellRenderer.paint: suppress marker at the top-left, sort marker 8
	 * pixels above the bottom.
	 */
	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		if (suppressFlag) {
			ImageIcon icon = VariantsCellRenderer.getSuppressIcon(unsuppressedSelectFlag);
			icon.paintIcon(this, g, 0, 0);
		}
		if (sortFlag) {
			int y = getSize().height - 8;
			ImageIcon icon = VariantsCellRenderer.getSortIcon(unsuppressedSelectFlag);
			icon.paintIcon(this, g, 0, y);
		}
	}
	
	
	@Override
	public final Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The label is reused across cells, so the icon left by an earlier render is cleared
		// first.
		super.setIcon(null);
		VariantsTableModel tm;
		if (rowHeaderFlag) {
			tm = ((VariantsLeftTableModel)table.getModel()).getMasterModel();
		} else {
			tm = (VariantsTableModel)table.getModel();
		}
		if (value == null) {	// i.e., not set yet
	        VariantsHeaderRenderer.setBgFgColors(this, table, tm, value, isSelected, 
	        		row, column, rowHeaderFlag, colHeaderFlag);
			super.setText("");
			super.setToolTipText("");
			super.setHorizontalAlignment(CENTER);	
		} else if (value instanceof String) {
	        VariantsHeaderRenderer.setBgFgColors(this, table, tm, value, isSelected, 
	        		row, column, rowHeaderFlag, colHeaderFlag);
			String sValue = (String)value;
			super.setText(sValue);
			if (colHeaderFlag) {
				super.setBorder(colHeaderBorder);
				super.setToolTipText(value + "; " + RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION"));
				super.setHorizontalAlignment(CENTER);	
			} else {
				log.error("shouldn't be here = " + value);
			}
		} else if (value instanceof PrimaryProjectDataRecord) {
	        VariantsHeaderRenderer.setBgFgColors(this, table, tm, value, isSelected, 
	        		row, column, rowHeaderFlag, colHeaderFlag);
			PrimaryProjectDataRecord pValue = (PrimaryProjectDataRecord)value;
			String name = pValue.getName();
			if (name == null) name = "";
			super.setText(name);
			descriptionVisitor.visit((ProjectDataRecord)value);
			if (colHeaderFlag) {
				super.setBorder(colHeaderBorder);
				super.setToolTipText(descriptionVisitor.getDescription(
						RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION") + "<hr>", null));
				super.setHorizontalAlignment(CENTER);	
			} else {
				super.setToolTipText(descriptionVisitor.getDescription(
						(rowHeaderFlag ? RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION") : RESOURCES.getString("VARIANTS_TOOLTIP_RIGHTACTIONS")) + "<hr>", null));
				super.setHorizontalAlignment(LEFT);		}
		}
		
		// Markers are drawn only in pure column headers; the corner cell is handled separately
		// below.
		suppressFlag = colHeaderFlag && (!rowHeaderFlag) && 
				(tm.isUserSuppressCol(column) || tm.isUserUnsuppressCol(column));
		sortFlag = colHeaderFlag && (!rowHeaderFlag) && tm.isSortCol(column);
		if (colHeaderFlag && rowHeaderFlag) {
			// corner header: sort marker on column 2 when sorting by sort column -2
			if ((column == VariantsLeftTableModel.maxCol) && tm.isSortCol(-2)) {
				sortFlag = true;
			} else {
				sortFlag = false;
			}
		}
        // White icon variants are used only for selected cells that carry no suppress marker.
        unsuppressedSelectFlag = isSelected && (!suppressFlag);

		return this;
	}//end function getTableCellRendererComponent
	
}//end class VariantsHeaderRenderer
