/*
 * Reads both read types through one object. Batching is applied to the consensus and individual
 * managers together, while isBatching follows the current read type and openFile opens the file
 * for the read type it is given. readType stays -1 until setReadType is called, and getFileManager
 * throws for -1, so isBatching needs setReadType first.
 */
package com.melsato.analysis.sampleVariants;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see SampleCvBinFile
 */
public abstract class SampleCvBinFileReader extends SampleCvBinFile implements DSVDataSourceInterface
{
    private static final Log log = LogFactory.getLog(SampleCvBinFileReader.class);

    public SampleCvBinFileReader()
    {
    }
    @Override
    public final boolean holdsBothReadTypes()
    {
        return true;
    }

    // 0 is the consensus read type, 1 the individual one
    @Override
    public final void startBatching()
    {
        // getFileManager creates missing managers, so batching can start before any file is
        // opened.
        getFileManager(0).startBatching();
        getFileManager(1).startBatching();
    }
    @Override
    public final void endBatching()
    {
        // Reverse order of startBatching; each manager closes its files only when its own counter
        // drops to zero.
        getFileManager(1).endBatching();
        getFileManager(0).endBatching();
    }
    @Override
    public final boolean isBatching()
    {
        return getFileManager(getReadType()).isBatching();
    }
    private int readType=-1;
    @Override
    public final void setReadType(int readType)
    {
        log.debug("SampleCvBinFileReader setReadType:"+readType);
        this.readType=readType;
    }
    @Override
    public final int getReadType()
    {
        return readType;
    }
    
    /**
     * openFile
     *
     * @param file File
     */
    @Override
    public final void openFile(File file, int readType)
    {
        openDsvBinForReading(file, readType);
    }    
}
