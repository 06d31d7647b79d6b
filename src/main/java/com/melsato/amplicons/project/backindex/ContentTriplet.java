/*
 * Three-part key that counts as equal only when each part is the very same object. The hash adds
 * the parts' hash codes and counts null as zero. Identical parts always give identical hashes, so
 * the key works in hash maps, but equal yet distinct objects form different keys.
 */
package com.melsato.amplicons.project.backindex;

public class ContentTriplet<P, Q, R> implements Triplet<P, Q, R> {

	private P p;
	private Q q;
	private R r;

	public ContentTriplet(P p, Q q, R r) {
		this.p = p;
		this.q = q;
		this.r = r;
	}

	@Override
	public final boolean equals(Object otherPair) {
		return this == otherPair
				|| (otherPair instanceof ContentTriplet
						&& this.p == ((ContentTriplet<P, Q, R>) otherPair).p
						&& this.q == ((ContentTriplet<P, Q, R>) otherPair).q && this.r == ((ContentTriplet<P, Q, R>) otherPair).r);
	}

	@Override
	public final P getFirst() {
		return p;
	}

	@Override
	public final Q getSecond() {
		return q;
	}

	@Override
	public final R getThird() {
		return r;
	}

	@Override
	public final int hashCode() {
		return (p == null ? 0 : p.hashCode()) + (q == null ? 0 : q.hashCode())
				+ (r == null ? 0 : r.hashCode());
	}
}
