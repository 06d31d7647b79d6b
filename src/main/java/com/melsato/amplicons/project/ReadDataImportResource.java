package com.melsato.amplicons.project;

import com.melsato.Optional;

import java.io.File;

/**
 * <p>Interface to a resource from which {@link ReadData} can be imported.</p>
 */
public interface ReadDataImportResource {
    /**
     * File backing the resource.
     */
    File getFile();
    
    /**
     * Run file, which may be absent.
     */
    Optional<File> getRun();
    
    String getDescription();
    
    boolean isLinkable();
}
