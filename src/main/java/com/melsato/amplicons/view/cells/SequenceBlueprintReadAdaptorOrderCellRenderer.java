package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

/**
 * Shows a {@link SequenceBlueprint.ReadAdaptorOrder} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class SequenceBlueprintReadAdaptorOrderCellRenderer extends UserNamedEnumCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getAbbreviation(final Object value) {
		// Only called for non-null values; any other type throws ClassCastException here.
		return ((SequenceBlueprint.ReadAdaptorOrder) value).getUserAbbreviation();
	}
}
