package com.melsato.analysis.gui.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import com.melsato.analysis.FileFormat;

/**
 * A file chooser filter for one output format: it shows directories and files with its
 * extension.
 */
public class SaveFileFilter extends FileFilter {
    private final String description;
    private final String extension;
    private final FileFormat fileFormat;

    /**
     * @param description text shown in the chooser
     * @param extension   file name ending including the dot, e.g. ".png"
     * @param fileFormat  the format written for this filter
     */
    public SaveFileFilter(String description, String extension, FileFormat fileFormat) {
        this.description = description;
        this.extension = extension;
        this.fileFormat = fileFormat;
    }

    @Override
    public boolean accept(File f) {
        // Directories are always accepted so the user can navigate into them.
        return f.isDirectory() || hasExtension(f.getName());
    }

    /** @return whether name ends with this filter's extension, ignoring case */
    public boolean hasExtension(String name) {
        // Both sides are lower-cased, so "PLOT.PNG" matches ".png". The extension includes the
        // dot, so "plotpng" does not match.
        return name.toLowerCase().endsWith(extension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getExtension() {
        return extension;
    }

    public FileFormat getFileFormat() {
        return fileFormat;
    }
}
