package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.MuxDesign;

/**
 * Wraps a {@link MuxDesign.MuxDesignChemistry} for a combo box, where it shows the user name.
 */
public final class MuxDesignChemistryItem extends UserNamedEnumItem<MuxDesign.MuxDesignChemistry> {

	/**
	 * @param chemistry the wrapped value; may be null
	 */
	public MuxDesignChemistryItem(final MuxDesign.MuxDesignChemistry chemistry) {
		// A null chemistry gives an empty entry. Equality depends on class and wrapped constant.
		super(chemistry);
	}

	/**
	 * @return the wrapped value; may be null
	 */
	public MuxDesign.MuxDesignChemistry getChemistry() {
		return getValue();
	}
}
