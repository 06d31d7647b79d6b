package com.melsato;

import java.util.Collection;
import java.util.Set;

/**
 * Maps each key to a collection of values. Null keys are allowed.
 */
public interface MultiMap<K, V> {

    /**
     * Adds value to the collection of key.
     */
    void put(K key, V value);

    /**
     * True when value occurs at least once under key.
     */
    boolean containsItem(K key, V value);

    /**
     * Removes one occurrence of value from the collection of key; a key whose collection becomes
     * empty is dropped. Returns true if the value was there.
     */
    boolean removeItem(K key, V value);

    /**
     * The values of key; an empty collection, never null, for an unknown key.
     */
    Collection<V> get(K key);

    /**
     * The keys that have at least one value.
     */
    Set<K> keySet();

    /**
     * Removes every key together with its values.
     */
    void clear();
}
