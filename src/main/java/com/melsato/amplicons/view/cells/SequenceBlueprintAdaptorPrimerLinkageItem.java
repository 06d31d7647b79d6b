package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

/**
 * Wraps a {@link SequenceBlueprint.AdaptorPrimerLinkage} for a combo box, where it shows the user name.
 */
public final class SequenceBlueprintAdaptorPrimerLinkageItem extends UserNamedEnumItem<SequenceBlueprint.AdaptorPrimerLinkage> {

	/**
	 * @param adaptorPrimerLinkage the wrapped value; may be null
	 */
	public SequenceBlueprintAdaptorPrimerLinkageItem(final SequenceBlueprint.AdaptorPrimerLinkage adaptorPrimerLinkage) {
		// A null linkage gives an empty entry. Any new item wrapping the same constant equals this
		// one.
		super(adaptorPrimerLinkage);
	}

	/**
	 * @return the wrapped value; may be null
	 */
	public SequenceBlueprint.AdaptorPrimerLinkage getAdaptorPrimerLinkage() {
		return getValue();
	}
}
