package com.melsato.amplicons.view.cells;

/**
 * Turns a content position into the label a {@link RowRuler} shows beside that row.
 */
public interface PositionLabeler {

	/**
	 * @param position 0-based column offset in the content of the first character of a row
	 * @return the label to show for that row; not null
	 */
	String getPositionLabel(int position);
}
