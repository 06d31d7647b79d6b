package com.melsato.amplicons.project.backindex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps each key to a set of distinct values and reports every change to registered IndexListeners.
 * Derived indexes such as OneToSecondsIndex stay in step only through these events.
 */
public class OneToMany<O, M> {
	private final IndexListenerManager<O, M> listenerManager;
	private HashMap<O, Set<M>> oneToMany;

	// Initialize variables
	{
		listenerManager = new IndexListenerManagerImpl<O, M>();
		oneToMany = new HashMap<O, Set<M>>(0);
	}

	private Set<M> getManySet(O o) {
		return (oneToMany.containsKey(o) ? oneToMany.get(o) : null);
	}

	private void setManySet(O o, Set<M> mSet) {
		oneToMany.put(o, mSet);
	}

	/**
	 * Add an Index Listener
	 * 
	 * @param listener
	 */
	public final void addListener(IndexListener<O, M> listener) {
		listenerManager.addListener(listener);
	}

	/**
	 * Remove an Index Listener
	 * 
	 * @param listener
	 */
	public final void removeListener(IndexListener<O, M> listener) {
		listenerManager.removeListener(listener);
	}

	/**
	 * Add an M to an O
	 * 
	 * @param o
	 * @param m
	 * @return whether anything was added
	 */
	public final boolean add(O o, M m) {
		// Find existing Set
		Set<M> manySet = getManySet(o);

		// If none, then create one
		if (manySet == null) {
			// Initialize to usual size of 1, leave default load factor
			manySet = new HashSet<M>(1);
			setManySet(o, manySet);
		}

		// Add to set. Returns false if already present
		if (manySet.add(m)) {
			// Notify listeners
			listenerManager.fireAdded(o, m);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add a Collection of M to an O
	 * 
	 * @param o
	 * @param ms
	 * @return whether anything was added
	 */
	public final boolean addAll(O o, Collection<M> ms) {
		// With no listeners, the whole collection goes straight into the set and no events are
		// built.
		if (listenerManager.getNumListeners() == 0) {
			// Find existing Set
			Set<M> manySet = getManySet(o);

			// If none, then create one
			if (manySet == null) {
				// Initialize to exact size, leave default load factor
				manySet = new HashSet<M>(ms.size());
				setManySet(o, manySet);
			}

			// Add all to set.
			return manySet.addAll(ms);
		} else {
			// Collect the items that were actually added
			Collection<M> added = new ArrayList<M>(ms.size());

			// Find existing Set
			Set<M> manySet = getManySet(o);

			// Go through ms
			for (M m : ms) {
				// If none, then create one
				if (manySet == null) {
					manySet = new HashSet<M>(ms.size());
					setManySet(o, manySet);
				}

				// Add each one directly to the set, reporting them together below
				if (manySet.add(m)) {
					added.add(m);
				}
			}

			// Notify listeners
			listenerManager.fireAdded(o, added);

			return !added.isEmpty();
		}
	}

	/**
	 * Returns false and fires nothing when o or m is absent. An emptied set is removed so its key
	 * leaves getOnes.
	 */
	public final boolean remove(O o, M m) {
		// Check if o exists
		Set<M> manySet = getManySet(o);
		if (manySet == null) {
			return false;
		}

		// Try to remove m
		boolean returnVal = manySet.remove(m);

		// Clean up hash if no more m stored
		if (manySet.isEmpty()) {
			oneToMany.remove(o);
		}

		if (returnVal) {
			// Notify listeners
			listenerManager.fireRemoved(o, m);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param o
	 * @return Whether anything was removed
	 */
	public final boolean removeAll(O o) {
		// Check if o exists
		Set<M> manySet = getManySet(o);
		if (manySet == null) {
			return false;
		}

		// Remove o
		oneToMany.remove(o);

		if (manySet.isEmpty()) {
			return false;
		}

		// Notify listeners
		listenerManager.fireRemoved(o);

		return true;
	}

	/**
	 * Callers get an unmodifiable view of the live set, or an empty set for an unknown key.
	 */
	public final Set<M> getMany(O o) {
		Set<M> mSet = oneToMany.get(o);

		if (mSet == null) {
			// return empty set
			return Collections.emptySet();
		} else {
			// Return protected set
			return Collections.unmodifiableSet(mSet);
		}
	}

	public final int getNumMany(O o) {
		return getMany(o).size();
	}

	public final Set<O> getOnes() {
		return Collections.unmodifiableSet(oneToMany.keySet());
	}

	// TODO unit tests!

	/*
	 * Testing main to ensure that users cannot alter returned Sets
	 */
	public static void main(String[] args) {
		// Demo run: the add on a returned empty set must throw before the final Error.
		OneToMany<Integer, String> otm = new OneToMany<Integer, String>();

		// Add items to adjacency matrix
		otm.add(3, "three");
		otm.add(4, "four");
		otm.add(4, "FOUR");

		// Query items from otm
		for (int i = 0; i < 5; i++) {
			Set<String> sSet = otm.getMany(i);

			if (sSet.size() == 0) {
				System.out.println("Nothing for " + i);
				continue;
			}

			System.out.println("" + i + " has:");
			for (String s : sSet) {
				System.out.println("\t" + s);
			}
		}

		// Try to mess up otm
		Set<String> nothingTestSet = otm.getMany(10);
		nothingTestSet.add("This should cause an error");
		System.out.println("nothingTest = " + nothingTestSet);

		// If works, will never get here
		throw new Error("You should never get here");
	}
}
