/*
 * Wraps one value, which may be null, and answers a visitor through visitSome; equals and hashCode
 * follow the wrapped value.
 */
package com.melsato;

/**
 * A present value. Two instances are equal when their values are equal.
 */
public class SomeImpl<T> implements Some<T> {

    private final T value;

    public SomeImpl(T value) {
        this.value = value;
    }

    @Override
    public <R> R accept(OptionalVisitor<R, T> visitor) {
        return visitor.visitSome(this);
    }

    @Override
    public T object() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any Some implementation counts, not only SomeImpl, so the comparison goes through
        // object().
        if (!(other instanceof Some)) {
            return false;
        }
        Object otherValue = ((Some<?>) other).object();
        return value == null ? otherValue == null : value.equals(otherValue);
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, which keeps two null-holding instances, equal under equals, at
        // the same hash.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return "Some(" + value + ")";
    }
}
