package com.melsato.amplicons.cli.engine;

import java.io.Writer;

/**
 * A writer that discards everything written to it.
 */
public final class DummyWriter extends Writer {

	/**
	 * Nothing is kept, so flush and close have nothing to do.
	 */
	@Override
	public void write(char[] cbuf, int off, int len) {
		// Discarded.
	}

	@Override
	public void flush() {
		// Nothing buffered.
	}

	@Override
	public void close() {
		// Nothing to release.
	}
}
