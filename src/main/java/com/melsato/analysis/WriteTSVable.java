package com.melsato.analysis;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Something that can write itself as tab-separated text.
 */
public interface WriteTSVable {
    /**
     * Writes this object to output, with fields separated by tab characters.
     */
    void writeTSV(PrintWriter output) throws IOException;
}
