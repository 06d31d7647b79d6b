/*
 * Keeps listeners in a list and passes each fire call to the matching callback of every registered
 * listener, in the order they were added.
 */
package com.melsato.amplicons.project.backindex;

import java.util.ArrayList;
import java.util.Collection;

public class IndexListenerManagerImpl<F, T> implements IndexListenerManager<F, T> {

	/**
	 * A list allows duplicates, so a listener added twice is counted twice and gets each event
	 * twice.
	 */
	private final Collection<IndexListener<F, T>> listeners = new ArrayList<IndexListener<F, T>>();
	
	@Override
	public final void addListener(IndexListener<F, T> listener) {
		listeners.add(listener);
	}
	
	@Override
	public final void fireAdded(F from, Collection<T> to) {
		// Callbacks must not add or remove listeners; changing the list while it is being iterated
		// throws ConcurrentModificationException.
		for (IndexListener<F, T> listener : listeners) {
			listener.added(from, to);
		}
	}
	
	@Override
	public final void fireAdded(F from, T to) {
		for (IndexListener<F, T> listener : listeners) {
			listener.added(from, to);
		}
	}
	
	@Override
	public final void fireRemoved(F from) {
		for (IndexListener<F, T> listener : listeners) {
			listener.removed(from);
		}
	}
	
	@Override
	public final void fireRemoved(F from, T to) {
		for (IndexListener<F, T> listener : listeners) {
			listener.removed(from, to);
		}
	}
	
	@Override
	public final int getNumListeners() {
		return listeners.size();
	}
	
	@Override
	public final void removeListener(IndexListener<F, T> listener) {
		// Removes only the first registered entry that equals the given listener.
		listeners.remove(listener);
	}
}
