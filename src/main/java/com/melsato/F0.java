package com.melsato;

/**
 * A function without arguments.
 */
public interface F0<R> {

    /**
     * Takes no input, so the result depends only on the implementation.
     */
    R call();
}
