/*
 * Stores an ordered list of M values for each (P, Q) key by wrapping the key in the inner PairImpl
 * and delegating to a OneToList. Every method builds a fresh PairImpl, so finding a stored key
 * depends on PairImpl's equals and hashCode and not on which pair object was used. Lists keep
 * duplicates and insertion order, and the lists handed out come from OneToList and cannot be
 * modified.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PairToList<P, Q, M> {
	public class PairImpl implements Pair<P, Q> {
		private P p;
		private Q q;

		PairImpl(P p, Q q) {
			this.p = p;
			this.q = q;
		}

		/**
		 * Pairs are equal only when the other object is a PairToList.PairImpl and each component
		 * is the same reference (==), not merely equal by equals.
		 */
		public final boolean equals(Object otherPair) {
			return (this == otherPair)
					|| ((otherPair instanceof PairToList.PairImpl) && p == ((PairImpl) otherPair).p && q == ((PairImpl) otherPair).q);
		}

		public final P getFirst() {
			return p;
		}

		public final Q getSecond() {
			return q;
		}

		/**
		 * Sums the component hashes, with null counting as 0, so (1, 2) and (2, 1) hash alike but
		 * stay unequal under equals.
		 */
		public final int hashCode() {
			return (p == null ? 0 : p.hashCode()) + (q == null ? 0 : q.hashCode());
		}
	}

	private OneToList<PairToList<P, Q, M>.PairImpl, M> pairToList;

	// Initialize variables
	{
		pairToList = new OneToList<PairToList<P, Q, M>.PairImpl, M>();
	}

	public final boolean add(P p, Q q, M m) {
		return pairToList.add(new PairImpl(p, q), m);
	}

	public final boolean remove(P p, Q q, M m) {
		return pairToList.remove(new PairImpl(p, q), m);
	}

	public final boolean removeAll(P p, Q q) {
		return pairToList.removeAll(new PairImpl(p, q));
	}

	public final void clear() {
		// Iterate over a copy, since removing changes the underlying key set
		for (PairToList<P, Q, M>.PairImpl pair : new ArrayList<PairToList<P, Q, M>.PairImpl>(getPairs())) {
			pairToList.removeAll(pair);
		}
	}

	public final List<M> getList(P p, Q q) {
		return pairToList.getList(new PairImpl(p, q));
	}

	public final int getNumList(P p, Q q) {
		return pairToList.getNumList(new PairImpl(p, q));
	}

	public final Set<PairToList<P, Q, M>.PairImpl> getPairs() {
		return pairToList.getOnes();
	}

	/*
	 * Testing main that prints the items stored for some pairs
	 */
	public static void main(String[] args) {
		PairToList<Integer, Integer, Integer> pm = new PairToList<Integer, Integer, Integer>();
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
		// Adds a second value under (4, 5), so its list becomes [6, 5] in insertion order.
		pm.add(i4, i5, i5);

		List<Integer> s12 = pm.getList(i1, i2);
		if (s12.size() == 0) {
			System.out.println("No hits for 1,2");
		} else {
			for (int i : s12) {
				System.out.println("1,2 : " + i);
			}
		}

		for (int i : pm.getList(i2, i1)) {
			System.out.println("2,1 : " + i);
		}

		for (int i : pm.getList(i4, i5)) {
			System.out.println("4,5 : " + i);
		}
	}
}
