package com.melsato;

/**
 * A value that is either present ({@link Some}) or absent ({@link None}). The two cases are told
 * apart with a visitor. Implementations have value equality.
 */
public interface Optional<T> {

    /**
     * Calls visitSome or visitNone on the visitor and returns its result.
     */
    <R> R accept(OptionalVisitor<R, T> visitor);
}
