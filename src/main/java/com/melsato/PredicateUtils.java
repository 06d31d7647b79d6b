package com.melsato;

/**
 * Builds common predicates.
 */
public interface PredicateUtils {

    /**
     * A predicate that accepts everything.
     */
    <T> Predicate<T> getTrue();

    /**
     * A predicate that accepts what either a or b accepts (b is not asked when a accepts).
     */
    <T> Predicate<T> getOr(Predicate<? super T> a, Predicate<? super T> b);
}
