/*
 * Maps an ordered pair of values to a set of values by wrapping each call's (p, q) in a new
 * PairImpl key and handing it to a OneToMany store. Each call builds a new key, so a lookup finds
 * stored entries through PairImpl equality, not through key identity. That equality matches the
 * first part by identity and the second by identity or equals. getPairs returns the store's keys
 * as the store gives them.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.Pair;

import java.util.Set;

public class ContentPairToMany<P, Q, M> {

	private class PairImpl implements Pair<P, Q> {

		private final P p;
		private final Q q;

		PairImpl(P p, Q q) {
			this.p = p;
			this.q = q;
		}

		@Override
		public boolean equals(Object otherPair) {
			return this == otherPair
					|| (otherPair instanceof Pair && this.p == ((PairImpl) otherPair).p && (this.q == ((PairImpl) otherPair).q || this.q
							.equals(((PairImpl) otherPair).q)));
		}

		@Override
		public P getFirst() {
			return p;
		}

		@Override
		public Q getSecond() {
			return q;
		}

		@Override
		public int hashCode() {
			// Both parts must be non-null, or this throws NullPointerException.
			return p.hashCode() + q.hashCode();
		}
	}

	private final OneToMany<PairImpl, M> pairToMany = new OneToMany<PairImpl, M>();

	public final boolean add(P p, Q q,  M m) {
		return pairToMany.add(new PairImpl(p, q), m);
	}

	public final boolean remove(P p, Q q, M m) {
		return pairToMany.remove(new PairImpl(p, q), m);
	}
	
	public boolean removeAll(P p, Q q) {
		return pairToMany.removeAll(new PairImpl(p, q));
	}
	
	public void clear(){
		for (PairImpl pair : getPairs()){
			pairToMany.removeAll(pair);
		}
	}

	public Set<M> getMany(P p, Q q) {
		return pairToMany.getMany(new PairImpl(p, q));
	}

	public int getNumMany(P p, Q q) {
		return pairToMany.getNumMany(new PairImpl(p, q));
	}
	
	public final Set<PairImpl> getPairs(){
		return pairToMany.getOnes();
	}
	

	/**
	 * Demo: after the adds, (1, 2) holds 3 and 4, (2, 1) holds only 10, and (4, 5) holds 6 and 5,
	 * which shows that swapped pairs stay separate.
	 */
	public static void main(String[] args) {
		ContentPairToMany<Integer, Integer, Integer> pm = new ContentPairToMany<Integer, Integer, Integer>();

		Integer i1 = Integer.valueOf(1);
		Integer i2 = Integer.valueOf(2);
		Integer i3 = Integer.valueOf(3);
		Integer i4 = Integer.valueOf(4);
		Integer i5 = Integer.valueOf(5);
		Integer i6 = Integer.valueOf(6);
		Integer i10 = Integer.valueOf(10);

		pm.add(i1, i2, i3);
		pm.add(i1, i2, i4);
		pm.add(i4, i5, i6);
		pm.add(i2, i1, i10);
		pm.add(i4, i5, i5);

		Set<Integer> s12 = pm.getMany(i1, i2);
		if (s12.isEmpty()) {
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
