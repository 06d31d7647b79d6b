package com.melsato.amplicons.project.backindex;

import com.melsato.Bag;
import com.melsato.BagImpl;
import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each key to a bag of values, so the same value can be held for one key more than once. A
 * key is present only while its bag is non-empty.
 */
public class OneToBag<O, M> {
	private final CollectionUtils collectionUtils;
	private final Map<O, Bag<M>> index;

	{
		collectionUtils = new CollectionUtilsImpl();
		index = new HashMap<O, Bag<M>>(0);
	}

	/**
	 * Creates the key's bag on first use. Adding the same m twice raises its count in the bag.
	 */
	public final void add(O o, M m) {
		// If already have a bag for o
		if (index.containsKey(o)) {
			index.get(o).add(m);
		} else {
			Bag<M> ms = new BagImpl<M>();
			ms.add(m);
			index.put(o, ms);
		}
	}

	/**
	 * An empty collection returns early, so no empty bag is ever stored for o.
	 */
	public final void addAll(O o, Collection<M> ms) {
		if (ms.isEmpty()) {
			return;
		}

		if (index.containsKey(o)) {
			index.get(o).addAll(ms);
		} else {
			Bag<M> seconds = new BagImpl<M>();
			seconds.addAll(ms);
			index.put(o, seconds);
		}
	}

	/**
	 * Returns true whenever o has a bag, even if m was not in it. The key is dropped once its bag
	 * is empty.
	 */
	public final boolean remove(O o, M m) {
		// Verify existence of O o
		if (index.containsKey(o)) {
			Bag<M> bag = index.get(o);

			// Remove m from bag
			index.get(o).remove(m);

			// If bag is now empty, then remove o from index
			if (bag.isEmpty()) {
				index.remove(o);
			}

			return true;
		} else {
			return false;
		}
	}

	public final boolean removeAll(O o) {
		// Verify existence of O o
		if (index.containsKey(o)) {
			index.remove(o);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An unknown key yields an empty bag from collectionUtils rather than null.
	 */
	public final Bag<M> get(O o) {
		return (index.containsKey(o) ? index.get(o) : collectionUtils.emptyBag());
	}
}
