package com.melsato.analysis;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Something that can write itself as delimited text in a chosen format.
 */
public interface WriteTextable {
    /**
     * Writes the data.
     *
     * @param output where to write
     * @param format the text format; its delimiter separates the fields
     * @param header header lines, or null to write no header line
     */
    void write(PrintWriter output, FileFormat format, List<String> header) throws IOException;
}
