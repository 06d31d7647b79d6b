package com.melsato;

import java.util.Collection;

/**
 * Generic helpers over collections, in the manner of the commons-collections CollectionUtils.
 * Results keep the iteration order of the input.
 */
public interface CollectionUtils {

    /**
     * Runs the closure on every element.
     */
    <T> void forAllDo(Collection<? extends T> c, Closure<? super T> closure);

    /**
     * A new collection of the transformed elements.
     */
    <I, O> Collection<O> collect(Collection<? extends I> in, Transformer<? super I, ? extends O> transformer);

    /**
     * Adds the transformed elements to out.
     */
    <I, O> void collect(Collection<? extends I> in, Transformer<? super I, ? extends O> transformer,
            Collection<? super O> out);

    /**
     * A new collection of all elements of the collections the transformer returns.
     */
    <I, O> Collection<O> collectAll(Collection<? extends I> in,
            Transformer<? super I, ? extends Collection<? extends O>> transformer);

    /**
     * A new collection of the elements that satisfy the predicate.
     */
    <T> Collection<T> select(Collection<? extends T> in, Predicate<? super T> predicate);

    /**
     * Adds the elements that satisfy the predicate to out.
     */
    <T> void select(Collection<? extends T> in, Predicate<? super T> predicate, Collection<? super T> out);

    /**
     * The first element that satisfies the predicate, or null.
     */
    <T> T find(Collection<? extends T> in, Predicate<? super T> predicate);

    /**
     * True if some element satisfies the predicate.
     */
    <T> boolean exists(Collection<? extends T> in, Predicate<? super T> predicate);

    /**
     * True if every element satisfies the predicate (also for an empty collection).
     */
    <T> boolean doAllSatisfy(Collection<? extends T> in, Predicate<? super T> predicate);

    /**
     * A new empty bag.
     */
    <T> Bag<T> emptyBag();
}
