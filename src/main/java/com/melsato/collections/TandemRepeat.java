package com.melsato.collections;

import java.util.List;

/**
 * A subsequence that occurs several times in a row. A repetition count of n means the sequence
 * occurs n + 1 times in total; 0 means it occurs once.
 */
public interface TandemRepeat<T> {

    /**
     * The repeated unit.
     */
    List<T> getSequence();

    /**
     * How many times the unit is repeated after its first occurrence.
     */
    int getRepetitionCount();
}
