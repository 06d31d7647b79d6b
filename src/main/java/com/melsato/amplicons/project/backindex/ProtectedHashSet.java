/*
 * A HashSet that starts locked: each overridden mutator first calls protectSet, which throws an
 * Error while isProtected is true, so those mutators change the contents only after
 * setProtected(false).
 */
package com.melsato.amplicons.project.backindex;

import java.util.Collection;
import java.util.HashSet;

public class ProtectedHashSet<T> extends HashSet<T> {
	private boolean isProtected = true;

	public ProtectedHashSet(int capacity) {
		super(capacity);
	}

	/**
	 * Throws Error rather than an Exception, so an ordinary catch (Exception) block will not
	 * absorb it.
	 */
	private void protectSet() {
		if (this.isProtected) {
			throw new Error("Shouldn't be trying to change protected set");
		}
	}

	@Override
	public final boolean add(T o) {
		protectSet();
		return super.add(o);
	}

	@Override
	public final boolean addAll(Collection<? extends T> c) {
		protectSet();
		return super.addAll(c);
	}

	@Override
	public final boolean remove(Object o) {
		protectSet();
		return super.remove(o);
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		protectSet();
		return super.removeAll(c);
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		protectSet();
		return super.retainAll(c);
	}

	// Getters and setters

	public final boolean isProtected() {
		return isProtected;
	}

	public final void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

}
