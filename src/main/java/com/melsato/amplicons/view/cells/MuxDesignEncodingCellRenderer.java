package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.MuxDesign;

/**
 * Shows a {@link MuxDesign.MuxDesignEncoding} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty.
 */
public class MuxDesignEncodingCellRenderer extends UserNamedEnumCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getAbbreviation(final Object value) {
		// Only called for non-null values; any other type throws ClassCastException.
		return ((MuxDesign.MuxDesignEncoding) value).getUserAbbreviation();
	}
}
