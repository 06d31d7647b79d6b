package com.melsato;

/**
 * A function of two arguments.
 */
public interface F2<A, B, R> {

    /**
     * Maps a and b to a result; null handling is up to the implementation.
     */
    R call(A a, B b);
}
