/*
 * Contract for turning records into text tables: a header array plus one row array per record,
 * with rows meant to line up with the header.
 */
package com.melsato.amplicons.cli;

import java.util.Iterator;

public interface TableBuilder<T> {
	public void initializeState(Iterator<T> items);
	public String[] getHeader();
	public String[] getRow(T record);
}
