package com.melsato.amplicons.view.cells;

import com.melsato.analysis.gui.util.SGScrollPane;

import java.awt.Font;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Text area that shows one right-aligned label per row of a parallel content pane, one label per
 * line. Rows are labeled in order from 0 up to highestRow, and labels and labelRanges always hold
 * one entry per labeled row.
 */
public class RowRuler extends JTextArea {
	private int rulerWidth;
	private int contentWidth;
	/**
	 * -1 means no row has been labeled yet, so the first call to labelToRow starts at row 0.
	 */
	private int highestRow = -1;
	private SGScrollPane parentScrollPane = null;
	private PositionLabeler positionLabeler;
	private ArrayList<String> labels;
	private ArrayList<Range> labelRanges;

	/**
	 * Drops the references held by this ruler.
	 */
	public final void finalize() {
		positionLabeler = null;
		labels = null;
		labelRanges = null;
		parentScrollPane = null;
		try {
			super.finalize();
		} catch (Throwable ignore) {}
	}

	/**
	 * Document offsets of one label's line, with both ends inclusive and the trailing newline
	 * counted in "to".
	 */
	private static class Range {
		private int from;
		private int to;

		Range(int f, int t) {
			from = f;
			to = t;
		}
		
		public int getFrom() { return from; }
		public int getTo() { return to; }
		
		/**
		 * Shifts the whole range
		 * 
		 * @param offset - positive or negative offset
		 */
		public void addOffset(int offset) {
			from += offset;
			to += offset;
		}
		
		/**
		 * To actual line end
		 * 
		 * @param newTo last (inclusive) document character in the line
		 */
		public void setTo(int newTo) {
			to = newTo;
		}
		
		public int getWidth() {
			return to - from + 1;
		}
	}
	
	/**
	 * Displays a column of row labels alongside a content pane
	 * 
	 * @param width - width of the label's viewing area in characters
	 * @param cwidth - width of the parallel content pane in characters
	 * @param fnt - Font or null to not change
	 * @param labeler - converts the left start column in the content to a string
	 */
	RowRuler(int width, int cwidth, Font fnt, PositionLabeler labeler) {
		rulerWidth = width;
		contentWidth = cwidth;
		positionLabeler = labeler;
		labels = new ArrayList<>();
		labelRanges = new ArrayList<>();
		
		if (fnt != null) super.setFont(fnt);
		setEditable(false);
		setFocusable(false);
		// Removing the inherited mouse motion listeners stops drag selection in the ruler.
		MouseMotionListener[] mlist = getMouseMotionListeners();
		for (int i = 0; i < mlist.length; ++i) {
			removeMouseMotionListener(mlist[i]);
		}
		setBorder(null);
	}
	
	/**
	 * Uses a default position labeler and keeps the current font
	 * 
	 * @param width - width of the label's viewing area in characters
	 * @param cwidth - width of the parallel content pane in characters
	 */
	RowRuler(int width, int cwidth) {
		this(width, cwidth, null, new DefaultPositionLabeler());
	}

	/**
	 * Left-pads the label with spaces to the ruler width and ends it with a newline. For example,
	 * width 6 and label "120" give "   120\n". A label already at or over the width is not cut.
	 */
	private String formatLabel(String label) {
		int fullWidth = getRulerWidth();
		int padNeeded = fullWidth - label.length();
		if (padNeeded > 0) {
			StringBuilder sb = new StringBuilder(fullWidth);
			while (padNeeded-- > 0) {
				sb.append(' ');
			}
			sb.append(label);
			sb.append('\n');
			return sb.toString();
		} else {
			return label + '\n';
		}
	}
	
	/**
	 * @param row has a label been created at this row
	 * @return the index of the last character of the label at the given row
	 */
	private int getLabelRangeEnd(int row) {
		// Row -1 gives an end of -1, so row 0 starts at offset 0 without a special case.
		if (row < 0) return -1;
		if (row < labelRanges.size())
			return labelRanges.get(row).getTo();
		else
			throw new IndexOutOfBoundsException("no label range at position " + row);
	}
	
