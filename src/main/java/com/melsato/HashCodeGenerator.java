package com.melsato;

/**
 * Accumulates field hash codes into one hash code.
 */
public interface HashCodeGenerator {

    /**
     * Call once per field, in a fixed order, so equal objects give equal codes.
     */
    void incorporate(int hash);

    int getHashCode();
}
