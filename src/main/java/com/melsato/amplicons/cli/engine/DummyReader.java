package com.melsato.amplicons.cli.engine;

import java.io.Reader;

/**
 * An empty reader: it is always at the end of its input, so nothing read from it can prompt a user.
 */
public final class DummyReader extends Reader {

	@Override
	public int read(char[] cbuf, int off, int len) {
		if (off < 0 || len < 0 || off + len > cbuf.length) {
			throw new IndexOutOfBoundsException();
		}
		// A zero-length read returns 0, as Reader requires; any other read reports end of input.
		return len == 0 ? 0 : -1;
	}

	@Override
	public void close() {
		// Nothing to release.
	}
}
