package com.melsato;

/**
 * A plain {@link Pair}. Equality is identity; subclasses and callers that need content equality
 * use a comparator or a dedicated pair class.
 */
public class PairImpl<A, B> implements Pair<A, B> {

    private final A first;
    private final B second;

    /**
     * The values are stored as given, not copied.
     */
    public PairImpl(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public A getFirst() {
        return first;
    }

    @Override
    public B getSecond() {
        return second;
    }

    @Override
    public String toString() {
        // Null values print as null, e.g. (a, null).
        return "(" + first + ", " + second + ")";
    }
}
