/*
 * Abstract Swing table model listing what a sample/variant table must provide. This covers loading
 * data, paired start/end mass-update calls for variants and samples, clearing sorts and user
 * suppressions, and several levels of reset.
 */
package com.melsato.analysis;

import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

import java.io.IOException;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractSampleVariantTableModel extends AbstractTableModel {
	/**
	 * Overrides Object.finalize as public and without a throws clause, so subclasses must supply
	 * one that callers can invoke directly.
	 */
	@Override
	public abstract void finalize();

	/**
	 * Data arrives as an untyped Object, and loading it may fail with an IOException.
	 */
	public abstract void setData(Object data) throws IOException;

	public abstract void endVariantMassUpdate(boolean b);

	public abstract void updateIfNecessary();

	public abstract boolean tupleInBounds(DetectedSampleVariantTuple t, boolean b);

	public abstract void clearColSorts();

	public abstract void clearRowSorts();

	public abstract void clearUserSuppressCols();

	public abstract void clearUserSuppressRows();

	public abstract void startVariantMassUpdate();

	public abstract void startSampleMassUpdate();

	public abstract void endVariantMassUpdate();

	public abstract void endSampleMassUpdate();

	public abstract void swingResetAll();

	public abstract void swingResetForReadType();

	public abstract void swingResetForSortAndFilters();

	public abstract void swingResetCells();
}
