package com.melsato.ui.term;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader of the lines submitted to a {@link TermModel}; reading blocks until a line is submitted
 * and ends only once the model is closed.
 */
public class TermModelReader extends Reader {

    private final TermModel model;

    public TermModelReader(TermModel model) {
        // The model is this reader's lock object, so code that synchronizes on the reader holds
        // the model's monitor.
        super(model);
        this.model = model;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return model.read(buffer, offset, length);
    }

    @Override
    public boolean ready() {
        return model.ready();
    }

    /** Closes the model's input. */
    @Override
    public void close() {
        model.close();
    }
}
