/*
 * Presents one visible column of an alignment table as histogram bars, one per variation type,
 * each drawn at x equal to the column and as tall as that variation's percentage there. Heights
 * are recomputed from the table model on every call, so the setters and update do nothing.
 * visColTo is stored and returned but used by no height or position here.
 */
package com.melsato.analysis.gui.align;

import com.melsato.analysis.gui.util.Finalizable;
import com.melsato.analysis.plot.HistoDatable;

import java.awt.Color;

public class HistogramDataAlign implements HistoDatable, Finalizable {
	private AlignTableModel tableModel;
	private int visCol;
	private int visColTo;

	public HistogramDataAlign(final AlignTableModel tableModel, final int visCol, final int visColTo) {
		this.tableModel = tableModel;
		this.visCol = visCol;
		this.visColTo = visColTo;
	}

	public HistogramDataAlign(final AlignTableModel tableModel, final int visCol) {
		this(tableModel, visCol, visCol);
	}

	/**
	 * Drops the table model reference; any exception from the superclass finalize is swallowed.
	 */
	@Override
	public final void finalize() {
		tableModel = null;

		try {
			super.finalize();
		} catch (final Throwable e) {
		}
	}

	public final int getVisCol() {
		return visCol;
	}

	public final void setVisColTo(final int visColTo) {
		this.visColTo = visColTo;
	}

	public final int getVisColTo() {
		return visColTo;
	}

	public final Color getBarColor(final int which) {
		return AlignHistogram.VARIATION_LABEL_COLORS[which];
	}

	public final int getDrawCode(final int which) {
		return 0;
	}

	public final float getBarDelta() {
		return 1.0000f;
	}

	/**
	 * A column with zero depth gives zero, and so does the variation equal to the reference value,
	 * so only non-reference variations show. Otherwise the composition fraction becomes a
	 * percentage clamped to 0..100, e.g. 0.125 gives 12.5.
	 */
	@Override
	public final float getBarHeight(final int which) {
		final float colDepth = tableModel.getDepthAt(visCol, AlignTableModel.USE_RELATIVE_FREQUENCY);
		if (colDepth == 0) {
			return 0f;
		}
		final int trueCol = tableModel.getRawColumn(visCol);
		final String refValue = tableModel.getRefValueAt(trueCol);
		final String whichVariation = AlignHistogram.VARIATION_LABELS[which];
		float ans = 0.000f;
		if (!whichVariation.equals(refValue)) {
			ans = (float)(100*tableModel.getCompositionFraction(visCol, whichVariation));
		}
		if (ans > 100) {
			ans = 100;
		} else if (ans < 0) {
			ans = 0;
		}
		return ans;
	}

	public final float getBarSpace() {
		return 0.0000f;
	}

	@Override
	public final float getBarX(final int which) {
		return visCol;
	}

	/**
	 * Treats the x value as a bar index rounded to nearest, e.g. 2.6 reads bar 3.
	 */
	public final float getHeight(final float atX) {
		final int index = Math.round(atX);
		return getBarHeight(index);
	}

	/**
	 * Each bar is recomputed from the model, so this and getSumHeight query it once per variation
	 * type.
	 */
	public final float getMaxHeight() {
		float ans = 0.000f;
		for (int i = 0; i < getNumBars(); i++) {
			final float one = getBarHeight(i);
			if (one > ans) {
				ans = one;
			}
		}
		return ans;
	}

	public final float getMinHeight() {
		return 0.0000f;
	}

	@Override
	public final float getMaxX() {
		return visCol;
	}

	@Override
	public final float getMinX() {
		return visCol;
	}

	@Override
	public final int getNumBars() {
		return AlignHistogram.NUM_VARIATION_TYPES;
	}

	public final float getSumHeight() {
		float ans = 0.000f;
		for (int i = 0; i < getNumBars(); i++) {
			ans += getBarHeight(i);
		}
		return ans;
	}

	public final float getX(final float atX) {
		return visCol;
	}

	public void setBarColor(final int which, final Color color) {
		// Data is derived from the table model; setters are no-ops.
	}

	public void setBarDelta(final float delta) {
		// See above.
	}

	public void setBarHeight(final int which, final float height) {
		// See above.
	}

	public void setBarSpace(final float space) {
		// See above.
	}

	public void setBarX(final int which, final float x) {
		// See above.
	}

	public void update() {
		// See above.
	}
}
