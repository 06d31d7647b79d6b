package com.melsato.amplicons.cli.engine;

import java.io.Reader;

/**
 * A reader over a here document, implemented by {@link HereDocReaderImpl}. A {@code HereDocReader}
 * adds the capability to "consume": that is, to read and discard the rest of the
 * here document.
 *
 */
public abstract class HereDocReader extends Reader {
	/**
	 * Must leave the underlying reader positioned after the terminator line.
	 */
	public abstract void consume();
}
