package com.melsato.io.csv;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * A {@link CSVWriter} that quotes a field only when it has to, so tables stay readable, and that
 * writes each row straight to the underlying writer, so rows and text written directly to that
 * writer stay in order. A field is quoted when it holds the separator, a quote, a backslash or a
 * line break; inside quotes a quote is doubled and a backslash is doubled (the escape character of
 * opencsv's CSVReader), so the rows read back unchanged. Rows end with "\n".
 */
public class CSVWriterWrapper extends CSVWriter {

    private static final Log LOG = LogFactory.getLog(CSVWriterWrapper.class);

    private static final char QUOTE = '"';
    private static final char BACKSLASH = '\\';
    private static final String LINE_END = "\n";

    /**
     * Rows go straight to this writer, not through the superclass, so they stay in order with text
     * written directly to it.
     */
    private final Writer out;
    private final char separator;

    /**
     * Comma separated values.
     *
     * @param writer where the rows go
     */
    public CSVWriterWrapper(final Writer writer) {
        this(writer, DEFAULT_SEPARATOR);
    }

    /**
     * @param writer where the rows go
     * @param separator the field separator, e.g. '\t'
     */
    public CSVWriterWrapper(final Writer writer, final char separator) {
        super(writer, separator);
        this.out = writer;
        this.separator = separator;
    }

    /**
     * Writes one row; a null field is written empty. Write failures are logged.
     *
     * @param row the fields of the row; null writes nothing
     */
    @Override
    public void writeNext(final String[] row) {
        // A null row writes nothing, not even a line end. An empty row writes only "\n".
        if (row == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // A null field and an empty field both read back as "".
            appendField(sb, row[i] == null ? "" : row[i]);
        }
        sb.append(LINE_END);
        // writeNext can throw no checked exception, so a failed write is only logged and the
        // caller is not told.
        try {
            out.write(sb.toString());
        } catch (final IOException e) {
            LOG.error("Cannot write a table row: " + e.getMessage(), e);
        }
    }

    private void appendField(final StringBuilder sb, final String field) {
        boolean quote = false;
        // The scan stops at the first character that forces quotes.
        for (int i = 0; i < field.length() && !quote; i++) {
            final char c = field.charAt(i);
            // With ',' as separator, a,b is written "a,b", C:\x is written "C:\\x", and say "hi"
            // is written "say ""hi""".
            quote = c == separator || c == QUOTE || c == BACKSLASH || c == '\n' || c == '\r';
        }
        if (!quote) {
            sb.append(field);
            return;
        }
        sb.append(QUOTE);
        for (int i = 0; i < field.length(); i++) {
            final char c = field.charAt(i);
            // Quotes and backslashes are doubled; all other characters, line breaks included, are
            // copied unchanged.
            if (c == QUOTE || c == BACKSLASH) {
                sb.append(c);
            }
            sb.append(c);
        }
        sb.append(QUOTE);
    }
}
