/*
 * Maps a key of three values to a set of values. It wraps each (p, q, r) combination in a
 * TripletImpl and stores it as the single key of an internal OneToMany. Every public call builds a
 * fresh TripletImpl, and that works as a lookup key because TripletImpl equality compares the
 * three components, not the wrapper object. The main method adds a few Integer entries and prints
 * the lookups.
 */
package com.melsato.amplicons.project.backindex;

import java.util.Set;

public class TripletToMany<P, Q, R, M>
{
	/**
	 * Composite key holding the three components.
	 */
	@SuppressWarnings("hiding")
	public class TripletImpl
			implements Triplet<P, Q, R>
	{
		private P p;
		private Q q;
		private R r;
		
		TripletImpl(P p, Q q, R r)
		{
			this.p = p;
			this.q = q;
			this.r = r;
		}
		
		@Override
		public final boolean equals(Object otherTriplet)
		{
			// Components are compared with ==, so two triplets match only when they hold the very
			// same objects in each slot. Two separately created but equal values do not match.
			return this == otherTriplet
			|| otherTriplet instanceof TripletToMany.TripletImpl
			&& p == ((TripletToMany.TripletImpl) otherTriplet).p
			&& q == ((TripletToMany.TripletImpl) otherTriplet).q
			&& r == ((TripletToMany.TripletImpl) otherTriplet).r;
		}
		
		@Override
		@SuppressWarnings("unused")
		public final P getFirst()
		{
			return p;
		}
		
		@Override
		@SuppressWarnings("unused")
		public final Q getSecond()
		{
			return q;
		}
		
		@Override
		@SuppressWarnings("unused")
		public final R getThird()
		{
			return r;
		}
		
		@Override
		public final int hashCode()
		{
			// Sums the component hashes, with null counting as 0. Objects that are identical share
			// a hash, so this agrees with the identity-based equals. Reordered components, such as
			// (1,2,3) and (2,1,3), land on the same hash but stay unequal.
			return (p == null ? 0 : p.hashCode()) + (q == null ? 0 : q
					.hashCode())
					+ (r == null ? 0 : r.hashCode());
		}
	}
	
	private OneToMany<TripletToMany<P, Q, R, M>.TripletImpl, M> tripletToMany;
	
	{
		// Backing store; all entries live here, keyed by TripletImpl.
		tripletToMany =
				new OneToMany<TripletToMany<P, Q, R, M>.TripletImpl, M>();
	}
	
	@SuppressWarnings("unused")
	public final boolean add(P p, Q q, R r, M m)
	{
		// Returns whatever the backing OneToMany add reports for the new key/value link.
		return tripletToMany.add(new TripletImpl(p, q, r), m);
	}
	
	@SuppressWarnings("unused")
	public final boolean remove(P p, Q q, R r, M m)
	{
		return tripletToMany.remove(new TripletImpl(p, q, r), m);
	}
	
	@SuppressWarnings("unused")
	public final boolean removeAll(P p, Q q, R r)
	{
		return tripletToMany.removeAll(new TripletImpl(p, q, r));
	}
	
	@SuppressWarnings("unused")
	public final void clear()
	{
		// Clears by removing every stored key's values one triplet at a time.
		for (TripletToMany<P, Q, R, M>.TripletImpl triplet : getTriplets())
			tripletToMany.removeAll(triplet);
	}
	
	@SuppressWarnings("unused")
	public final Set<M> getMany(P p, Q q, R r)
	{
		return tripletToMany.getMany(new TripletImpl(p, q, r));
	}
	
	@SuppressWarnings("unused")
	public final int getNumMany(P p, Q q, R r)
	{
		return tripletToMany.getNumMany(new TripletImpl(p, q, r));
	}
	
	@SuppressWarnings("unused")
	public final Set<TripletImpl> getTriplets()
	{
		return tripletToMany.getOnes();
	}
	
	/**
	 * The demo reuses the same Integer variables for keys and lookups, so the identity comparison
	 * in equals finds them.
	 */
	public static void main(String[] args)
	{
		TripletToMany<Integer, Integer, Integer, Integer> pm =
				new TripletToMany<Integer, Integer, Integer, Integer>();
		
		Integer i1 = 1;
		Integer i2 = 2;
		Integer i3 = 3;
		Integer i4 = 4;
		Integer i5 = 5;
		Integer i6 = 6;
		Integer i10 = 10;
		
		pm.add(i1, i2, i3, i3);
		pm.add(i1, i2, i3, i4);
		pm.add(i4, i5, i5, i6);
		pm.add(i2, i1, i5, i10);
		pm.add(i4, i5, i5, i5);
		
		// (1,2,3) was added with values 3 and 4, so this prints two lines.
		Set<Integer> s123 = pm.getMany(i1, i2, i3);
		
		if (s123.size() == 0)
		{
			System.out.println("No hits for 1,2,3");
		} else
		{
			for (int i : s123)
				System.out.println("1,2,3 : " + i);
		}
		
		for (int i : pm.getMany(i2, i1, i5))
		{
			System.out.println("2,1,5 : " + i);
		}
		
		// (4,5,5) was added twice, with 6 and 5, so both values print.
		for (int i : pm.getMany(i4, i5, i5))
		{
			System.out.println("4,5,5 : " + i);
		}
	}
}
