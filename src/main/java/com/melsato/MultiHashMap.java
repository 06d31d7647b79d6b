/*
 * Keeps each key's values in an ArrayList inside a HashMap. put creates the list on first use, and
 * removeItem drops it when it becomes empty, so keySet holds only keys with at least one value.
 * get and keySet hand out read-only views rather than the lists themselves.
 */
package com.melsato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link MultiMap} backed by a HashMap of lists.
 */
public class MultiHashMap<K, V> implements MultiMap<K, V> {

    private final Map<K, List<V>> map = new HashMap<K, List<V>>();

    public MultiHashMap() {
    }

    @Override
    public void put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>(1);
            map.put(key, values);
        }
        // Duplicates are kept: putting the same value twice stores it twice, and each removeItem
        // takes out one copy.
        values.add(value);
    }

    @Override
    public boolean containsItem(K key, V value) {
        List<V> values = map.get(key);
        return values != null && values.contains(value);
    }

    @Override
    public boolean removeItem(K key, V value) {
        List<V> values = map.get(key);
        if (values == null || !values.remove(value)) {
            return false;
        }
        // Without this step, a key whose last value was removed would stay in keySet with no
        // values.
        if (values.isEmpty()) {
            map.remove(key);
        }
        return true;
    }

    @Override
    public Collection<V> get(K key) {
        List<V> values = map.get(key);
        if (values == null) {
            return Collections.emptyList();
        }
        // The view is read-only, so values can only be added through put.
        return Collections.unmodifiableList(values);
    }

    @Override
    public Set<K> keySet() {
        return Collections.unmodifiableSet(map.keySet());
    }

    @Override
    public void clear() {
        map.clear();
    }
}
