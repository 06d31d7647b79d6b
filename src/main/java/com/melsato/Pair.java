package com.melsato;

/**
 * Two values held together.
 */
public interface Pair<A, B> {

    /**
     * PairImpl accepts null for either value.
     */
    A getFirst();

    B getSecond();
}
