/*
 * Keeps, for each first key, the second components of the pairs stored under it in a OneToMany,
 * updated only through the listener that the constructor registers. Each add event puts the M's
 * second value into a bag, once per M, and getSeconds reports the distinct values from that bag.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public final class OneToSecondsIndex<F, T, M extends Pair<?, T>> {
	private final OneToBag<F, T> oneToBag;

	{
		oneToBag = new OneToBag<F, T>();
	}

	private final class MyListener implements IndexListener<F, M> {

		@Override
		public void added(F f, M m) {
			oneToBag.add(f, m.getSecond());
		}

		@Override
		public void added(F f, Collection<M> ms) {
			Collection<T> seconds = new ArrayList<T>(ms.size());
			for (M m : ms) {
				seconds.add(m.getSecond());
			}

			oneToBag.addAll(f, seconds);
		}

		@Override
		public void removed(F f, M m) {
			oneToBag.remove(f, m.getSecond());
		}

		@Override
		public void removed(F f) {
			oneToBag.removeAll(f);
		}
	}

	public OneToSecondsIndex(OneToMany<F, M> oneToMany) {
		// The index starts empty and only hears later events, so entries already present in
		// oneToMany before this call are not reflected.
		oneToMany.addListener(new MyListener());
	}

	public Set<T> getSeconds(F f) {
		return Collections.unmodifiableSet(oneToBag.get(f).uniqueSet());
	}
}
