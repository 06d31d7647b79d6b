package com.melsato;

/**
 * The absent case of an {@link Optional}.
 */
public interface None<T> extends Optional<T> {
}
