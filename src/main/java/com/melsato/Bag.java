package com.melsato;

import java.util.Collection;
import java.util.Set;

/**
 * A collection that counts how often each element was added. Unlike the commons-collections Bag,
 * {@link #remove(Object)} removes a single occurrence.
 */
public interface Bag<T> extends Collection<T> {

    /**
     * Removes one occurrence of o; returns true if there was one.
     */
    @Override
    boolean remove(Object o);

    /**
     * The distinct elements, as a snapshot.
     */
    Set<T> uniqueSet();
}
