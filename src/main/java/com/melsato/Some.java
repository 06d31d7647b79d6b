package com.melsato;

/**
 * The present case of an {@link Optional}.
 */
public interface Some<T> extends Optional<T> {

    /**
     * The held value.
     */
    T object();
}
