/*
 * Renders one cell of the variants grid as a single reused panel of labels with explicit bounds.
 * The labels show a tuple's combined, forward and reverse fractions as percentages, optionally
 * with depth denominators. Each render call takes colors and suppression from
 * VariantsHeaderRenderer.setBgFgColors and fills the labels and tooltip in setValue. recalcCheck
 * then asks the model's VariantsTab for the display mode and denominator switch, and lays the cell
 * out again only when either has changed. Suppress and sort markers are painted over the labels.
 * The usual validate, repaint and property-change calls do nothing, so configuring the panel for
 * each cell queues no further work.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.util.PaintedPanel;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VariantsCellRenderer extends PaintedPanel
		implements TableCellRenderer {
	private static final Log log = LogFactory.getLog(VariantsCellRenderer.class);
	private static final Resources RESOURCES = ResourceFactory.get(VariantsCellRenderer.class);
	/**
	 * Reused for every tuple: setValue visits the tuple, then reads the tooltip text back from
	 * this visitor.
	 */
	private DescriptionVisitor descriptionVisitor = new DescriptionVisitor();
	/**
	 * True for the row-header table, whose model is a VariantsLeftTableModel wrapping the master
	 * model; it hides denominators and allows the suppress and sort markers.
	 */
	private boolean rowHeaderFlag;
	/**
	 * This flag and the next two are set on each render in getTableCellRendererComponent, and
	 * paint reads them afterwards for the same cell.
	 */
	private boolean suppressFlag;
	private boolean sortFlag;
	private boolean unsupressedSelectFlag;
	private VariantsTableModel model;
	//
	private JLabel nullLabel = new JLabel(" - ");	// in case no data to show
	private JLabel combinedLabel = new JLabel();
	private JLabel forwardLabel = new JLabel();
	private JLabel backwardLabel = new JLabel();
	/**
	 * Indices match nowShowing, nullShowing and the COMBINED, FORWARD and BACKWARD constants;
	 * index 0 is the dash shown when a cell has no tuple.
	 */
	private JLabel[] labels = {nullLabel, combinedLabel, forwardLabel, backwardLabel};
	private static final int COMBINED = 1;
	private static final int FORWARD = 2;
	private static final int BACKWARD = 3;
	/**
	 * Visibility of each label for a cell with data; setShow rewrites it on every recalcSize to
	 * match the display mode.
	 */
	private boolean[] nowShowing = {false, true, false, false}; 
	private boolean[] nullShowing = {true, false, false, false}; 
	/**
	 * Taken from the VariantsTab denominator switch, always false in the row header, and read by
	 * fmt.
	 */
	private boolean incDenom = false;
	/**
	 * Mode and denominator values at the last recalculation; recalcCheck compares the current
	 * values against these to skip relayout.
	 */
	private int saveShowMode;
	private boolean saveIncDenom;
	//
	private static final Color ltgrey = new Color(204, 204, 204);
	private static final Border upperRightBorder = BorderFactory.createMatteBorder(1, 0, 0, 1, ltgrey);
	private static final Border upperBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, ltgrey);
	private static final Border rightBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, ltgrey);
	//
	private static final Font normalFont = AllGlobal.NORMAL_FONT;
	private static final Font dubiousFont = new Font("arial", Font.ITALIC, normalFont.getSize());
	private static final String NULL_TEXT = " - ";
	// work areas
	private Dimension layoutSize = new Dimension();	// current layout
	// largest size requested from outside; the layout never shrinks below it
	private Dimension largerLayoutSize = new Dimension();	

	// widths are measured using the dubious (italic) font
	private static final String sizerStringPercent = "  99.99  ";
	/**
	 * Widest expected texts: a percentage up to 99.99 and a depth up to five digits with a
	 * separator, each padded with spaces.
	 */
	private static final String sizerStringDenom = " (10,000) ";
	private int widthPercent;
	private int widthPercentPlusDenom;
	private int lineHeight;
	private static final int forwardBackwardMargin = 6;
	/**
	 * Exactly two decimals, so 0.5f * 100 prints as 50.00.
	 */
	public static final DecimalFormat dfmtPercent = new DecimalFormat();
	static {
		dfmtPercent.setMinimumFractionDigits(2);
		dfmtPercent.setMaximumFractionDigits(2);
	}
	/**
	 * No decimals; the default pattern groups digits, so 12345 prints as 12,345 in an English
	 * locale.
	 */
	public static final DecimalFormat dfmtInt = new DecimalFormat();
	static {
		dfmtInt.setMaximumFractionDigits(0);
	}
	
	/**
	 * Twelve icons: the six base markers at indices 0 to 5, and their selected-row variants at the
	 * same index plus VAR_ICON_SELECT_OFFSET.
	 */
	private static final ImageIcon[] varIcon;

	// n.b. if you add here, be sure to increase varIcon.length below
	public static final int VAR_ICON_FORWARD = 0;
	public static final int VAR_ICON_BACKWARD = 1;
	public static final int VAR_ICON_DUBIOUS = 2;
	public static final int VAR_ICON_SUPPRESS = 3;
	public static final int VAR_ICON_SORT = 4;
	public static final int VAR_ICON_NONE = 5;
	public static final int VAR_ICON_SELECT_OFFSET = 6;
	/**
	 * Pixel sizes parallel to varIcon; only the dubious width is read here, to reserve space
	 * beside each value.
	 */
	public static final Dimension[] varIconDim = {
		new Dimension(6,9), new Dimension(6,9), new Dimension(7,9),
		new Dimension(7,7), new Dimension(7,7), new Dimension(7,7),
		new Dimension(6,9), new Dimension(6,9), new Dimension(7,9),
		new Dimension(7,7), new Dimension(7,7), new Dimension(7,7)
	};
	
	
	static {
		varIcon = new ImageIcon[12];
		varIcon[VAR_ICON_FORWARD] = new ImageIcon(RESOURCES.getImage("varright"));
		varIcon[VAR_ICON_BACKWARD] = new ImageIcon(RESOURCES.getImage("varleft"));
		varIcon[VAR_ICON_DUBIOUS] = new ImageIcon(RESOURCES.getImage("vardown"));
		varIcon[VAR_ICON_SUPPRESS] = new ImageIcon(RESOURCES.getImage("varunsuppress"));
		varIcon[VAR_ICON_SORT] = new ImageIcon(RESOURCES.getImage("varsort"));
		varIcon[VAR_ICON_NONE] = new ImageIcon(RESOURCES.getImage("varblank"));
		varIcon[VAR_ICON_FORWARD+VAR_ICON_SELECT_OFFSET] = new ImageIcon(RESOURCES.getImage("varright_white"));
		varIcon[VAR_ICON_BACKWARD+VAR_ICON_SELECT_OFFSET] = new ImageIcon(RESOURCES.getImage("varleft_white"));
		varIcon[VAR_ICON_DUBIOUS+VAR_ICON_SELECT_OFFSET] = new ImageIcon(RESOURCES.getImage("vardown_white"));
		varIcon[VAR_ICON_SUPPRESS+VAR_ICON_SELECT_OFFSET] = new ImageIcon(RESOURCES.getImage("varunsuppress_white"));
		varIcon[VAR_ICON_SORT+VAR_ICON_SELECT_OFFSET] = new ImageIcon(RESOURCES.getImage("varsort_white"));
		// The selected blank variant reuses the plain blank image.
		varIcon[VAR_ICON_NONE+VAR_ICON_SELECT_OFFSET] = new ImageIcon(RESOURCES.getImage("varblank"));
	}

	/**
	 * Selection picks the white variant, e.g. getSuppressIcon(true) returns varIcon[3 + 6], which
	 * is varIcon[9].
	 */
	public static ImageIcon getSuppressIcon(boolean isSelected) {
		return varIcon[VAR_ICON_SUPPRESS + (isSelected ? VariantsCellRenderer.VAR_ICON_SELECT_OFFSET : 0)];
	}
	/**
	 * The no-argument forms of this getter and of the sort and blank getters return the selected
	 * variant.
	 */
	public static ImageIcon getSuppressIcon() {
		return getSuppressIcon(true);
	}

	public static ImageIcon getSortIcon(boolean isSelected) {
		return varIcon[VAR_ICON_SORT + (isSelected ? VariantsCellRenderer.VAR_ICON_SELECT_OFFSET : 0)];
	}
	public static ImageIcon getSortIcon() {
		return getSortIcon(true);
	}
	
	public static ImageIcon getBlankIcon() {
		return getBlankIcon(true);
	}
	public static ImageIcon getBlankIcon(boolean isSelected) {
		return varIcon[VAR_ICON_NONE + (isSelected ? VariantsCellRenderer.VAR_ICON_SELECT_OFFSET : 0)];
	}
	
	
	public VariantsCellRenderer(boolean rowHeader, TableModel model) {
		super(VariantsHeaderRenderer.lookitBackground);
		rowHeaderFlag = rowHeader;
		setModel(model);
		//
		for( int i = 0; i < labels.length; i++) {
			// All four labels stay children permanently; recalcSize gives them bounds, and
			// setShowing toggles their visibility.
			super.add(labels[i]);
			labels[i].setFont(normalFont);
			labels[i].setVisible(nowShowing[i]);
			labels[i].setHorizontalAlignment(SwingConstants.CENTER);
		}
		forwardLabel.setIcon(varIcon[VAR_ICON_FORWARD]);
		backwardLabel.setIcon(varIcon[VAR_ICON_BACKWARD]);
	}

	/**
	 * A VariantsLeftTableModel is replaced by its master model, so every lookup goes to one
	 * VariantsTableModel; any other model type fails the cast with ClassCastException.
	 */
	private void setModel(TableModel model) {
		if (model instanceof VariantsTableModel) {
			this.model = (VariantsTableModel)model;
		} else {
			this.model = ((VariantsLeftTableModel)model).getMasterModel();
		}
	}
	
	/**
	 * The same panel is returned for every cell; it is configured from the model behind this
	 * table, then laid out again if the view options changed.
	 */
	@Override
	public final Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		VariantsTableModel tm;
		if (rowHeaderFlag) {
			tm = ((VariantsLeftTableModel)table.getModel()).getMasterModel();
		} else {
			tm = (VariantsTableModel)table.getModel();
		}
		// Null is allowed and shows the dash; any other non-tuple value fails this cast.
		DetectedSampleVariantTuple dsvt = (DetectedSampleVariantTuple)value;
		//
        boolean isSuppressed = VariantsHeaderRenderer.setBgFgColors(this, table, tm, value, isSelected, 
        		row, column, rowHeaderFlag, false);
        // Markers are drawn only in the row header; their white variants are used when the row is
        // selected and not suppressed.
        suppressFlag = rowHeaderFlag && (tm.isUserSuppressRow(row) || tm.isUserUnsuppressRow(row));
        sortFlag = rowHeaderFlag && tm.isSortRow(row);
        unsupressedSelectFlag = (isSelected && (!isSuppressed));
        //
        setValue(dsvt, getForeground(), getFont(), unsupressedSelectFlag);
        // Runs after setValue, so a mode change sets new bounds before the cell is painted.
        recalcCheck();
		return this;
	}

	
	/**
	 * Draws the labels, then the suppress marker at the top-left corner and the sort marker at
	 * height minus 8; the 7-pixel-high sort icon therefore ends 1 pixel above the bottom edge.
	 */
	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		if (suppressFlag) {
			varIcon[VAR_ICON_SUPPRESS+(unsupressedSelectFlag ? VAR_ICON_SELECT_OFFSET : 0)].paintIcon(this, g, 0, 0);
		}
		if (sortFlag) {
			int y = getSize().height - 8;
			varIcon[VAR_ICON_SORT+(unsupressedSelectFlag ? VAR_ICON_SELECT_OFFSET : 0)].paintIcon(this, g, 0, y);
		}
	}

	// may return a larger size than needed if larger sizes
	// have been requested for this renderer
	@Override
	public final Dimension getPreferredSize() {
		// Refreshes the layout first when the options changed, so the table receives the size for
		// the current mode.
		recalcCheck();
		return layoutSize;
	}
	// calculate just what layout size WOULD be, not taking any other factors
	// and return just the width
	public final int getJustMyWidth() {
		// Resetting both sizes to 1 x 1 means enforceLarger adds nothing, and recalcSize yields
		// the natural size; any recorded larger size is discarded.
		largerLayoutSize.setSize(1, 1);
		layoutSize.setSize(1, 1);
		recalcSize();
		return layoutSize.width;
	}

	/**
	 * Null shows only the dash label and, in the row header, a sort hint. Otherwise the three
	 * strands are formatted with fmt, and the tooltip joins terse values such as 12.34% (250) >
	 * 10.00% (120) < 14.50% (130) with an action hint.
	 */
	public final void setValue(DetectedSampleVariantTuple dsvt, Color foreground, Font font, boolean unsuppressedSelect) {
		if (dsvt == null) {
			setShowing(nullShowing, false, unsuppressedSelect);
			if (rowHeaderFlag ) {
				setToolTipText(RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION"));
			} else {
				setToolTipText(null);
			}
		} else {
			boolean dubious = dsvt.isCombinedFractionDubious();
			setShowing(nowShowing, dubious, unsuppressedSelect);
			combinedLabel.setText(fmt(dsvt.getCombinedFraction(), dsvt.getCombinedDepth()));
			forwardLabel.setText(fmt(dsvt.getForwardFraction(), dsvt.getForwardDepth()));
			backwardLabel.setText(fmt(dsvt.getReverseFraction(), dsvt.getReverseDepth()));
			//
			combinedLabel.setFont(font);
			combinedLabel.setForeground(foreground);
			forwardLabel.setFont(font);
			forwardLabel.setForeground(foreground);
			backwardLabel.setFont(font);
			backwardLabel.setForeground(foreground);
			//
			descriptionVisitor.visit(dsvt);
			setToolTipText(descriptionVisitor.getDescriptionPlainTextWrapper(
					fmtTerse(dsvt.getCombinedFraction(), dsvt.getCombinedDepth())
					+ " > " + fmtTerse(dsvt.getForwardFraction(), dsvt.getForwardDepth())
					+ " < " + fmtTerse(dsvt.getReverseFraction(), dsvt.getReverseDepth())
					+ "; " +
						(rowHeaderFlag ?
						RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION") :
						RESOURCES.getString("VARIANTS_TOOLTIP_RIGHTACTIONS")),
					null
			));
		}
	}
	/**
	 * -1 means no value and shows a dash, or " - (0)" when denominators are on. For example,
	 * 0.1234f with depth 250 gives "12.34 (250) " with denominators and "12.34  " without.
	 */
	public final String fmt(float fraction, int denom) {
		if (fraction == -1) {
			if (incDenom) {
				return " - (0)";
			} else {
				return NULL_TEXT;
			}
		} else {
			if (incDenom) {
				return dfmtPercent.format(fraction*100) + " (" + dfmtInt.format(denom) + ") ";
			} else {
				return dfmtPercent.format(fraction*100) + "  ";
			}
		}
	}
	/**
	 * Always includes a percent sign and the depth, for the tooltip; for example, 0.05f with depth
	 * 40 gives "5.00% (40) ".
	 */
	public final String fmtTerse(float fraction, int denom) {
		if (fraction == -1) {
			return " - (0)";
		} else {
			return dfmtPercent.format(fraction*100) + "% (" + dfmtInt.format(denom) + ") ";
		}
	}
	
	public static String fmtFraction(float fraction) {
		if (fraction == -1) {
			return NULL_TEXT;
		} else {
			return dfmtPercent.format(fraction*100);
		}
	}
	public static String fmtDenom(int denom) {
		return dfmtInt.format(denom);
	}
	//
	private void setShowing(boolean[] showing, boolean dubious, boolean isUnsuppressedSelect) {
		final int iconOffset = (isUnsuppressedSelect ? VAR_ICON_SELECT_OFFSET : 0);
		for (int i = 0; i < labels.length; i++)
			labels[i].setVisible(showing[i]);
		if (dubious) {
			combinedLabel.setFont(dubiousFont);
			combinedLabel.setIcon(varIcon[VAR_ICON_DUBIOUS+iconOffset]);
		} else {
			combinedLabel.setFont(normalFont);
			combinedLabel.setIcon(null);
		}
		combinedLabel.setBorder(null);
		if (showing[COMBINED] && showing[FORWARD] && showing[BACKWARD]) {
			// like a capital T
			forwardLabel.setBorder(upperRightBorder);
			backwardLabel.setBorder(upperBorder);
			forwardLabel.setIcon(varIcon[VAR_ICON_FORWARD+iconOffset]);
			backwardLabel.setIcon(varIcon[VAR_ICON_BACKWARD+iconOffset]);
		} else if (showing[FORWARD] && showing[BACKWARD]) {
			forwardLabel.setBorder(rightBorder);	// just a vertical line
			backwardLabel.setBorder(null);
			forwardLabel.setIcon(varIcon[VAR_ICON_FORWARD+iconOffset]);
			backwardLabel.setIcon(varIcon[VAR_ICON_BACKWARD+iconOffset]);
		}//end if both
	}//end function setShowing
	
	/**
	 * Called only from recalcSize; index 0, the dash label, is never made visible for data cells.
	 */
	private void setShow(boolean comb, boolean forward, boolean backward) {
		nowShowing[0] = false;
		nowShowing[COMBINED] = comb;
		nowShowing[FORWARD] = forward;
		nowShowing[BACKWARD] = backward;
	}

	
	// a larger requested size is remembered and the layout recalculated
	@Override
	public final void setSize(int w, int h) {
		// Only growth in either dimension is recorded. A 120 x 20 request against a 106 x 17
		// layout stores 120 x 20 and lays the cell out again; a smaller request just reaches the
		// panel.
		if (model != null && 
				(w > layoutSize.width || h > layoutSize.height)) {
			largerLayoutSize.width = w;
			largerLayoutSize.height = h;
			recalcSize();
		}
		super.setSize(w, h);
	}
	@Override
	public final void setSize(Dimension d) {
		// Routed through setSize(int, int) so the same growth rule applies.
		setSize(d.width, d.height);
	}
	
	// requests with a zero width or height are ignored
	@Override
	public final void setBounds(int x, int y, int width, int height) {
		if (width == 0 || height == 0) {
			return;
		}
		// Unlike setSize, this records any differing non-zero size, including a smaller one.
		if (model != null && (width != layoutSize.width || height != layoutSize.height)) {
			largerLayoutSize.width = width;
			largerLayoutSize.height = height;
			recalcSize();
		}
		super.setBounds(x, y, width, height);
	}

	
	/**
	 * Changes d in place; it is always called with layoutSize.
	 */
	private void enforceLarger(Dimension d) {
		// don't shrink below the largest requested size
		if (largerLayoutSize.width > d.width) 
			d.width = largerLayoutSize.width;
		if (largerLayoutSize.height > d.height) 
			d.height = largerLayoutSize.height;
	}
	
	private void recalcCheck() {
		// The model is needed to reach the VariantsTab; without one, nothing is computed.
		if (model == null) {
			return;
		}
		// VariantsTab holds the display mode and denominator switch that all cells share.
		VariantsTab driver = model.getVariantsTab();
		incDenom = driver.isShowDenom() && (!rowHeaderFlag);
		final int showMode = driver.getShowWhich();
		// When both options are unchanged, recalcSize is skipped, which avoids measuring fonts and
		// repositioning every label.
		if ((incDenom == saveIncDenom) && (showMode == saveShowMode)) {
			return;
		}
		recalcSize();
		// Saved only after recalculating, so a later call with the same options returns early.
		saveIncDenom = incDenom;
		saveShowMode = showMode;
	}
	
	// side effect: calls setBounds(!)
	private void recalcSize() {
		// Recomputes incDenom itself, since setSize, setBounds and getJustMyWidth call it without
		// going through recalcCheck.
		VariantsTab driver = model.getVariantsTab();
		incDenom = driver.isShowDenom() && (!rowHeaderFlag);
		final int showMode = driver.getShowWhich();
		FontMetrics fm = getFontMetrics(dubiousFont);	// italics
		widthPercent = fm.stringWidth(sizerStringPercent);
		widthPercentPlusDenom = fm.stringWidth(sizerStringDenom) + widthPercent;
		lineHeight = fm.getHeight() + 1;
		// For example, with widthPercent 50 and denominators off, itemWidth is 50 + 7 = 57: 57
		// wide in combined mode, and 2 * 57 + 6 = 120 in the two-column modes.
		int itemWidth = (incDenom ? widthPercentPlusDenom : widthPercent);
		itemWidth += varIconDim[VAR_ICON_DUBIOUS].width;
		// An unmatched mode leaves nowShowing and the label bounds as they were, but the panel is
		// still sized to layoutSize.
		switch(showMode) {
			case VariantsTab.SHOW_COMBINED:	// combined only
				setShow(true, false, false);
				layoutSize.width = itemWidth;
				layoutSize.height = lineHeight;
				enforceLarger(layoutSize);
				combinedLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				combinedLabel.setBounds(0, 0, layoutSize.width, layoutSize.height);
				break;
			case VariantsTab.SHOW_FORWARD_REVERSE:	// forward and reverse
				setShow(false, true, true);
				layoutSize.width = 2 * itemWidth + forwardBackwardMargin;
				layoutSize.height = lineHeight;
				enforceLarger(layoutSize);
				forwardLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				backwardLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				// Each strand label takes half the width, e.g. two 60-pixel halves of 120.
				forwardLabel.setBounds(0, 0, layoutSize.width/2, layoutSize.height);
				backwardLabel.setBounds(layoutSize.width/2, 0, layoutSize.width/2, layoutSize.height);
				break;
			case VariantsTab.SHOW_ALL_THREE:	// combined, forward and reverse
				setShow(true, true, true);
				layoutSize.width = 2 * itemWidth + forwardBackwardMargin;
				// Two rows: combined across the top half, forward and reverse side by side below.
				layoutSize.height = 2 * lineHeight;
				enforceLarger(layoutSize);
				combinedLabel.setHorizontalAlignment(SwingConstants.CENTER);
				forwardLabel.setHorizontalAlignment(SwingConstants.CENTER);
				backwardLabel.setHorizontalAlignment(SwingConstants.CENTER);
				combinedLabel.setBounds(0, 0, layoutSize.width, layoutSize.height/2);
				forwardLabel.setBounds(0, layoutSize.height/2, layoutSize.width/2, layoutSize.height/2);
				backwardLabel.setBounds(layoutSize.width/2, layoutSize.height/2, layoutSize.width/2, layoutSize.height/2);
				break;
		}
		// The dash label spans the whole cell, so a cell without data has the same size as its
		// neighbours in every mode.
		nullLabel.setBounds(0, 0, layoutSize.width, layoutSize.height);
		// Calls the superclass versions, bypassing the size-recording overrides above.
		super.setSize(layoutSize.width, layoutSize.height);
		super.setBounds(0, 0, layoutSize.width, layoutSize.height);
	}
	
	// overridden as no-ops
	@Override
	public void validate() {
	}
	/**
	 * These no-ops keep each label, text and bounds change made while configuring a cell from
	 * queuing layout or repaint work for the table.
	 */
	@Override
	public void invalidate() {
	}
	@Override
	public void revalidate() {
	}
	@Override
	public void repaint() {
	}
	/**
	 * Property change events are dropped as well, so listeners on this panel hear nothing.
	 */
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
	}

	@Override
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
	}

	/**
	 * Reported as opaque, so Swing does not paint the ancestors beneath the cell first.
	 */
	@Override
	public final boolean isOpaque() {
		return true;
	}
	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
	}
	public void repaint(Rectangle r) {
	}

}//end class VariantsCellRenderer
