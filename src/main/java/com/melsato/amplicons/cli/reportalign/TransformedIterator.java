package com.melsato.amplicons.cli.reportalign;

import java.util.Iterator;

import org.apache.commons.collections.IteratorUtils;

public class TransformedIterator<I extends ResettableIterator<O>, O>
	implements ResettableIterator<O>
{
	private I itState;
	private Transformer<O, O> functor;
	
	/**
	 * Typed adapter for the apache commons Transformer: subclasses implement
	 * xform, and transform casts its input and delegates to it.
	 */
	public static abstract class Transformer<T1, T2> implements 
	  org.apache.commons.collections.Transformer
	{
		public abstract T2 xform(T1 input);
		
		@SuppressWarnings({ "unchecked" })
		@Override
		public final Object transform(Object input) {
			return xform((T1)input);
		}
	}
	
	private Iterator<?> transformedIt;
	
	/**
	 * @param it - a resettable iterator to wrap
	 * @param functor - the transform applied to each element
	 */
	public TransformedIterator(I it, Transformer<O, O> functor) {
		super();

		this.itState = it;
		this.functor = functor;

		// The view is built here, so the wrapped iterator is reset on construction and any
		// elements it already consumed are seen again.
		reset();
	}

	/**
	 * Resets the wrapped iterator and rebuilds the transformed view over it.
	 */
	@Override
	public final void reset() {
		this.itState.reset();
		// A new transformed view is needed because the old one holds no state beyond the wrapped
		// iterator. The functor is applied lazily on each next.
		this.transformedIt = IteratorUtils.transformedIterator(this.itState, this.functor);
	}
	

	@Override
	public final boolean hasNext() {
		return this.transformedIt.hasNext();
	}

	@Override
	public final O next() {
		@SuppressWarnings("unchecked")
		final O result = (O)this.transformedIt.next();
		
		return  result;
	}

	@Override
	public final void remove() {
		this.transformedIt.remove();
	}
}
