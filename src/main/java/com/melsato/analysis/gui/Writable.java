package com.melsato.analysis.gui;

import com.melsato.collections.registry.FileFilterPlugin;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Something a {@link SaveDialog} can write in the output format chosen by the user.
 */
public interface Writable {
    /**
     * What the save dialog hands to {@link Writable#write(InjectableParameters)}.
     */
    interface InjectableParameters {
        /**
         * @return the output format chosen by the user
         */
        FileFilterPlugin getPluginType() throws IOException;

        /**
         * @return where to write; any header lines have been written already
         */
        PrintWriter getPrintWriter() throws IOException;
    }

    /**
     * Writes in the format given by ip.getPluginType(), which may be null, to ip.getPrintWriter().
     * The caller closes the writer.
     */
    void write(InjectableParameters ip) throws IOException;
}
