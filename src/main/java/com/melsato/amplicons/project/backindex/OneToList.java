package com.melsato.amplicons.project.backindex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Maps each key to an ordered list that keeps duplicates. A key stays present only while its list
 * is non-empty.
 */
public class OneToList<O, L> {
	private HashMap<O, List<L>> oneToList;

	// Initialize variables
	{
		oneToList = new HashMap<O, List<L>>();
	}

	/**
	 * Returns null, not an empty list, for an unknown key; callers use that to tell the key is
	 * absent.
	 */
	private List<L> getActualList(O o) {
		return (oneToList.containsKey(o) ? oneToList.get(o) : null);
	}

	private void setList(O o, List<L> list) {
		oneToList.put(o, list);
	}

	/**
	 * The first add for o creates and stores a list, so the key appears in getOnes.
	 */
	public final boolean add(O o, L m) {
		// Find existing List
		List<L> list = getActualList(o);

		// If none, then create one
		if (list == null) {
			// Initialize to size 0
			list = new ArrayList<L>(0);
			setList(o, list);
		}

		// Add to list
		return list.add(m);
	}

	/**
	 * Removes one occurrence of m. The key is dropped once its list is empty, so getOnes never
	 * lists a key with nothing stored.
	 */
	public final boolean remove(O o, L m) {
		// Check if o exists
		List<L> list = getActualList(o);
		if (list == null) {
			return false;
		}

		// Try to remove m
		boolean returnVal = list.remove(m);

		// Clean up hash if no more m stored
		if (list.isEmpty()) {
			oneToList.remove(o);
		}

		return returnVal;
	}

	/**
	 * @param o
	 * @return Whether anything was removed
	 */
	public final boolean removeAll(O o) {
		// Check if o exists
		List<L> list = getActualList(o);
		if (list == null) {
			return false;
		}

		oneToList.remove(o);
		return !list.isEmpty();
	}

	/**
	 * Callers get an unmodifiable view: they see later changes but cannot make them.
	 */
	public final List<L> getList(O o) {
		List<L> list = oneToList.get(o);

		if (list == null) {
			// return empty list
			return Collections.emptyList();
		} else {
			// Return protected list
			return Collections.unmodifiableList(list);
		}
	}

	public final int getNumList(O o) {
		return getList(o).size();
	}

	public final Set<O> getOnes() {
		return Collections.unmodifiableSet(oneToList.keySet());
	}

	// TODO unit tests!

	/*
	 * Testing main to ensure that users cannot alter returned Lists
	 */
	public static void main(String[] args) {
		// Demo run: it prints keys 0 to 4, then the add on a returned empty list must throw before
		// the final Error.
		OneToList<Integer, String> otm = new OneToList<Integer, String>();

		// Add items to adjacency matrix
		otm.add(3, "three");
		otm.add(4, "four");
		otm.add(4, "FOUR");

		// Query items from otm
		for (int i = 0; i < 5; i++) {
			List<String> sSet = otm.getList(i);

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
		List<String> nothingTestSet = otm.getList(10);
		nothingTestSet.add("This should cause an error");
		System.out.println("nothingTest = " + nothingTestSet);

		// If works, will never get here
		throw new Error("You should never get here");
	}
}
