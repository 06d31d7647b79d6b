package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

/**
 * Shows a {@link SequenceBlueprint.AdaptorPrimerLinkage} cell by its localized abbreviation, with the full user name as tooltip.
 * A null cell is empty. Read adaptor order and MID linkage values are shown the same way.
 */
public class SequenceBlueprintAdaptorPrimerLinkageCellRenderer extends UserNamedEnumCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getAbbreviation(final Object value) {
		// The blueprint table reports this column class for its read adaptor order and MID linkage
		// columns too, so their values are shown here the same way.
		if (value instanceof SequenceBlueprint.ReadAdaptorOrder) {
			return ((SequenceBlueprint.ReadAdaptorOrder) value).getUserAbbreviation();
		}
		if (value instanceof SequenceBlueprint.MIDLinkage) {
			return ((SequenceBlueprint.MIDLinkage) value).getUserAbbreviation();
		}
		// Anything left must be an AdaptorPrimerLinkage, or the cast throws ClassCastException.
		// The instanceof checks above keep the other two enums away from it.
		return ((SequenceBlueprint.AdaptorPrimerLinkage) value).getUserAbbreviation();
	}
}
