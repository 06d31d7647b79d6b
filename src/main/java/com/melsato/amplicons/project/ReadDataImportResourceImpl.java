/*
 * Holds the details of one resource from which Read Data can be imported: its file, an optional
 * run file, a description and whether it can be linked rather than copied. The values are fixed at
 * construction and read back through the interface getters.
 */
package com.melsato.amplicons.project;

import com.melsato.Optional;

import java.io.File;

public final class ReadDataImportResourceImpl implements ReadDataImportResource {
    private final File _file;
    private Optional<File> _run;
    private final String _description;
    private final boolean _isLinkable;
    
    /**
     * Stores each argument as given, with no null or existence checks, so the getters return
     * exactly what the caller passed in.
     */
    public ReadDataImportResourceImpl(final File file, 
            final Optional<File> run, 
            final String description, 
            final boolean isLinkable) {
        _file = file;
        _run = run;
        _description = description;
        _isLinkable = isLinkable;
    }
    
    @Override
    public File getFile() {
        return _file;
    }

    @Override
    public Optional<File> getRun() {
        return _run;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public boolean isLinkable() {
        return _isLinkable;
    }
}
