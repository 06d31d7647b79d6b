/*
 * Builds predicates as anonymous classes whose toString gives a readable name, so a combined
 * predicate describes itself; e.g. getOr of two getTrue predicates prints "true or true".
 */
package com.melsato;

/**
 * Default {@link PredicateUtils}.
 */
public class PredicateUtilsImpl implements PredicateUtils {

    public PredicateUtilsImpl() {
    }

    @Override
    public <T> Predicate<T> getTrue() {
        return new Predicate<T>() {
            @Override
            public boolean evaluate(T t) {
                return true;
            }

            @Override
            public String toString() {
                return "true";
            }
        };
    }

    @Override
    public <T> Predicate<T> getOr(final Predicate<? super T> a, final Predicate<? super T> b) {
        return new Predicate<T>() {
            @Override
            public boolean evaluate(T t) {
                // The || short-circuits, so b is never evaluated when a accepts.
                return a.evaluate(t) || b.evaluate(t);
            }

            @Override
            public String toString() {
                return a + " or " + b;
            }
        };
    }
}
