/*
 * Immutable holder for column settings; each getter returns exactly the value passed in. The
 * shorter constructors chain to the full one and fill the omitted cell editor and tooltip with
 * NoneImpl instances.
 */
package com.melsato.amplicons.view;

import com.melsato.NoneImpl;
import com.melsato.Optional;

import javax.swing.table.TableCellEditor;

final class TableColumnDescriptorImpl implements TableColumnDescriptor {

	private final int _modelIndex;
	private final Optional<Integer> _minWidth;
	private final Optional<Integer> _preferredWidth;
	private final Optional<Integer> _maxWidth;
	private final Optional<TableCellEditor> _cellEditor;
	private final Optional<String> _toolTipText;

	/**
	 * Stores each argument as given; the order among min, preferred and max widths is left to the
	 * caller.
	 */
	public TableColumnDescriptorImpl(final int modelIndex, final Optional<Integer> minWidth, final Optional<Integer> preferredWidth,
			final Optional<Integer> maxWidth, final Optional<TableCellEditor> cellEditor, final Optional<String> toolTipText) {
		this._modelIndex = modelIndex;
		this._minWidth = minWidth;
		this._preferredWidth = preferredWidth;
		this._maxWidth = maxWidth;
		this._cellEditor = cellEditor;
		this._toolTipText = toolTipText;
	}

	/**
	 * For columns without a tooltip; delegates with a NoneImpl in the tooltip's place.
	 */
	public TableColumnDescriptorImpl(final int modelIndex, final Optional<Integer> minWidth, final Optional<Integer> preferredWidth,
			final Optional<Integer> maxWidth, final Optional<TableCellEditor> cellEditor) {
		this(modelIndex, minWidth, preferredWidth, maxWidth, cellEditor, new NoneImpl<String>());
	}

	/**
	 * For columns without a custom editor or tooltip; it chains through the five-argument
	 * constructor, which supplies the tooltip NoneImpl.
	 */
	public TableColumnDescriptorImpl(final int modelIndex, final Optional<Integer> minWidth, final Optional<Integer> preferredWidth,
			final Optional<Integer> maxWidth) {
		this(modelIndex, minWidth, preferredWidth, maxWidth, new NoneImpl<TableCellEditor>());
	}

	@Override
	public int getModelIndex() {
		return _modelIndex;
	}

	@Override
	public Optional<Integer> getMinWidth() {
		return _minWidth;
	}

	@Override
	public Optional<Integer> getPreferredWidth() {
		return _preferredWidth;
	}

	@Override
	public Optional<Integer> getMaxWidth() {
		return _maxWidth;
	}

	@Override
	public Optional<TableCellEditor> getCellEditor() {
		return _cellEditor;
	}

	@Override
	public Optional<String> getToolTipText() {
		return _toolTipText;
	}
}
