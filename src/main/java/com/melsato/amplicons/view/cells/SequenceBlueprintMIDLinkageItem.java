package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

/**
 * Wraps a {@link SequenceBlueprint.MIDLinkage} for a combo box, where it shows the user name.
 */
public final class SequenceBlueprintMIDLinkageItem extends UserNamedEnumItem<SequenceBlueprint.MIDLinkage> {

	/**
	 * @param midLinkage the wrapped value; may be null
	 */
	public SequenceBlueprintMIDLinkageItem(final SequenceBlueprint.MIDLinkage midLinkage) {
		// A null linkage gives an empty entry. Equality depends on class and wrapped constant.
		super(midLinkage);
	}

	/**
	 * @return the wrapped value; may be null
	 */
	public SequenceBlueprint.MIDLinkage getMIDLinkage() {
		return getValue();
	}
}
