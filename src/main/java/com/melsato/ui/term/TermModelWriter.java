package com.melsato.ui.term;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer whose text goes straight to the transcript of a {@link TermModel}.
 */
public class TermModelWriter extends Writer {

    private final TermModel model;
    private volatile boolean closed;

    public TermModelWriter(TermModel model) {
        // The model is this writer's lock object, as it is for the reader over the same model.
        super(model);
        this.model = model;
    }

    @Override
    public void write(char[] buffer, int offset, int length) throws IOException {
        ensureOpen();
        // The chars are copied into a String before the call, so the caller may reuse the buffer
        // once write returns.
        model.write(new String(buffer, offset, length));
    }

    /** Nothing is buffered here. */
    @Override
    public void flush() throws IOException {
        ensureOpen();
    }

    /** Stops writing; the model stays as it is. */
    @Override
    public void close() {
        // Volatile, so a close on one thread is seen by writers on any other.
        closed = true;
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("terminal writer closed");
        }
    }
}
