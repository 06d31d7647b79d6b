/*
 * Maps an ordered triple of values to one value through a HashMap keyed by a new ContentTriplet on
 * each call. Triplet equality checks the identity of each part, so put, get and remove find an
 * entry only when they get the same three objects that stored it.
 */
package com.melsato.amplicons.project.backindex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContentTripletToOne<P, Q, R, M> {

	private Map<ContentTriplet<P, Q, R>, M> tripletToOne = new HashMap<ContentTriplet<P, Q, R>, M>();

	/**
	 * Replaces any value already stored for the triple and returns the old value, or null if there
	 * was none.
	 */
	public final M put(P p, Q q, R r, M m) {
		return tripletToOne.put(new ContentTriplet<P, Q, R>(p, q, r), m);
	}

	public final M remove(P p, Q q, R r) {
		return tripletToOne.remove(new ContentTriplet<P, Q, R>(p, q, r));
	}

	public final void clear() {
		tripletToOne.clear();
	}

	public final M get(P p, Q q, R r) {
		return tripletToOne.get(new ContentTriplet<P, Q, R>(p, q, r));
	}

	/**
	 * The HashMap key set is a live view of the map.
	 */
	public final Set<ContentTriplet<P, Q, R>> getTriplets() {
		return tripletToOne.keySet();
	}

	/**
	 * Demo: the second put for (1, 2, 3) replaces 3 with 4, and (4, 5, 5) ends with 5, so the
	 * lookups print 4, 10 and 5.
	 */
	public static void main(String[] args) {
		ContentTripletToOne<Integer, Integer, Integer, Integer> pm = new ContentTripletToOne<Integer, Integer, Integer, Integer>();

		Integer i1 = Integer.valueOf(1);
		Integer i2 = Integer.valueOf(2);
		Integer i3 = Integer.valueOf(3);
		Integer i4 = Integer.valueOf(4);
		Integer i5 = Integer.valueOf(5);
		Integer i6 = Integer.valueOf(6);
		Integer i10 = Integer.valueOf(10);

		pm.put(i1, i2, i3, i3);
		pm.put(i1, i2, i3, i4);
		pm.put(i4, i5, i5, i6);
		pm.put(i2, i1, i5, i10);
		pm.put(i4, i5, i5, i5);

		Integer s123 = pm.get(i1, i2, i3);
		System.out.println("1,2,3 : " + s123);

		Integer s215 = pm.get(i2, i1, i5);
		System.out.println("2,1,5 : " + s215);

		Integer s155 = pm.get(i4, i5, i5);
		System.out.println("4,5,5 : " + s155);
	}

}
