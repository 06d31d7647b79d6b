/*
 * Read access to three typed components, in order: first, second, third.
 */
package com.melsato.amplicons.project.backindex;

public interface Triplet<T1, T2, T3>
{
	public T1 getFirst();
	
	public T2 getSecond();
	
	public T3 getThird();
}
