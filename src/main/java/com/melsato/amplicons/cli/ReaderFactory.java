/*
 * Supplies a Reader paired with a String through getReader.
 */
package com.melsato.amplicons.cli;

import com.melsato.Pair;

import java.io.Reader;

public interface ReaderFactory {

	public Pair<String, Reader> getReader();

}
