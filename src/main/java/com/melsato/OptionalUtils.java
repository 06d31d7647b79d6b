package com.melsato;

/**
 * Helpers for {@link Optional} values.
 */
public interface OptionalUtils {

    /**
     * True when the optional holds a value.
     */
    <T> boolean isSome(Optional<T> o);

    /**
     * Runs the closure with the held value; does nothing when the optional is empty.
     */
    <T> void onSome(Optional<T> o, Closure<? super T> c);
}
