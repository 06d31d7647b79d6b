package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.Variant;

/**
 * Shows a {@link Variant.VariantStatus} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class VariantStatusCellRenderer extends UserNamedEnumCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getAbbreviation(final Object value) {
		// Only called for non-null values; any other type throws ClassCastException.
		return ((Variant.VariantStatus) value).getUserAbbreviation();
	}
}
