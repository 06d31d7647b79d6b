/*
 * Implements the collection helpers with plain for-each loops over the input, so results follow
 * its iteration order. The returning forms of collect and select make a new ArrayList and hand it
 * to the forms that add into a given collection. find, exists and doAllSatisfy stop at the first
 * element that settles the answer.
 */
package com.melsato;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Default {@link CollectionUtils}; new collections are ArrayLists.
 */
public class CollectionUtilsImpl implements CollectionUtils {

    public CollectionUtilsImpl() {
    }

    @Override
    public <T> void forAllDo(Collection<? extends T> c, Closure<? super T> closure) {
        for (T t : c) {
            closure.execute(t);
        }
    }

    @Override
    public <I, O> Collection<O> collect(Collection<? extends I> in, Transformer<? super I, ? extends O> transformer) {
        // Sized to the input because collect adds exactly one output per input element.
        Collection<O> out = new ArrayList<O>(in.size());
        collect(in, transformer, out);
        return out;
    }

    @Override
    public <I, O> void collect(Collection<? extends I> in, Transformer<? super I, ? extends O> transformer,
            Collection<? super O> out) {
        for (I i : in) {
            out.add(transformer.transform(i));
        }
    }

    @Override
    public <I, O> Collection<O> collectAll(Collection<? extends I> in,
            Transformer<? super I, ? extends Collection<? extends O>> transformer) {
        Collection<O> out = new ArrayList<O>();
        for (I i : in) {
            // Concatenates the returned collections in order; [1, 2] mapped to [a] and [b, c]
            // gives [a, b, c].
            out.addAll(transformer.transform(i));
        }
        return out;
    }

    @Override
    public <T> Collection<T> select(Collection<? extends T> in, Predicate<? super T> predicate) {
        Collection<T> out = new ArrayList<T>();
        select(in, predicate, out);
        return out;
    }

    @Override
    public <T> void select(Collection<? extends T> in, Predicate<? super T> predicate, Collection<? super T> out) {
        for (T t : in) {
            if (predicate.evaluate(t)) {
                out.add(t);
            }
        }
    }

    @Override
    public <T> T find(Collection<? extends T> in, Predicate<? super T> predicate) {
        for (T t : in) {
            if (predicate.evaluate(t)) {
                return t;
            }
        }
        // A null result means either no match or a matching element that is itself null.
        return null;
    }

    @Override
    public <T> boolean exists(Collection<? extends T> in, Predicate<? super T> predicate) {
        for (T t : in) {
            if (predicate.evaluate(t)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> boolean doAllSatisfy(Collection<? extends T> in, Predicate<? super T> predicate) {
        for (T t : in) {
            if (!predicate.evaluate(t)) {
                return false;
            }
        }
        // Also reached for an empty input, which therefore gives true.
        return true;
    }

    @Override
    public <T> Bag<T> emptyBag() {
        // The new bag counts duplicates and keeps its distinct elements in insertion order.
        return new BagImpl<T>();
    }
}
