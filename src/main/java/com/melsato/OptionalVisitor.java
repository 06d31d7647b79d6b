package com.melsato;

/**
 * Visits the two cases of an {@link Optional}. R is the result type, T the element type.
 */
public interface OptionalVisitor<R, T> {

    /**
     * With SomeImpl and NoneImpl, exactly one of these is called per accept.
     */
    R visitNone(None<T> none);

    R visitSome(Some<T> some);
}
