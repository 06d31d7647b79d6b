/*
 * Maps an ordered (p, q) pair to a set of values by wrapping each call's arguments in a new
 * ContentPairWithEquals key for a OneToMany store. That key compares its parts with equals, so
 * callers may pass any equal instances, not only the objects they used when adding. Neither part
 * may be null, because the key's hash code reads both.
 */
package com.melsato.amplicons.project.backindex;

import java.util.Set;

public class ContentPairWithEqualsToMany<P, Q, M> {

	private OneToMany<ContentPairWithEquals<P, Q>, M> pairToMany = new OneToMany<ContentPairWithEquals<P, Q>, M>();

	public final boolean add(P p, Q q, M m) {
		return pairToMany.add(new ContentPairWithEquals<P, Q>(p, q), m);
	}

	public final boolean remove(P p, Q q, M m) {
		return pairToMany.remove(new ContentPairWithEquals<P, Q>(p, q), m);
	}

	public final boolean removeAll(P p, Q q) {
		return pairToMany.removeAll(new ContentPairWithEquals<P, Q>(p, q));
	}

	public final void clear() {
		for (ContentPairWithEquals<P, Q> pair : getPairs()) {
			pairToMany.removeAll(pair);
		}
	}

	public final Set<M> getMany(P p, Q q) {
		return pairToMany.getMany(new ContentPairWithEquals<P, Q>(p, q));
	}

	public final int getNumMany(P p, Q q) {
		return pairToMany.getNumMany(new ContentPairWithEquals<P, Q>(p, q));
	}

	public final Set<ContentPairWithEquals<P, Q>> getPairs() {
		return pairToMany.getOnes();
	}

	/**
	 * Demo: (1, 2) maps to 3 and 4, (2, 1) to 10 only, and (4, 5) to 6 and 5. The size check
	 * prints a notice if (1, 2) has no hits.
	 */
	public static void main(String[] args) {
		ContentPairWithEqualsToMany<Integer, Integer, Integer> pm = new ContentPairWithEqualsToMany<Integer, Integer, Integer>();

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
