package com.melsato.analysis;

/**
 * Export format chosen in a save dialog. Text formats carry the field delimiter used when writing;
 * image formats have an empty delimiter.
 */
public enum FileFormat {
    /** Tab-separated text. */
    TSV("\t"),
    /** Comma-separated text. */
    CSV(","),
    /** PNG image. */
    PNG("");

    private final String delimiter;

    private FileFormat(String delimiter) {
        // The delimiter is fixed per constant, so TSV always separates fields with tabs and CSV
        // with commas.
        this.delimiter = delimiter;
    }

    /**
     * @return the field delimiter of a text format, or "" for an image format
     */
    public String getDelimiter() {
        return delimiter;
    }
}
