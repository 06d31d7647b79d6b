package com.melsato.amplicons.cli.engine;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Reads a here document from an underlying reader, line by line, until a line
 * consisting of the terminator (optionally followed by whitespace) is read.
 * The terminator line is consumed but not returned.
 *
 */
public final class HereDocReaderImpl extends HereDocReader {
	private final String _terminator;
	private final Reader _delegate;
	/**
	 * Holds the rest of the current line, including its trailing newline.
	 */
	private final List<Character> _buffer;
	
	/**
	 * @return boolean indicating end-of-file
	 */
	private static boolean readIntoBuffer(Reader r, List<Character> b) {
		try {
			int c = r.read();
			// Reads one line at most; the newline is kept in the buffer.
			while ((c != -1) && (c != '\n')) {
				b.add((char)c);
				c = r.read();
			}
			// Characters of a partial last line stay in the buffer, but the caller treats EOF as
			// an error anyway.
			if (c == -1) {
				return true;
			} else {
				b.add((char)c);
				return false;
			}
		} catch (IOException e) {
			throw new CommandException("Problem performing I/O read", e);
		}
	}
	
	public HereDocReaderImpl(String terminator, Reader delegate) {
		this._terminator = terminator;
		this._delegate = delegate;
		this._buffer = new LinkedList<Character>();
		this._eof = false;
	}

	/**
	 * Compares the current buffer to the terminator. If the current buffer starts
	 * with the terminator and the remainder of the buffer has only whitespace,
	 * the current buffer matches the terminator
	 */
	private boolean isBufferMatchesTerminator() {
		Iterator<Character> bufferIterator = this._buffer.iterator();
		for (int i = 0; i < this._terminator.length(); i++) {
			if (!bufferIterator.hasNext()) {
				return false;
			} else {
				// Matching is a prefix check. With terminator "EOF", the line "EOF  \n" matches,
				// but "EOFX\n" does not.
				if (this._terminator.charAt(i) != bufferIterator.next().charValue()) {
					return false;
				}
			}
		}
		// The trailing newline counts as whitespace, so it never prevents a match.
		while (bufferIterator.hasNext()) {
			if (!Character.isWhitespace(bufferIterator.next().charValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads a character from the input (either from the buffer or from
	 * the delegate, reading a full line if necessary) and returns either -1 or
	 * the char read
	 */
	private int safeRead() {
		if (this._eof) {
			return -1;
		} else {
			// The terminator check runs only on a fresh line, so the terminator text in mid-line
			// is returned as data.
			if (this._buffer.isEmpty()) {
				boolean result = readIntoBuffer(this._delegate, this._buffer);
				if (result) {
					// An unterminated here document is an error rather than a normal end.
					throw new CommandException("Encountered EOF before end of here document");
				} else {
					if (isBufferMatchesTerminator()) {
						this._eof = true;
						return -1;
					} else {
						return this._buffer.remove(0).charValue();
					}
				}
			} else {
				return this._buffer.remove(0).charValue();
			}
		}
	}
	
	@Override
	public void close() { }

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Follows the Reader contract: 0 for an empty request, -1 only when nothing was read.
		if (len > 0) {
			int i = 1;
			int c = safeRead();
			if (c == -1) {
				return -1;
			} else {
				cbuf[off] = (char) c;
				if (len > 1) {
					while (i < len) {
						c = safeRead();
						if (c == -1) {
							break;
						} else {
							cbuf[i + off] = (char) c;
						}
						i++;
					}
					return i;
				} else {
					return 1;
				}
			}
		} else {
			return 0;
		}
	}
	
	/**
	 * Set once the terminator line has been read; after that, all reads return -1.
	 */
	private boolean _eof;

	@Override
	public void consume() {
		// Reading to the terminator lets the delegate resume at the following line.
		while (!this._eof) {
			safeRead();
		}
	}
}
