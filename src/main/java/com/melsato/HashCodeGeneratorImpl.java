package com.melsato;

/**
 * Combines hash codes as total = total * 37 + hash, starting from an odd seed (the scheme of the
 * commons-lang HashCodeBuilder).
 */
public class HashCodeGeneratorImpl implements HashCodeGenerator {

    private static final int MULTIPLIER = 37;

    private int total;

    public HashCodeGeneratorImpl(int seed) {
        // -3 % 2 is -1, so negative odd seeds are accepted too.
        if (seed % 2 == 0) {
            throw new IllegalArgumentException("The seed must be odd: " + seed);
        }
        this.total = seed;
    }

    @Override
    public void incorporate(int hash) {
        // Overflow wraps as int arithmetic does. Example: seed 17, then hash 5, gives 17 * 37 + 5
        // = 634.
        total = total * MULTIPLIER + hash;
    }

    @Override
    public int getHashCode() {
        return total;
    }
}
