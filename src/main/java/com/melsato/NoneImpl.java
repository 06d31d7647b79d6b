package com.melsato;

/**
 * An absent value. All instances are equal.
 * <p>
 * It implements the raw {@link None} on purpose: callers pass a NoneImpl of one element type
 * where an Optional of another is expected (an absent value has no element), which needs the raw
 * supertype.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class NoneImpl<T> implements None {

    private static final int HASH = 0x4e6f6e65;

    public NoneImpl() {
    }

    @Override
    public Object accept(OptionalVisitor visitor) {
        return visitor.visitNone(this);
    }

    @Override
    public boolean equals(Object other) {
        // Any None counts, not only a NoneImpl, since all absent values are equal.
        return other instanceof None;
    }

    @Override
    public int hashCode() {
        // A constant, because all instances are equal and must hash alike.
        return HASH;
    }

    @Override
    public String toString() {
        return "None";
    }
}
