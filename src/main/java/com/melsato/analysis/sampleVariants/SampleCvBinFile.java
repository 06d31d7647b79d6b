/*
 * Keeps one RowColumnBinFileManager per read type, where 0 selects the consensus file and 1 the
 * individual file. Delete, validity marking and close are passed to whichever managers exist.
 * openDsvBinForReading replaces a manager with a new one that has already tried to read its file
 * header. getFileManager lazily creates a bare manager with no file set. Every switch on read type
 * throws a RuntimeException for any value other than 0 or 1, and subclasses supply the sample and
 * cv id lists per read type.
 */
package com.melsato.analysis.sampleVariants;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SampleCvBinFile implements RowColumnBinFile
{
    private static final Log log = LogFactory.getLog(SampleCvBinFile.class);

    /**
     * Recorded file per read type, set only through setDsvBinFile; getFileManager does not set it
     * on the manager it returns.
     */
    private File dsvConsensusBinFile =null;
    private File dsvIndividualBinFile =null;
       
    /**
     * Null until openDsvBinForReading or getFileManager assigns one, so every method below either
     * checks for null or creates the manager first.
     */
    private RowColumnBinFileManager individualFileManager;
    private RowColumnBinFileManager consensusFileManager;

    abstract List<String> getSampleIds(int readType);
    abstract List<String> getCvIds(int readType);

    @Override
    public final void delete()
    {
        if (individualFileManager!=null)
        {
            try
            {
                // Closing permanently releases the handles even while a batch is open (the manager
                // logs an error then), so delete can remove the data file and its ".isValid"
                // marker.
                individualFileManager.closeFiles(true);
            }
            catch (IOException e)
            {
                log.error(e,e);
            }
            individualFileManager.delete();   
        }
        if (consensusFileManager!=null)
        {
            try
            {
                consensusFileManager.closeFiles(true);
            }
            catch (IOException e)
            {
                log.error(e,e);
            }
            consensusFileManager.delete();   
        }
    }
    
    /**
     * A manager with neither an input nor an output file set ignores this call.
     */
    public final void markValidity(boolean isValid)
    {
        if (individualFileManager!=null)
        {
            individualFileManager.markValidity(isValid);
        }
        if (consensusFileManager!=null)
        {
            consensusFileManager.markValidity(isValid);   
        }
    }
    public final boolean isValid()
    {
        // True only when both managers exist and both have their marker file, so a single read
        // type on its own never counts as valid.
        return (individualFileManager!=null && consensusFileManager!=null) &&
                individualFileManager.isValid() && consensusFileManager.isValid();
    }
    
    public final void close()
    {
        if (individualFileManager!=null)
        {
            try
            {
                // Non-permanent close: a manager that is still batching keeps its file open, and
                // failures are only logged, never thrown.
                individualFileManager.closeFiles();
            }
            catch (IOException e)
            {
                log.error(e,e);
            }
        }
        if (consensusFileManager!=null)
        {
            try
            {
                consensusFileManager.closeFiles();
            }
            catch (IOException e)
            {
                log.error(e,e);
            }
        }
    }
    @Override
    public final void finalize() throws Throwable
    {
        close();
        super.finalize();
    }
    
    private RowColumnBinFileManager createGenericFileManager()
    {
        return new RowColumnBinFileManager();
    }
    /**
     * readHeader logs an error and leaves no row or column ids when the ".isValid" marker is
     * missing, and the returned manager does not report this.
     */
    private RowColumnBinFileManager createFileReaderManager(File dsvFile)
    {
        RowColumnBinFileManager manager = createGenericFileManager();
        manager.setInputFile(dsvFile);
        manager.readHeader();

        return manager;
    }
    public final void openDsvBinForReading(File dsvFile, int readType)
    {
        switch (readType)
        {
            case 0: // consensus
            {
                if (consensusFileManager!=null)
                {
                    try
                    {
                        // The old manager is about to be dropped, so it is closed permanently even
                        // in the middle of a batch.
                        consensusFileManager.closeFiles(true);
                    }
                    catch (IOException ioe)
                    {
                        log.error(ioe, ioe);
                    }
                }

                // The recorded file is updated before the new manager is built, so getDsvBinFile
                // reports the new file even if its header could not be read.
                setDsvBinFile(dsvFile, readType);
                consensusFileManager=createFileReaderManager(dsvFile);
                return;
            }
            case 1: // individual
            {
                if (individualFileManager!=null)
                {
                    try
                    {
                        individualFileManager.closeFiles(true);
                    }
                    catch (IOException ioe)
                    {
                        log.error(ioe, ioe);
                    }
                }            
                setDsvBinFile(dsvFile, readType);
                individualFileManager=createFileReaderManager(dsvFile);
                return;
            }
            default:
                throw new RuntimeException("Invalid readType "+readType);
        }        
    }
    public final RowColumnBinFileManager getFileManager(int readType)
    {
        switch (readType)
        {
            case 0: // consensus
            {
                if(consensusFileManager==null)
                {   
                    // The new manager has neither an input nor an output file; one must be set
                    // before it can read or write.
                    consensusFileManager=createGenericFileManager();
                    return consensusFileManager;
                }
                else
                {
                    return consensusFileManager;
                }
            }
            case 1: // individual
            {
                if(individualFileManager==null)
                {
                    individualFileManager=createGenericFileManager();
                    return individualFileManager;
                }
                else
                {
                    return individualFileManager;
                }                    
            }
            default:
                throw new RuntimeException("Invalid readType "+readType);
        }
    }      
    
    public final void setDsvBinFile(File dsvFile, int readType)
    {
        switch (readType)
        {
            case 0: // consensus
            {
                dsvConsensusBinFile=dsvFile;
                break;
            }
            case 1: // individual
            {
                dsvIndividualBinFile=dsvFile;
                break;
            }
            default:
                throw new RuntimeException("Invalid readType "+readType);
        }
    }
    public final File getDsvBinFile(int readType)
    {
        switch (readType)
        {
            case 0: // consensus
            {
                return dsvConsensusBinFile;
            }
            case 1: // individual
            {
                return dsvIndividualBinFile;
            }
            default:
                throw new RuntimeException("Invalid readType "+readType);
        }
    }        
}