	/**
	 * @param position - left col offset
	 */
	public final void labelToContentPosition(int position) {
		// Integer division maps a content column to its row. With a content width of 60, position
		// 125 falls in row 2. A content width of zero throws ArithmeticException.
		int row = position / getContentWidth();
		labelToRow(row);
	}
	
	/**
	 * @param position - left col offset
	 */
	public final void updateToContentPosition(int position) {
		int row = position / getContentWidth();
		updateLabels(row);
	}

	/**
	 * Appends labels only for rows above highestRow, each one starting just after the previous
	 * label's end. Rows already labeled are left alone, so this never shrinks the ruler.
	 */
	public final void labelToRow(int row) {
		int highestRow = getHighestRow();
		int contentWidth = getContentWidth();
		PositionLabeler labeler = getPositionLabeler();
			
		if (row > highestRow) {
			for (int r = highestRow + 1; r <= row; ++r) {
				int from = getLabelRangeEnd(r - 1) + 1; // previous end + 1 == from
				int position = r * contentWidth;
				String newLabel = formatLabel(labeler.getPositionLabel(position));
				int to = from + newLabel.length() - 1;
				labels.add(r, newLabel);
				labelRanges.add(r, new Range(from, to));
				append(newLabel);
			}
			setHighestRow(row);
		}
	}
	
	/**
	 * Just for the highest current row
	 */
	public final void updateLabels() {
		updateLabels(getHighestRow());
	}

	/**
	 * Update labels - if needed - for rows 0 through toRow
	 * 
	 * @param toRow - the row position to update and label up to
	 */
	public final void updateLabels(int toRow) {
		int highestRow = getHighestRow();
		
		if (toRow > highestRow) {
			labelToRow(toRow);
			highestRow = getHighestRow(); // in case changed
		}
		
		PositionLabeler labeler = getPositionLabeler();
		boolean adjustRanges = false;
		int contentWidth = getContentWidth();

		for (int r = toRow; r >= 0; --r) {
			int position = r * contentWidth;
			String newLabel = formatLabel(labeler.getPositionLabel(position));
			String oldLabel = labels.get(r);
			if (! oldLabel.equals(newLabel)) {
				Range rthRange = labelRanges.get(r);
				replaceRange(newLabel, rthRange.getFrom(), rthRange.getTo() + 1);
				labels.set(r, newLabel);
				if (newLabel.length() != oldLabel.length()) {
					adjustRanges = true;
				}
			}
		}
		
		if (adjustRanges) {
			// Rebuilds every range after a length change: each row starts just after the previous
			// row's end, and its "to" is set from the label length. For example, "  9\n" becoming
			// " 10\n" keeps a width of 4, but a width change moves every later row.
			for (int r = 0; r <= highestRow; ++r) {
				Range rthRange = labelRanges.get(r);
				String rthLabel = labels.get(r);
				rthRange.addOffset((getLabelRangeEnd(r - 1) + 1) - rthRange.getFrom());
				int widthDelta = rthLabel.length() - rthRange.getWidth();
				if (widthDelta != 0) {
					rthRange.setTo(rthRange.getTo() + widthDelta);
				}
			}
		}
		
		// Puts the caret back at the start, so the view does not stay scrolled to where the last
		// edit was made.
		setCaretPosition(0);
	}
	
	public final int getRulerWidth() { return rulerWidth; }

	public final void setRulerWidth(int charWidth) { rulerWidth = charWidth; }

	public final int getHighestRow() { return highestRow; }
	private void setHighestRow(int highestRow) { this.highestRow = highestRow; }

	public final PositionLabeler getPositionLabeler() { return positionLabeler; }
	public final void setPositionLabeler(PositionLabeler positionLabeler) { this.positionLabeler = positionLabeler; }

	/**
	 * @return number of rows labeled
	 */
	public final int getNumRows() { return highestRow + 1; }

	public final int getContentWidth() { return contentWidth; }

	public final JScrollPane getParentScrollPane() { return parentScrollPane; }
	public final void setParentScrollPane(SGScrollPane parentScrollPane) {
		this.parentScrollPane = parentScrollPane;
	}
}
