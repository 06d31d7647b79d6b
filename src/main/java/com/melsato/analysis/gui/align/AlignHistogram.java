/*
 * Draws a stacked bar chart of base composition for each visible column of an alignment table
 * model, with a read-depth line overlaid on an integer right axis. glueData builds one
 * HistogramDataAlign clump per visible column, labels each category with the reference base at
 * that column, and loads the depths into the overlay; it runs whenever a non-null model is set.
 * Mouse text, clicks and markers map visible columns back to raw columns through the model and ask
 * the owning GlobalAlignTab to scroll, or for its visible range and current column. Export writes
 * one row per column with the position label, base, bar heights and depth.
 */
package com.melsato.analysis.gui.align;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.analysis.plot.DataTrace;
import com.melsato.analysis.plot.FlowHistoPlot;
import com.melsato.analysis.plot.HistoClumpPlot;
import com.melsato.analysis.plot.HistoDatable;
import com.melsato.analysis.plot.HistoLegend;
import com.melsato.analysis.plot.HorizCategoryAxis;
import com.melsato.analysis.plot.OverlayLinePlot;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JScrollBar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlignHistogram extends HistoClumpPlot{

	private static final Log	LOG = LogFactory.getLog(AlignHistogram.class);

	private static final Resources	RESOURCES	= ResourceFactory.get(AlignHistogram.class);

	private static final Image		RANGE_ICON;
	private static final Image		CURRENT_POSITION_ICON;
	/**
	 * The 7 by 4 size sets the y position of the marker row and the height that refreshPlotRange
	 * erases.
	 */
	private static final Dimension		RANGE_ICON_SIZE;
	private static final int			RANGE_ICON_MARGIN	= 3;
	/**
	 * Height reported by getPreferredSize; it starts at the split default and then follows heights
	 * passed to setBounds.
	 */
	private int prefHeight =  AllGlobal.SPLIT_TOP;
	static {
		RANGE_ICON = RESOURCES.getImage("plotrangemarker");
		CURRENT_POSITION_ICON = RESOURCES.getImage("curposmarker");
		RANGE_ICON_SIZE = new Dimension(7, 4);
	}

	private static final Color[]	STDC	= Colors454.BASE_LINE_COLORS;

	public static final int		NUM_VARIATION_TYPES		= 6;
	public static final String[]	VARIATION_LABELS		= { "A", "C", "G", "T", "N", "-" };
	/**
	 * One color per entry of VARIATION_LABELS, in the same order: A, C, G and N take palette
	 * entries 1 to 4, T takes entry 0, and the gap takes a fixed gray.
	 */
	public static final Color[]	VARIATION_LABEL_COLORS	= { STDC[1], STDC[2],
		STDC[3], STDC[0],
		STDC[4], new Color(153, 153, 153), };
	public static final Color		READ_DEPTH_COLOR	= STDC[5];
	private static final String[]	MOUSE_RIGHT			= { UIUtilities.toPrompt(RESOURCES
		.getString("GALIGN_RIGHT_YTRACKER")) };
	private static final int		USE_MULTIPLE_ALIGNMENT_MODE	= 0, USE_COMPRESSED_MODE = 1;
	/**
	 * Mouse-label line index that p2s treats as the header line, which shows the position and the
	 * reference base.
	 */
	private static final int		DISPLAY_MODE		= 0;
	/**
	 * Static, so every instance shares it; each glueData call replaces it with the x prompt, six
	 * base percentage labels and the depth prompt, eight entries in all.
	 */
	public static String[] mouseLabels;                                   // cached


	private final OverlayLinePlot	underlay;
	private GlobalAlignTab globalAlignTab;                                // ref needed for some calls
	private AlignTableModel		gAlignTM;				// glueData() is not called until this is set
	public AlignHistogram(GlobalAlignTab owner,AlignTableModel tm) {
		super(null, null, null, null);
		globalAlignTab = owner;
		// Raises the inherited minimum height by 20 pixels before the overlay is built.
		minHeight += 20;
		underlay = new OverlayLinePlot(this, MOUSE_RIGHT);
		// The overlay must be installed before setAlignTableModel, because glueData loads the
		// depth trace into it.
		this.setOverlayPlot(underlay,false);
		underlay.getRightAxis().setIntAxis(true);
		setAlignTableModel(tm);
		addMouseListeners();
		setZoomPastTrue(false);
		setShowZeroHeightBars(false);
	}

	/**
	 * Scrolls the table to the column under a click. The midpoint of the clump's x range is
	 * rounded, so minX 4 and maxX 5 give 4.5 and then visible column 5, which the model maps to a
	 * raw column. Clicks outside the clumps do nothing.
	 */
	public void onClick(Rectangle mouseBox) {
		HorizCategoryAxis cataxis = xAxis;
		int index = cataxis.p2category(mouseBox.x);
		if (index < 0)
			return;							// off left edge
		if (index >= histoDatas.size())
			return;						// off to right edge
		HistoDatable hd = histoDatas.get(index);
		double dcol = (hd.getMaxX() + hd.getMinX()) / 2f;
		int visCol = Math.round(Math.round(dcol));						// midpoint
		int rawCol = gAlignTM.getRawColumn(visCol);
		globalAlignTab.scrollTableTo(rawCol);
	}
	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.height = prefHeight;	// don't change width but override height
		return d;
	}
	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		d.height = minHeight;	// don't change width but override height
		return d;
	}
	@Override
	public void setBounds(int x, int y, int w, int h) {
		// Heights equal to SPLIT_TOP, or not above minHeight, leave prefHeight unchanged.
		if(h > minHeight && h != AllGlobal.SPLIT_TOP) {
			this.prefHeight = h;	// only when people set it, not when we change view
		}
		super.setBounds(x, y, w, h);
	}

	@Override
	public void setBounds(Rectangle r) {

		int h = r.height;

		if(h > minHeight  && h != AllGlobal.SPLIT_TOP) {
			this.prefHeight = h;	// only when people set it, not when we change view
		}
		super.setBounds(r);
	}

	/**
	 * Passing null skips glueData, so the clumps and labels already loaded stay as they are.
	 */
	public void setAlignTableModel(AlignTableModel alignTM) {
		this.gAlignTM = alignTM;
		if (alignTM != null) {
			glueData();
		}
	}

	public int getMyNLines() {
		// Needs glueData to have run on some instance, since mouseLabels starts null; with the
		// eight labels glueData builds, this returns 7.
		return mouseLabels.length-1;	// one for header line
	}

	public HistoLegend makeLegend() {
		// Seven entries: the six base labels with their colors, then "#" in the read-depth color.
		int numLabels = VARIATION_LABELS.length;
		int nbars = numLabels + 1;
		String labels[] = new String[nbars];
		Color colors[] = new Color[nbars];
		int i;
		for (i = 0; i < numLabels; i++) {
			labels[i] = VARIATION_LABELS[i];
			colors[i] = VARIATION_LABEL_COLORS[i];
		}
		labels[nbars - 1] = "#";
		colors[nbars - 1] = READ_DEPTH_COLOR;
		return new HistoLegend(RESOURCES.getString("GALIGN_LEGEND"), labels, colors, this, true);
	}

	private void glueData() {
		Vector<HistoDatable> clumps = new Vector<HistoDatable>();
		// getColumnCount gives the visible columns; each one becomes a category labelled with the
		// reference base at its raw column.
		int colCount = gAlignTM.getColumnCount();
		// The extra slot holds a trailing category with an empty label after the last column.
		float[] catX = new float[colCount + 1];
		String[] cats = new String[colCount + 1];
		int graphCol = 0;
		int col;
		for (col = 0; col < colCount; col++) {
			int trueCol = gAlignTM.getRawColumn(col);
			String refValue = gAlignTM.getRefValueAt(trueCol);
			catX[graphCol] = graphCol;
			cats[graphCol]  = refValue;
			clumps.add(new HistogramDataAlign(gAlignTM, col));
			graphCol++;
		}
		stackFlag = true;
		setClumps(clumps);
		catX[graphCol] = graphCol;

		cats[graphCol] = "";
		int numLabels = VARIATION_LABELS.length;
		mouseLabels = new String[2 + numLabels];
		mouseLabels[0] = UIUtilities.toPrompt(RESOURCES.getString("GALIGN_XTRACKER"));
		for (int i = 0; i < numLabels; i++)
			mouseLabels[i + 1] = VARIATION_LABELS[i] + " % = ";
		mouseLabels[mouseLabels.length - 1]
				= UIUtilities.toPrompt(RESOURCES.getString("GALIGN_RIGHT_YTRACKER"));
		setCategories(catX, cats);
		setMouseLabels(mouseLabels);

		// now load the underlay, which is a read tally
		float[] x = new float[graphCol];
		float [] y = new float [graphCol];
		for (col = 0; col < graphCol; col++) {
			HistogramDataAlign hda = (HistogramDataAlign)clumps.elementAt(col);
			x[col] = col;
			// Depth is read at the clump's own visible column, and x is the category index, so
			// each point lines up with its bars.
			y[col] = gAlignTM.getDepthAt(hda.getVisCol());
		}
		Vector<DataTrace> traces = new Vector<DataTrace>(1);
		DataTrace dt = new DataTrace(READ_DEPTH_COLOR, UIUtilities.toPrompt(RESOURCES.getString("GALIGN_RIGHT_YTRACKER")), x, y);
		traces.add(dt);
		overlay.setData(traces);

	}

	/**
	 * True when the nline-th variation label equals the reference base at rawCol, for example
	 * nline 1 over a reference C.
	 */
	private boolean isRefline(int nline, int rawCol) {
		String refValue = gAlignTM.getRefValueAt(rawCol);
		return VARIATION_LABELS[nline].equals(refValue);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// Range and position markers are left out of snapshots, while the x limits are always
		// drawn.
		if(! getSnapshotFlag())
			paintMarkers(g);
		paintXLimits(g);
	}

	private void paintMarkers(Graphics g) {
		int py = getIconPy();
		// A range icon is drawn at each entry of the table's visible range, then the
		// current-column icon on the same row.
		int visRange[] = globalAlignTab.getTableVisRange();
		for (int aVisRange : visRange) {
			paintAMarker(g, RANGE_ICON, aVisRange, py);
		}
		paintAMarker(g, CURRENT_POSITION_ICON, globalAlignTab.getCurrentColumn(), py);
	}

	private void paintAMarker(Graphics g, Image icon, int px, int py) {
		FlowHistoPlot.paintAMarker(g, this, icon, px, py);
	}

	private int getIconPy() {
		return FlowHistoPlot.getIconPy(this, this.RANGE_ICON_SIZE.height, RANGE_ICON_MARGIN);
	}

	/**
	 * Redraws only the marker strip, without a full repaint. It fills the strip with the
	 * background color from x=2, using the width minus 5, and also minus the scrollbar width plus
	 * 2 when a vertical scrollbar is visible; 500 pixels wide with a 15-pixel bar erases 478. It
	 * then draws the markers again.
	 */
	public void refreshPlotRange() {
		Graphics g = getGraphics();
		if (g != null && isShowing()) {
			int py = this.getIconPy(this, this.RANGE_ICON_SIZE.height, RANGE_ICON_MARGIN);
			Dimension size = getSize();
			g.setColor(getBackground());
			int eraseW = size.width - 2 - 3;
			JScrollBar scrolly = getScrollerY();
			if (scrolly != null && scrolly.isVisible()) {
				eraseW -= (scrolly.getSize().width + 2);
			}
			g.fillRect(2, py, eraseW, RANGE_ICON_SIZE.height);
			int[] visRange = globalAlignTab.getTableVisRange();
			for (int aVisRange : visRange) {
				paintAMarker(g, RANGE_ICON, aVisRange, py);
			}
			paintAMarker(g, CURRENT_POSITION_ICON, globalAlignTab.getCurrentColumn(), py);
		}
	}
	/**
	 * mouse tracker text for a line
	 *
	 * @param nline
	 *            0 for label; otherwise, index - 1
	 */
	public String p2s(int nline, int px, int py) {
		HorizCategoryAxis cataxis = xAxis;

		// Category spacing is set again from maxCount times dx2 before px is mapped to a category
		// index.
		float newspace = maxCount * this.dx2;
		cataxis.setSpace(newspace);
		int index = cataxis.p2category(px);
		if (index < 0)
			return "";		// off left edge
		if (index >= histoDatas.size())
			return "";	// off to right edge
		// The category index equals the visible column, because glueData adds one clump per
		// visible column; here it is mapped to the raw column.
		int rawCol=gAlignTM.getRawColumn(index);
		if (nline == DISPLAY_MODE) {
			return gAlignTM.getAlignGroup().getPosnLabel(rawCol) + " "
					+ cataxis.getCategory(index);
		} else if(	nline < mouseLabels.length-1) {
			HistoDatable hd = histoDatas.get(index);
			int numBars = hd.getNumBars();
			if (nline - 1 >= numBars)
				return ""; // can happen when scanning right side in non-stacked plots
			float d = hd.getBarHeight(nline - 1);
			if (isRefline(nline - 1, rawCol)) {
				String refValue = gAlignTM.getRefValueAt(rawCol);
				d = (float)(100.0 * gAlignTM.getCompositionFraction(index, refValue));
				if(d < 0)
					d = 0;
			}
			return "" + AllGlobal.DFMT_2.format(d);
		}
		else {
			int value = Math.round( Math.round(underlay.getData().get(
					0).y[index]));
			return AllGlobal.DFMT_0.format(value);
		}
	}

	/**
	 * Writes one row per clump, which means one row per visible column.
	 */
	protected void writeData(CSVWriter csvwriter) {
		int numlines = histoDatas.size();
		HorizCategoryAxis cataxis = null;
		if (xAxis instanceof HorizCategoryAxis)
			cataxis = xAxis;
		for (int i = 0; i < numlines; i++) {
			HistoDatable hd = histoDatas.get(i);
			this.writeTSVLine(hd, i, cataxis, csvwriter);
		}
	}

	/**
	 * Row layout: the position label of the raw column, then the category before the first bar (or
	 * the bar x when xAxis is null), each bar height, and last the unrounded read depth from the
	 * overlay trace.
	 */
	protected void writeTSVLine(HistoDatable hd, int line,
							HorizCategoryAxis cataxis, CSVWriter csvwriter) {
		String raw = gAlignTM.getAlignGroup().getPosnLabel(gAlignTM.getRawColumn(line));
		int j = 0;
		int numBars = hd.getNumBars();
		List<String> bdata = new ArrayList<String>();
		bdata.add(raw);
		for (j = 0; j < numBars; j++) {
			if (j == 0) {
				if (xAxis != null)
					bdata.add(cataxis.getCategory(line));
				else {
					bdata.add(this.dfmt.format(hd.getBarX(j)));
				}
			}
			bdata.add(dfmt.format(hd.getBarHeight(j)));
		}
		String underY = String.valueOf(underlay.getData().get(0).y[line]);
		bdata.add(underY);
		csvwriter.writeNext(bdata.toArray(new String[0]));
	}
	/**
	 * The text export puts the position label and a delimiter ahead of the inherited columns and
	 * appends the read depth after them.
	 */
	@Override
	protected void writeTSVLine(HistoDatable hd, int line,
								HorizCategoryAxis cataxis, PrintWriter opw) {
		opw.write(gAlignTM.getAlignGroup().getPosnLabel(gAlignTM.getRawColumn(line)) + delimiter);
		super.writeTSVLine(hd, line, cataxis, opw);
		opw.write(String.valueOf(underlay.getData().get(0).y[line]));
	}

	/**
	 * Each header is a mouse label cut just before its last '=', so "A % = " becomes "A %"; a
	 * label with no '=' past index 0 stays whole. A base header follows the first one, so the
	 * columns match the rows from writeTSVLine.
	 */
	protected void writeHeaders(CSVWriter csvwriter) {
		List<String> header = new ArrayList<String>();
		int cols = getNLines();
		String aheader;
		for (int i=0; i<cols; i++) {
			aheader = getPrefix(i);
			int ei = aheader.lastIndexOf('=');
			if (ei >= 1)
				aheader = aheader.substring(0, ei-1);
			else aheader = getPrefix(i);
			header.add(aheader);
			if (i == 0){
				String base = UIUtilities.toPrompt(RESOURCES.getString("GALIGN_XBASE"));
				header.add(base);
			}
		}
		csvwriter.writeNext(header.toArray(new String[0]));
	}
	/**
	 * Uses the same header layout as the CSV variant, with each header followed by the delimiter
	 * and the row ended by println.
	 */
	protected void writeHeaders(PrintWriter opw) {
		int cols = getNLines();
		String aheader;
		for (int i=0; i<cols; i++) {
			aheader = getPrefix(i);
			int ei = aheader.lastIndexOf('=');
			if (ei >= 1)
				aheader = aheader.substring(0, ei-1);
			else aheader = getPrefix(i);
			opw.print(aheader + delimiter);
			if (i == 0)
				opw.print(UIUtilities.toPrompt(RESOURCES.getString("GALIGN_XBASE")) + delimiter);
		}
		opw.println();
	}


}
