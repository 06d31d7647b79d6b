/*
 * Wraps a value of type T together with a ReferenceSequence that can be read and replaced.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.ReferenceSequence;

public interface HasReferenceSequence<T> {
	public ReferenceSequence getReferenceSeq();
	public void setReferenceSeq(ReferenceSequence ref);
	public T getWrapped();
}
