/*
 * Renders one cell of the sample-variants table as a panel holding up to three labels: the
 * combined, forward and reverse fractions of a detected variant as percentages, optionally
 * followed by their depths. getTableCellRendererComponent resolves the master model and lets the
 * header renderer set the colours. setValue then fills the labels and tooltip, and recalcCheck
 * re-lays the labels out only when the variants tab's denominator or show-which setting has
 * changed. Layout is done by hand in recalcSize from font metrics of sizer strings, never smaller
 * than the size last recorded by setSize or setBounds. paint overlays suppress and sort icons on
 * row-header cells, and revalidation, repaint and property-change requests are ignored.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.align.VariantsTab;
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
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class SampleVariantsCellRenderer extends PaintedPanel
implements TableCellRenderer {
	
	private static final Log log = LogFactory.getLog(SampleVariantsCellRenderer.class);
	private static final Resources RESOURCES = ResourceFactory.get(SampleVariantsCellRenderer.class);

	private DescriptionVisitor descriptionVisitor = new DescriptionVisitor();
	
	/**
	 * Set on construction: true when this renders the left row-header table, which never shows
	 * depths and gets suppress/sort icons.
	 */
	private boolean rowHeaderFlag;
	private boolean suppressFlag;
	private boolean sortFlag;
	/**
	 * True only for a selected row that is not suppressed; it picks the white icon variants.
	 */
	private boolean unsupressedSelectFlag;

	/**
	 * Always the master model, even for the row header, because recalcSize reads the variants tab
	 * from it.
	 */
	private SampleVariantsTableModel model;

	private JLabel nullLabel = new JLabel(" - "); // for rows with no data
	private JLabel combinedLabel = new JLabel();
	private JLabel forwardLabel = new JLabel();
	private JLabel backwardLabel = new JLabel();
	/**
	 * Array positions match COMBINED, FORWARD and BACKWARD; index 0 is the dash label used when
	 * there is no value.
	 */
	private JLabel[] labels = { nullLabel, combinedLabel, forwardLabel, backwardLabel};
	private static final int COMBINED = 1;
	private static final int FORWARD = 2;
	private static final int BACKWARD = 3;
	/**
	 * Visibility per label index for tuple values, rewritten by setShow on each layout.
	 */
	private boolean nowShowing[] = { false, true, false, false };
	/**
	 * Shows only the dash label, used for null values.
	 */
	private boolean nullShowing[] = { true, false, false, false };

	/**
	 * Controls whether fmt appends the depth; refreshed from the tab by recalcCheck and
	 * recalcSize.
	 */
	private boolean incDenom = false;

	/**
	 * Settings at the last layout, compared in recalcCheck to skip needless relayouts.
	 */
	private int saveShowMode;
	private boolean saveIncDenom;

	// border management
	private static final Color ltgrey = new Color(204,204,204);
	private static final Border upperRightBorder = BorderFactory.createMatteBorder(1,0,0,1,ltgrey);
	private static final Border upperBorder = BorderFactory.createMatteBorder(1,0,0,0,ltgrey);
	private static final Border rightBorder = BorderFactory.createMatteBorder(0,0,0,1,ltgrey);
	private static final Font normalFont = AllGlobal.NORMAL_FONT;
	private static final Font dubiousFont = new Font("arial", Font.ITALIC, normalFont.getSize());

	private static final String NULL_TEXT  = " - ";
	private static final String UNDEFINED_FRACTION_TEXT = " - "; 	
	/**
	 * Current computed size of the panel; largerLayoutSize is the floor that enforceLarger raises
	 * it to.
	 */
	private Dimension layoutSize = new Dimension();
	private Dimension largerLayoutSize = new Dimension();

	/**
	 * Widths of these strings, measured in recalcSize, reserve room for the widest expected
	 * percent and depth text.
	 */
	private static final String sizerStringPercent = "  99.99  ";
	private static final String sizerStringDenom = " (10,000) ";
	private int widthPercent;
	private int widthPercentPlusDenom;
	private int lineHeight;
	
	private static final int forwardBackwardMargin = 6;

	/**
	 * Exactly two fraction digits, so 12.3456 formats as "12.34" (locale symbols apply).
	 */
	public static final DecimalFormat dfmtPercent;
	static {
		dfmtPercent = new DecimalFormat();
		dfmtPercent.setMinimumFractionDigits(2);
		dfmtPercent.setMaximumFractionDigits(2);
	}
	
	/**
	 * Whole numbers with default locale grouping, so 10000 gives "10,000" in English locales,
	 * matching sizerStringDenom.
	 */
	public static final DecimalFormat dfmtInt;
	static {
		dfmtInt = new DecimalFormat();
		dfmtInt.setMaximumFractionDigits(0);
	}
	
	/**
	 * Twelve icons: indices 0 to 5 for normal rows, and the same kinds at +VAR_ICON_SELECT_OFFSET
	 * for selected rows.
	 */
	private static final ImageIcon  varIcon[];
	public static final int VAR_ICON_FORWARD = 0;
	public static final int VAR_ICON_BACKWARD = 1;
	public static final int VAR_ICON_DUBIOUS = 2;
	public static final int VAR_ICON_SUPPRESS = 3;
	public static final int VAR_ICON_SORT = 4;
	public static final int VAR_ICON_NONE = 5;
	/**
	 * Equals 6, so adding it to any base index picks the selected variant, e.g. SORT 4 becomes 10.
	 */
	public static final int VAR_ICON_SELECT_OFFSET = VAR_ICON_SORT + 2;
	public static ImageIcon getSuppressIcon() {
		return getSuppressIcon(true);
	}
	public static ImageIcon getSuppressIcon(boolean selected) {
		return varIcon[VAR_ICON_SUPPRESS + (selected ?  VAR_ICON_SELECT_OFFSET : 0)];
	}
	public static ImageIcon getSortIcon() {
		return getSortIcon(true);
	}
	public static ImageIcon getSortIcon(boolean selected) {
		return varIcon[VAR_ICON_SORT + (selected ?  VAR_ICON_SELECT_OFFSET : 0)];		
	}
	public static ImageIcon getBlankIcon() {
		return getBlankIcon(true);
	}
	public static ImageIcon getBlankIcon(boolean selected) {
		return varIcon[VAR_ICON_NONE + (selected ?  VAR_ICON_SELECT_OFFSET : 0)];
	}
		
	/**
	 * Pixel sizes parallel to varIcon, used to place the sort icon and reserve icon width in the
	 * layout.
	 */
	public static final Dimension varIconDim[] = {
		new Dimension(6,9), new Dimension(6,9), new Dimension(7,9), new Dimension(7,7), new Dimension(7,7), new Dimension(7,7),
		new Dimension(6,9), new Dimension(6,9), new Dimension(7,9), new Dimension(7,7), new Dimension(7,7), new Dimension(7,7)
	};

	static {
		varIcon = new ImageIcon[12];
		varIcon[0] = new ImageIcon(RESOURCES.getImage("varright"));
		varIcon[1] = new ImageIcon(RESOURCES.getImage("varleft")); 
		varIcon[2] = new ImageIcon(RESOURCES.getImage("vardown"));
		varIcon[3] = new ImageIcon(RESOURCES.getImage("varunsuppress"));
		varIcon[4] = new ImageIcon(RESOURCES.getImage("varsort"));
		varIcon[5] = new ImageIcon(RESOURCES.getImage("varblank"));
		varIcon[6] = new ImageIcon(RESOURCES.getImage("varright_white"));
		varIcon[7] = new ImageIcon(RESOURCES.getImage("varleft_white"));
		varIcon[8] = new ImageIcon(RESOURCES.getImage("vardown_white"));
		varIcon[9] = new ImageIcon(RESOURCES.getImage("varunsuppress_white"));
		varIcon[10] = new ImageIcon(RESOURCES.getImage("varsort_white"));
		varIcon[11] = new ImageIcon(RESOURCES.getImage("varblank"));
		
	}

	/**
	 * The background comes from the header renderer, and the labels are added once and reused for
	 * every cell; at first only the combined label is visible.
	 */
	public SampleVariantsCellRenderer(boolean rowHeaderFlag, TableModel model) {
		super(SampleVariantsHeaderRenderer.lookitBackground);
		this.rowHeaderFlag = rowHeaderFlag;
		setModel(model);
		for (int i = 0; i < labels.length; i++) {
			super.add(labels[i]);
			labels[i].setFont(normalFont);
			labels[i].setVisible(nowShowing[i]);
			labels[i].setHorizontalAlignment(JLabel.CENTER);
		}
		forwardLabel.setIcon(varIcon[VAR_ICON_FORWARD]);
		backwardLabel.setIcon(varIcon[VAR_ICON_BACKWARD]);
	}
	
	/**
	 * Accepts either the main model or the left row-header model, which is resolved to its master;
	 * any other model type fails the cast.
	 */
	private void setModel(TableModel model) {
		if (model instanceof SampleVariantsTableModel) {
			this.model = (SampleVariantsTableModel) model;
		} else {
			this.model = ((SampleVariantsLeftTableModel) model).getMasterModel();
		}
		
	}
	
	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		SampleVariantsTableModel tm;
		// The row-header table carries the left model, so its master is used for the row queries.
		if (rowHeaderFlag) {
			tm = ((SampleVariantsLeftTableModel) table.getModel()).getMasterModel();
		} else {
			tm = (SampleVariantsTableModel) table.getModel();
		}

		// Sets this panel's background and foreground for the cell, and its result is taken as the
		// row's suppressed state.
		boolean isSuppressed = SampleVariantsHeaderRenderer.setBgFgColors(this, table, tm, value, isSelected, row, column, rowHeaderFlag, false);
		// The suppress icon marks rows the user explicitly suppressed or unsuppressed, and only in
		// the row header.
		suppressFlag = rowHeaderFlag && (tm.isUserSuppressRow(row) || tm.isUserUnsuppressRow(row));
		sortFlag = rowHeaderFlag && tm.isSortRow(row);
		unsupressedSelectFlag = isSelected && !isSuppressed;

		// Uses the foreground and font that setBgFgColors just applied to this panel.
		setValue(value, getForeground(), getFont(), unsupressedSelectFlag);

		recalcCheck();
		
		return this;
	}
	
	/**
	 * Icons are painted after the children so they sit on top: suppress at the top-left, sort at
	 * the bottom-left.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
		if (suppressFlag) {
	        varIcon[VAR_ICON_SUPPRESS + (unsupressedSelectFlag ? VAR_ICON_SELECT_OFFSET : 0)].paintIcon(this,g,0,0);
		
		}
		if (sortFlag) {
		    // E.g. for a 40-pixel-high cell and a 7-pixel sort icon, y = 40 - 7 - 1 = 32.
		    int y = this.getSize().height -  varIconDim[VAR_ICON_SORT].height - 1; // bottom-left corner
	        varIcon[VAR_ICON_SORT + (unsupressedSelectFlag ? VAR_ICON_SELECT_OFFSET : 0)].paintIcon(this,g,0,y);
		}
		
	}

	// the layout is computed here rather than by a layout manager
	@Override
	public final Dimension getPreferredSize() {
		recalcCheck();
		return layoutSize;
	}
	
	/**
	 * Resetting both sizes to 1x1 lets enforceLarger add nothing, so the width returned is the
	 * natural one for the current settings; this also resizes the panel.
	 */
	public final int getJustMyWidth() {
		largerLayoutSize.setSize(1, 1);
		layoutSize.setSize(1, 1);
		recalcSize();
		return layoutSize.width;
	}

	/**
	 * There are three cases: null shows the dash, a non-tuple puts its text on two labels without
	 * changing visibility, and a tuple fills all three fraction labels and the tooltip.
	 */
	public final void setValue(Object value, Color foreground, Font font, boolean unsuppressedSelect) {
		
		if (value == null) {
			nullLabel.setText(NULL_TEXT);
			setShowing(nullShowing, false, unsuppressedSelect);
			if (rowHeaderFlag) {
				this.setToolTipText(RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION"));
			} else {
				this.setToolTipText(null);
			}
		} else if (!(value instanceof DetectedSampleVariantTuple)) {
			nullLabel.setText(value.toString());
			combinedLabel.setText(value.toString());
		} else {
			DetectedSampleVariantTuple dsvt = (DetectedSampleVariantTuple) value;
			try {
			boolean dubious = dsvt.isCombinedFractionDubious(); 
			
			setShowing(nowShowing, dubious, unsuppressedSelect);
		
			// The fractions are formatted with the current incDenom, which recalcCheck updates
			// only after this call.
			combinedLabel.setText(fmt(dsvt.getCombinedFraction(), dsvt.getCombinedDepth()));
			forwardLabel.setText(fmt(dsvt.getForwardFraction(), dsvt.getForwardDepth()));
			backwardLabel.setText(fmt(dsvt.getReverseFraction(), dsvt.getReverseDepth()));
			
			combinedLabel.setFont(font);
			combinedLabel.setForeground(foreground);
			
			forwardLabel.setFont(font);
			forwardLabel.setForeground(foreground);
		
			backwardLabel.setFont(font);
			backwardLabel.setForeground(foreground);
			
			// The tooltip combines the visitor's description with the terse combined > forward <
			// reverse figures and the action hint for this table.
			descriptionVisitor.visit(dsvt);
			this.setToolTipText(
				descriptionVisitor.getDescriptionPlainTextWrapper(
						fmtTerse(dsvt.getCombinedFraction(), dsvt.getCombinedDepth()) 
						+ " > " + fmtTerse(dsvt.getForwardFraction(), dsvt.getForwardDepth())
						+ " < " + fmtTerse(dsvt.getReverseFraction(), dsvt.getReverseDepth())
						+ "; " +	
						(rowHeaderFlag ? RESOURCES.getString("VARIANTS_TOOLTIP_SORTACTION") : RESOURCES.getString("VARIANTS_TOOLTIP_RIGHTACTIONS"))
				, null));
			} // try
			catch (Exception ex) {
				// Failures are logged with the tuple's counts and depths; labels set before the
				// failure keep their new text.
				log.error(ex.toString(),ex);
				if (dsvt != null) {
					log.error("DSVT:" + dsvt);
					CanonicalVariant cv = dsvt.getCanonicalVariant();
					log.error("DSVT cv:" + (cv == null ? "<unknown>" : cv.getRecordId()));
					log.error("DSVT dsvt v:" + dsvt.getVariant());
					log.error("DSVT fc:" + dsvt.getForwardCount() + " fd:" + dsvt.getForwardDepth());
					log.error("DSVT rc:" + dsvt.getReverseCount() + " rd:" + dsvt.getReverseDepth());
				}
			}
		}
		
		
	}
	
	/**
	 * A fraction of -1 marks an undefined value. E.g. 0.0567 with depth 250 gives "5.67 (250) "
	 * when depths are shown and "5.67  " otherwise.
	 */
	public final String fmt(float fraction, int denom) {
		if (fraction == -1) {
			if (incDenom) {
				return UNDEFINED_FRACTION_TEXT + " (0)";
			} else {
				return UNDEFINED_FRACTION_TEXT;
			}
		} else {
			if (incDenom) {
				return dfmtPercent.format(fraction * 100) +  " (" + dfmtInt.format(denom) + ") ";
			} else {
				return dfmtPercent.format(fraction * 100) + "  ";
			}
		}
	}
	
	/**
	 * Always includes the depth and a percent sign, e.g. "5.67% (250) ", for tooltips.
	 */
	public final String fmtTerse(float fraction, int denom) {
		if (fraction == -1) {
			return UNDEFINED_FRACTION_TEXT + " (0)";
		} else {
			return dfmtPercent.format(fraction * 100) + "% (" + dfmtInt.format(denom) + ") ";
		}
	}
	public static String fmtFraction(float fraction) {
		if (fraction == -1) {
			return UNDEFINED_FRACTION_TEXT;
		} else {
			return dfmtPercent.format(fraction * 100);
		}
	}
	
	public static String fmtDenom(int denom) {
		return dfmtInt.format(denom);
	}
	
	
	/**
	 * Applies label visibility, then the combined label's font and icon for dubious values, and
	 * refreshes borders and arrow icons so the selection colour matches.
	 */
	private void setShowing(boolean showing[], boolean dubious, boolean isUnsuppressedSelect) {
		int iconOffset = isUnsuppressedSelect ? VAR_ICON_SELECT_OFFSET : 0;
		for (int i = 0; i < labels.length; i++) {
			labels[i].setVisible(showing[i]);
		}
		
		if (dubious) {
        	combinedLabel.setFont(dubiousFont);
			combinedLabel.setIcon(varIcon[VAR_ICON_DUBIOUS + iconOffset]);
		} else {
        	combinedLabel.setFont(normalFont);
			combinedLabel.setIcon(null);
		}
		combinedLabel.setBorder(null);
		
		// The matte borders draw light grey lines: a top line separating the arrow row from the
		// combined row, and a right line between forward and reverse.
		if (showing[COMBINED] && showing[FORWARD] && showing[BACKWARD]) { // three-up layout
			forwardLabel.setBorder(upperRightBorder);
			backwardLabel.setBorder(upperBorder);
			forwardLabel.setIcon(varIcon[VAR_ICON_FORWARD + iconOffset]);
			backwardLabel.setIcon(varIcon[VAR_ICON_BACKWARD + iconOffset]);
		}
		else if (showing[FORWARD] && showing[BACKWARD]) { // two-up layout
			forwardLabel.setBorder(rightBorder);
			backwardLabel.setBorder(null);
			forwardLabel.setIcon(varIcon[VAR_ICON_FORWARD + iconOffset]);
			backwardLabel.setIcon(varIcon[VAR_ICON_BACKWARD + iconOffset]);
		}
	}
	
	/**
	 * The dash label is always hidden for data.
	 */
	private void setShow(boolean comb, boolean forward, boolean backward) {
		nowShowing[0] = false;
		nowShowing[COMBINED] = comb;
		nowShowing[FORWARD] = forward;
		nowShowing[BACKWARD] = backward;
	}

	// sizes larger than the computed layout become its new minimum
	@Override
	public final void setSize(int w, int h) {
		recalcWithMinimums(w, h);
		super.setSize(w,h);
	}
	
	@Override
	public final void setSize(Dimension d) {
		setSize(d.width, d.height);
	}
	
    @Override
    public final void setBounds(int x, int y, int width, int height) {
    	// A zero-size request changes neither the layout nor the bounds.
    	if (width == 0 || height == 0) return; // ignore empty bounds
    	// Any different size, larger or smaller, becomes the new floor for the layout.
    	if (model != null && (width != layoutSize.width || height != layoutSize.height)) {
    		largerLayoutSize.width = width;
    		largerLayoutSize.height = height;
    		recalcSize();
    	}
        super.setBounds(x, y, width, height);
    }
	
	/**
	 * Raises d in place to at least largerLayoutSize, dimension by dimension.
	 */
	private void enforceLarger(Dimension d) {
		if (largerLayoutSize.width > d.width) {
			d.width = largerLayoutSize.width;
		}
		if (largerLayoutSize.height > d.height) {
			d.height = largerLayoutSize.height;
		}
	}	

	private void recalcWithMinimums(int w, int h) {
		if (model != null && (w > layoutSize.width || h > layoutSize.height)) {
			largerLayoutSize.width = w;
			largerLayoutSize.height = h;
			recalcSize(); // largerLayoutSize affects this
		}
	}

	// no-op overrides: a renderer needs no revalidation, repaint requests or property change events
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {}
	
	@Override
	public void validate() {}
	@Override
	public void invalidate() {}
	@Override
	public void revalidate() {}
	@Override
	public void repaint() {}
    @Override
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}

	@Override
	public final boolean isOpaque() {
		return true;
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height) {}

	public void repaint(Rectangle r) {}
	
	private void recalcCheck() {
		// The superclass constructor can reach this through overridden methods before model is
		// assigned.
		if (model == null) { // called by master ctor
			return;
		}
		VariantsTab driver = model.getVariantsTab();
		// The row header never shows depths, whatever the tab setting.
		incDenom = driver.isShowDenom() && ! rowHeaderFlag;
		int showMode = driver.getShowWhich();
		if (incDenom != saveIncDenom || showMode != saveShowMode) {
			recalcSize();
			saveIncDenom = incDenom;
			saveShowMode = showMode;
		}
	}
	
    /**
     * Lays out the labels for the current show mode and denominator setting,
     * never smaller than the largest size requested so far.
     */
    private final void recalcSize() {
		VariantsTab driver = model.getVariantsTab();
		incDenom = driver.isShowDenom() && ! rowHeaderFlag;
		int showMode = driver.getShowWhich();

		// Measured with the italic font, on the assumption that it is the widest of the fonts in
		// use.
		FontMetrics fm = getFontMetrics(dubiousFont); // italic font, assumed the widest
		widthPercent = fm.stringWidth(sizerStringPercent);
		widthPercentPlusDenom = widthPercent + fm.stringWidth(sizerStringDenom);		
		lineHeight = fm.getHeight() + 1;
		int itemWidth = incDenom ? widthPercentPlusDenom : widthPercent;
		// E.g. widthPercent 50 with no depths gives itemWidth 57; mode 1 is then 2*57+6 = 120
		// wide, with two 60-pixel labels.
		itemWidth += varIconDim[VAR_ICON_DUBIOUS].width; // room for an icon
		switch (showMode) {
		case 0: // combined only
			setShow(true, false, false);
			layoutSize.width = itemWidth;
			layoutSize.height = lineHeight;
			enforceLarger(layoutSize);
			combinedLabel.setHorizontalAlignment(JLabel.RIGHT);
			combinedLabel.setBounds(0,0,layoutSize.width, layoutSize.height);
			
			break;
		case 1: // forward and backward
			setShow(false, true, true);
			layoutSize.width = 2 * itemWidth + forwardBackwardMargin ;
			layoutSize.height = lineHeight;
			enforceLarger(layoutSize);
			forwardLabel.setHorizontalAlignment(JLabel.RIGHT);
			backwardLabel.setHorizontalAlignment(JLabel.RIGHT);
			// note that this calc cuts off the spare pixel if
			// layoutSize.width is an odd number
			forwardLabel.setBounds(0,0, layoutSize.width / 2, layoutSize.height);
			backwardLabel.setBounds(layoutSize.width / 2,0, layoutSize.width / 2, layoutSize.height);

			break;
		case 2: // all
			setShow(true, true, true);
			layoutSize.width = 2 * itemWidth + forwardBackwardMargin ;
			// Two lines: the combined label on top, forward and reverse below.
			layoutSize.height = 2 * lineHeight;
			enforceLarger(layoutSize);
			combinedLabel.setHorizontalAlignment(JLabel.CENTER);
			forwardLabel.setHorizontalAlignment(JLabel.CENTER);
			backwardLabel.setHorizontalAlignment(JLabel.CENTER);
			combinedLabel.setBounds(0,0,layoutSize.width, layoutSize.height / 2);
			// note that this calc cuts off the spare pixel if
			// layoutSize.width is an odd number
			forwardLabel.setBounds(0,layoutSize.height / 2, layoutSize.width / 2, layoutSize.height / 2);
			backwardLabel.setBounds(layoutSize.width / 2,layoutSize.height / 2, layoutSize.width / 2, layoutSize.height / 2);
			break;
		// An unknown mode leaves the visibility and label bounds as they were, but layoutSize is
		// still applied below.
		default:
			break;
		}
		nullLabel.setBounds(0,0,layoutSize.width, layoutSize.height);
		// Calls the superclass methods directly, so the overrides do not record this size as a new
		// floor; the panel is also moved to 0,0.
		super.setSize(layoutSize.width, layoutSize.height);
		super.setBounds(0,0,layoutSize.width, layoutSize.height);
    }
}
