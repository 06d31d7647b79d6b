package com.melsato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Tells apart, by content, the kinds of file a user may pick for a table import.
 */
public final class FileClassifier {

    /** Kinds of file told apart. */
    public enum FileType {
        /** Text whose header line holds tab separated columns. */
        Tsv,
        /** Text whose header line holds comma separated columns. */
        Csv,
        /** Text that is not a table (also an empty file). */
        Text,
        /** Not text, e.g. an SFF file. */
        Binary
    }

    /** Number of leading bytes examined. */
    private static final int SAMPLE_SIZE = 8192;

    private FileClassifier() {
    }

    /**
     * Looks at the start of the file. Text containing NUL or other control characters (apart from
     * tab, line feed, carriage return and form feed) is binary. Otherwise the first non-blank line
     * is the header: a tab makes it TSV, else a comma makes it CSV. A single column header counts
     * as CSV for a ".csv" file and as TSV for a ".tsv" or ".txt" file.
     *
     * @param file the file to classify
     * @return its kind
     * @throws IOException when the file cannot be read
     */
    public static FileType classify(final File file) throws IOException {
        final byte[] buffer = new byte[SAMPLE_SIZE];
        int length = 0;
        final InputStream in = new FileInputStream(file);
        try {
            int read;
            // read may return fewer bytes than asked, so keep reading until the buffer is full or
            // the stream ends (-1). A file shorter than SAMPLE_SIZE leaves length below it.
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
        } finally {
            // In finally so the stream is released even when read throws.
            in.close();
        }
        for (int i = 0; i < length; i++) {
            final int b = buffer[i] & 0xff;
            // Bytes 0x80 and above pass, so non-ASCII text is not taken as binary. An empty file
            // has no bytes and ends up as Text.
            if (b < 0x20 && b != '\t' && b != '\n' && b != '\r' && b != '\f') {
                return FileType.Binary;
            }
        }
        // The sample may end inside a multi-byte UTF-8 sequence; the decoder replaces it, which
        // does not affect the tab or comma test.
        final String text = new String(buffer, 0, length, StandardCharsets.UTF_8);
        String header = null;
        // Splitting on runs of CR and LF drops empty lines. trim also removes tabs, so a line of
        // only spaces or tabs is skipped, not taken as a TSV header.
        for (final String line : text.split("[\r\n]+")) {
            if (!line.trim().isEmpty()) {
                header = line;
                break;
            }
        }
        if (header == null) {
            return FileType.Text;
        }
        if (header.indexOf('\t') >= 0) {
            return FileType.Tsv;
        }
        if (header.indexOf(',') >= 0) {
            return FileType.Csv;
        }
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        final String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".csv")) {
            return FileType.Csv;
        }
        if (name.endsWith(".tsv") || name.endsWith(".txt")) {
            return FileType.Tsv;
        }
        return FileType.Text;
    }
}
