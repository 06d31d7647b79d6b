package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.MuxDesign;

/**
 * Wraps a {@link MuxDesign.MuxDesignEncoding} for a combo box, where it shows the user name.
 */
public final class MuxDesignEncodingItem extends UserNamedEnumItem<MuxDesign.MuxDesignEncoding> {

	/**
	 * @param encoding the wrapped value; may be null
	 */
	public MuxDesignEncodingItem(final MuxDesign.MuxDesignEncoding encoding) {
		// A null encoding gives an empty entry. Equality depends on class and wrapped constant.
		super(encoding);
	}

	/**
	 * @return the wrapped value; may be null
	 */
	public MuxDesign.MuxDesignEncoding getEncoding() {
		return getValue();
	}
}
