package com.melsato;

import java.io.IOException;
import java.io.Reader;

/**
 * Counts the lines of the characters read through it. Line ends are "\n", "\r\n" and a lone "\r".
 */
public class AccountingReaderImpl extends Reader implements AccountingReader {

    /**
     * Reported as given; it is never checked or changed.
     */
    private final String name;
    private final Reader in;
    private int line = 0;
    private boolean afterCarriageReturn;

    /**
     * @param name name of the input, reported by {@link #getName()}
     * @param in the reader to read from
     */
    public AccountingReaderImpl(final String name, final Reader in) {
        // The wrapped reader serves as the lock, so getLine and read share one lock with any other
        // user of that reader.
        super(in);
        this.name = name;
        this.in = in;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getLine() {
        synchronized (lock) {
            return line;
        }
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        synchronized (lock) {
            // At the end of the input count is -1, so the loop does not run and -1 is passed on.
            final int count = in.read(cbuf, off, len);
            for (int i = off; i < off + count; i++) {
                final char c = cbuf[i];
                if (c == '\r') {
                    line++;
                } else if (c == '\n' && !afterCarriageReturn) {
                    line++;
                }
                // Kept across calls, so a "\r\n" split between two buffers still counts as one
                // line end.
                afterCarriageReturn = c == '\r';
            }
            return count;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
