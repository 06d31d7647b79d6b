package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

/**
 * Wraps a {@link SequenceBlueprint.ReadAdaptorOrder} for a combo box, where it shows the user name.
 */
public final class SequenceBlueprintReadAdaptorOrderItem extends UserNamedEnumItem<SequenceBlueprint.ReadAdaptorOrder> {

	/**
	 * @param readAdaptorOrder the wrapped value; may be null
	 */
	public SequenceBlueprintReadAdaptorOrderItem(final SequenceBlueprint.ReadAdaptorOrder readAdaptorOrder) {
		// A null order gives an empty entry. Any new item wrapping the same constant equals this
		// one.
		super(readAdaptorOrder);
	}

	/**
	 * @return the wrapped value; may be null
	 */
	public SequenceBlueprint.ReadAdaptorOrder getReadAdaptorOrder() {
		return getValue();
	}
}
