package com.melsato.amplicons.view.cells;

/**
 * Numbers positions from 1, so content offset 0 is labeled "1".
 */
public final class DefaultPositionLabeler implements PositionLabeler {

	@Override
	public String getPositionLabel(final int position) {
		// For example, offset 0 gives "1" and offset 59 gives "60".
		return Integer.toString(position + 1);
	}
}
