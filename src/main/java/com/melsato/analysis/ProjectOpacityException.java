package com.melsato.analysis;

import java.io.IOException;

/**
 * Thrown when a project directory lies inside another project directory. Such a nested project is
 * refused, because its files would be mixed up with those of the enclosing project.
 */
public class ProjectOpacityException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed and names neither directory.
     */
    public ProjectOpacityException() {
        super("The project directory lies inside another project directory");
    }
}
