/*
 * Pair key whose parts match when they are the same object or equal by equals, so a newly built
 * pair with equal contents finds an existing entry. The hash adds both parts' hash codes, so both
 * parts must be non-null.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.Pair;

public class ContentPairWithEquals<P, Q> implements Pair<P, Q> {

	private P p;
	private Q q;

	public ContentPairWithEquals(P p, Q q) {
		this.p = p;
		this.q = q;
	}

	@Override
	public final boolean equals(Object otherPair) {
		return this == otherPair
				|| (otherPair instanceof ContentPairWithEquals
						&& (this.p == ((ContentPairWithEquals<P, Q>) otherPair).p || this.p
								.equals(((ContentPairWithEquals<P, Q>) otherPair).p)) && (this.q == ((ContentPairWithEquals<P, Q>) otherPair).q || this.q
						.equals(((ContentPairWithEquals<P, Q>) otherPair).q)));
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
	public final int hashCode() {
		return p.hashCode() + q.hashCode();
	}
}
