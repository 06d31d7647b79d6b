package com.melsato;

/**
 * A test on one value (a generic version of the commons-collections Predicate). Implementations
 * may override toString() to give the name shown to the user.
 */
public interface Predicate<T> {

    /**
     * Side effects may not run: getOr skips b once a accepts.
     */
    boolean evaluate(T t);
}
