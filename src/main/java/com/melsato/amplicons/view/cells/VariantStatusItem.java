package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.Variant;

/**
 * Wraps a {@link Variant.VariantStatus} for a combo box, where it shows the user name.
 */
public final class VariantStatusItem extends UserNamedEnumItem<Variant.VariantStatus> {

	/**
	 * @param status the wrapped value; may be null
	 */
	public VariantStatusItem(final Variant.VariantStatus status) {
		// A null status gives an empty entry. Equality depends on class and wrapped constant.
		super(status);
	}

	/**
	 * @return the wrapped value; may be null
	 */
	public Variant.VariantStatus getStatus() {
		return getValue();
	}
}
