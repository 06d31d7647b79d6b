/*
 * Declares an iterator with a reset operation, which TransformedIterator invokes on its wrapped
 * iterator before rebuilding its transformed view.
 */
package com.melsato.amplicons.cli.reportalign;

import java.util.Iterator;

public interface ResettableIterator<E> extends Iterator<E> {
	/**
	 * TransformedIterator calls this once when constructed and again on each of its own reset
	 * calls.
	 */
	void reset();
}
