/*
 * Holds two values as a key that is equal to another only when both parts are the very same
 * objects. The hash adds the two parts' hash codes and counts null as zero, so identical parts
 * always hash alike.
 */
package com.melsato.amplicons.project.backindex;

public class ContentPair<P, Q> {

	private P p;
	private Q q;

	public ContentPair(P p, Q q) {
		this.p = p;
		this.q = q;
	}

	@Override
	public final boolean equals(Object otherPair) {
		return this == otherPair
				|| (otherPair instanceof ContentPair
						&& this.p == ((ContentPair<P, Q>) otherPair).p && this.q == ((ContentPair<P, Q>) otherPair).q);
	}

	public final P getFirst() {
		return p;
	}

	public final Q getSecond() {
		return q;
	}

	@Override
	public final int hashCode() {
		return (p == null ? 0 : p.hashCode()) + (q == null ? 0 : q.hashCode());
	}
}
