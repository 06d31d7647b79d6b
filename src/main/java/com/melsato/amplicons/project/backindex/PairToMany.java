/*
 * Stores a set of distinct M values for each (P, Q) key by wrapping the key in the inner PairImpl
 * and delegating to a OneToMany, whose listeners are reached through addListener and
 * removeListener. The inner map is typed on the Pair interface, so getPairs and listener events
 * see the PairImpl instances created in add. Lookups build a fresh PairImpl and rely on its equals
 * and hashCode to find the stored key.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.Pair;

import java.util.ArrayList;
import java.util.Set;

public class PairToMany<P, Q, M> {
	public class PairImpl implements Pair<P, Q> {
		private P p;
		private Q q;

		PairImpl(P p, Q q) {
			this.p = p;
			this.q = q;
		}

		/**
		 * Equality requires another PairToMany.PairImpl whose components are the same references
		 * (==), so a pair from any other Pair implementation never matches.
		 */
		public final boolean equals(Object otherPair) {
			return (this == otherPair)
					|| ((otherPair instanceof PairToMany.PairImpl) && p == ((PairImpl) otherPair).p && q == ((PairImpl) otherPair).q);
		}

		public final P getFirst() {
			return p;
		}

		public final Q getSecond() {
			return q;
		}

		public final int hashCode() {
			return (p == null ? 0 : p.hashCode()) + (q == null ? 0 : q.hashCode());
		}
	}

	private OneToMany<Pair<P, Q>, M> pairToMany;

	// Initialize variables
	{
		pairToMany = new OneToMany<Pair<P, Q>, M>();
	}

	public final void addListener(IndexListener<Pair<P, Q>, M> listener) {
		pairToMany.addListener(listener);
	}

	public final void removeListener(IndexListener<Pair<P, Q>, M> listener) {
		pairToMany.removeListener(listener);
	}

	public final boolean add(P p, Q q, M m) {
		return pairToMany.add(new PairImpl(p, q), m);
	}

	public final boolean remove(P p, Q q, M m) {
		return pairToMany.remove(new PairImpl(p, q), m);
	}

	public final boolean removeAll(P p, Q q) {
		return pairToMany.removeAll(new PairImpl(p, q));
	}

	/**
	 * Clearing goes key by key through removeAll, so registered listeners get a separate removal
	 * event for each non-empty pair rather than one bulk notice.
	 */
	public final void clear() {
		// Iterate over a copy, since removing changes the underlying key set
		for (Pair<P, Q> pair : new ArrayList<Pair<P, Q>>(getPairs())) {
			pairToMany.removeAll(pair);
		}
	}

	public final Set<M> getMany(P p, Q q) {
		return pairToMany.getMany(new PairImpl(p, q));
	}

	public final int getNumMany(P p, Q q) {
		return pairToMany.getNumMany(new PairImpl(p, q));
	}

	public final Set<Pair<P, Q>> getPairs() {
		return pairToMany.getOnes();
	}

	/*
	 * Testing main that prints the items stored for some pairs
	 */
	public static void main(String[] args) {
		PairToMany<Integer, Integer, Integer> pm = new PairToMany<Integer, Integer, Integer>();
		Integer i1 = 1;
		Integer i2 = 2;
		Integer i3 = 3;
		Integer i4 = 4;
		Integer i5 = 5;
		Integer i6 = 6;
		Integer i10 = 10;
		pm.add(i1, i2, i3);
		pm.add(i1, i2, i4);
		pm.add(i4, i5, i6);

		pm.add(i2, i1, i10);
		// Adding 5 under (4, 5) grows that set to {6, 5}; adding the same value again would return
		// false and leave the set unchanged.
		pm.add(i4, i5, i5);

		Set<Integer> s12 = pm.getMany(i1, i2);
		if (s12.size() == 0) {
			System.out.println("No hits for 1,2");
		} else {
			for (int i : s12) {
				System.out.println("1,2 : " + i);
			}
		}

		for (int i : pm.getMany(i2, i1)) {
			System.out.println("2,1 : " + i);
		}

		for (int i : pm.getMany(i4, i5)) {
			System.out.println("4,5 : " + i);
		}
	}
}
