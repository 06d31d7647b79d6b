package com.melsato;

/**
 * A function of one argument.
 */
public interface F1<A, R> {

    /**
     * Maps a to a result; whether null is accepted is up to the implementation.
     */
    R call(A a);
}
