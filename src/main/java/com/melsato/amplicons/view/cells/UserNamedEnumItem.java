package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.UserNamedEnum;

/**
 * Wraps a {@link UserNamedEnum} constant for a combo box, where it shows the user name.
 * 
 * Items are equal when they are of the same class and wrap the same constant (or both wrap null),
 * so an editor can select the item matching a cell value with a new instance.
 */
public abstract class UserNamedEnumItem<E extends UserNamedEnum> {

	private final E value;

	/**
	 * @param value the wrapped value; may be null
	 */
	protected UserNamedEnumItem(final E value) {
		this.value = value;
	}

	/**
	 * @return the wrapped value; may be null
	 */
	protected final E getValue() {
		return value;
	}

	/** Returns the user name of the wrapped value, or "" for null. */
	@Override
	public String toString() {
		return value == null ? "" : value.getUserName();
	}

	@Override
	public boolean equals(final Object other) {
		// Constants compare by identity. The class check keeps items of different subclasses
		// apart.
		return other != null && other.getClass() == getClass() && value == ((UserNamedEnumItem<?>) other).value;
	}

	@Override
	public int hashCode() {
		// Matches equals: equal items wrap the same constant, so their hashes agree; null hashes
		// to 0.
		return value == null ? 0 : value.hashCode();
	}
}
