package com.melsato.analysis;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.File;
import java.text.MessageFormat;

/**
 * A project file or directory could not be set up on disk.
 */
public class ProjectFileSystemException extends Exception {
    private static final long serialVersionUID = 1L;

    private static final Resources RESOURCES = ResourceFactory.get(ProjectFileSystemException.class);

    /** What went wrong. */
    public enum Error {
        /** The file or directory could not be created. */
        CREATE("ERROR_CREATE"),
        /** The file or directory exists already. */
        DUPLICATE("ERROR_DUPLICATE");

        private final String messageKey;

        private Error(String messageKey) {
            this.messageKey = messageKey;
        }
    }

    private final Error error;
    private final File file;

    public ProjectFileSystemException(Error error, File file) {
        // The detail message names the enum constant and the file for logs; getErrorMessage gives
        // the localized text for the user.
        super(error + ": " + file);
        this.error = error;
        this.file = file;
    }

    /**
     * @return a message for the user, naming the file
     */
    public String getErrorMessage() {
        // A null file formats as an empty path instead of the word "null".
        String path = file == null ? "" : file.getAbsolutePath();
        // The pattern found under messageKey receives the absolute path as its first argument.
        return MessageFormat.format(RESOURCES.getString(error.messageKey), path);
    }
}
