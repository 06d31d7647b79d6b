package com.melsato.analysis.sampleVariants;

import com.melsato.analysis.gui.align.BufferedRandomAccessFile;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RowColumnBinFileManager stores 2 dimensional data set, the rows and and columns, and values which take
 * the form of a fixed-length array of integers, to  disk.  Care is taken to efficiently recover rows and/or columns of
 * data from the disk file 
 */
public class RowColumnBinFileManager  
{
    private static final Resources RESOURCES = ResourceFactory.get(RowColumnBinFileManager.class);
    private static final Log log = LogFactory.getLog(RowColumnBinFileManager.class);

    // input file
    private File inputFile;
    // used for reading files
    private RandomAccessFile _raf;
    // when _batchCounter is > 0, then don't close file on finish, because we assume more reads to take place
    private volatile int _batchCounter = 0;

    // static final means this cannot be configured at runtime
    // number of integers used to store the DSV for each cell in the matrix
    private static final int DSV_DATA_NUM = 4;
    // the size of each integer 
    static final int DSV_DATA_ITEM_SIZE = 4;
    // if the first item read is NO_DATA_VAL, the whole item is no data
    static final int NO_DATA_VAL = -1;
    // data to put into DSV items when no data for them.
    static final int[] NO_DATA_DSV = new int[] { NO_DATA_VAL, NO_DATA_VAL, NO_DATA_VAL, NO_DATA_VAL };

    
    // when the header is written, this is also written into the header
    // it is intended to be "transparent" to this class, wherever needed
    // the user will set this long when needed
    private long userHeaderLong = 0;
    // number of longs written into the file header
    static final int HEADER_LONG_COUNT = 6;
    // size of each long written into file header
    static final int LONG_SIZE = 8;
    
    // header data read from file (use char _h {h for "header",_ for "retrieved"  }
    private int _hSize = 0;
    private int _hRecSize = 0;
    private int _hRowNum = 0;
    private int _hColNum = 0;
    // true once readHeader has read the whole header
    private boolean _hRead = false;
    // these are the row and column Ids
    // it is helpful and/or necessary for some uses to have them sorted
    // list won't be null, but might be empty
    private List<String> _rowSortedIds = new ArrayList<String>();
    private List<String> _colSortedIds = new ArrayList<String>();
    // row and column indexes

    private Map<String, Integer> rowIndexes = new HashMap<String, Integer>();
    private Map<String, Integer> colIndexes = new HashMap<String, Integer>();

    // if not null, then write to outputfile
    private File outFile;
    private DataOutputStream _dos;
    private boolean writeable = false;

    
    /**
     * set the outputfile.
     * @param dsvBinFile 
     *
     * @throws java.io.IOException 
     */
    public final void setOutputFile(File dsvBinFile) throws IOException
    {
        closeOutputFile(true);
        outFile = dsvBinFile;
    }
    public final void setInputFile(File dsvBinFile)
    {
        closeInputFile(true);
        this.inputFile = dsvBinFile;
    }
    /**
     * closeFiles
     */
    public final void closeFiles() throws IOException
    {
        closeFiles(false);
    }
    public final void closeFiles(boolean permanently) throws IOException
    {
        closeOutputFile(permanently);
        closeInputFile(permanently);
    }
    private void closeInputFile(boolean permanently)
    {
        if (_raf == null)
        {
            return;
        }

        boolean isBatching = isBatching();
        if (isBatching && !permanently)
        {
            return;
        }

        if (isBatching)
        {
            log.error("Asked to close file while still batching!");
        }

        try
        {
            _raf.close();
        }
        catch (IOException ex)
        {
            log.error(" error closing file:" + _raf, ex);
        }
        finally
        {
            _raf = null;
        }
    }
        
    @Override
    public final void finalize() throws Throwable
    {
        closeFiles(true);
        super.finalize();
    }

    /**
     * open
     *
     * @returns RandomAccessFile
     * @throws FileNotFoundException if filepath does not refer to a file, or if something else that the method doesn't
     * understand prevents it from opening the file and returning a RAF.
     */
    private RandomAccessFile openInputFile() throws IOException
    {
        if (_raf == null)
        {
            _raf = new BufferedRandomAccessFile(inputFile, "r");
        }
        return _raf;
    }

    /**
     * readColumnData
     */
    public final int[][] readColumnData(String colId)
    {
        Integer colVal = colIndexes.get(colId);
        if (colVal == null)
        {
            return null;
        }
        int colIndex = colVal.intValue();

        try
        {
            RandomAccessFile raf = openInputFile();
            int rownum = _hRowNum;
            int colnum = _hColNum;
            // this is the column of data, and will be all we need
            // don't use DSVData because here no need to create objects
            // which in the end cost more 
            int[][] colData = new int[rownum][];
            // move to start of column
            // file data is written in row major order
            // this is to position situated at start of correct column

            // bytesPerRecord is 1 value, bytesPerRow cross referenc
            long bytesPerRecord = (long) _hRecSize;
            // The file is row major, so stepping one row down the same column skips a whole row of
            // records; with 16-byte records and 10 columns each step is 160 bytes.
            long bytesPerRow = bytesPerRecord * colnum;

            // start of the first value
            long colOffset = bytesPerRecord * colIndex;
            // Data starts right after the header, so column 2 of 16-byte records begins at _hSize
            // + 32 in the first row.
            long currentOffset = _hSize + colOffset;
            for (int ri = 0; ri < rownum; ri++)
            {
                // A fresh array per row is needed because each one is kept in colData; reusing one
                // would leave every row pointing at the last values read.
                int[] iData = new int[RowColumnBinFileManager.getDSV_DATA_NUM()];
                raf.seek(currentOffset);
                for (int i = 0; i < iData.length; i++)
                {
                    iData[i] = raf.readInt();
                }

                // A cell whose first int is NO_DATA_VAL is left null in the result rather than
                // returned as an array.
                if (iData[0] != RowColumnBinFileManager.NO_DATA_VAL)
                {
                    colData[ri] = iData;
                }

                currentOffset += bytesPerRow;
            }
            return colData;
        }
        catch (Exception ex)
        {
            log.error("readColumnData:" + ex, ex);
        }
        finally
        {
            // Closes only when not batching; inside a batch the file stays open for the next read.
            closeInputFile(false);
        }
        // Reached only after an exception, so callers get null both for an unknown column and for
        // a read failure.
        return null;
    }

    /**
     * readColumnData
     */
    public final DSVData[] readColumnData(String colId, final int readTypeToAssign)
    {
        Integer colVal = colIndexes.get(colId);
        if (colVal == null)
        {
            return null;
        }
        int colIndex = colVal;

        try
        {
            RandomAccessFile raf = openInputFile();
            int rownum = _hRowNum;
            int colnum = _hColNum;
            // this is the column of data, and will be all we need
            DSVData[] colData = new DSVData[rownum];
            // move to start of column
            // file data is written in row major order
            // this is to position situated at start of correct column

            // bytesPerRecord is 1 value, bytesPerRow cross referenc
            long bytesPerRecord = (long) _hRecSize;
            long bytesPerRow = bytesPerRecord * colnum;

            // start of the first value
            long colOffset = bytesPerRecord * colIndex;
            long currentOffset = _hSize + colOffset;
            // One buffer is reused across rows here, so DSVData must not keep a reference to iData
            // for the result to stay correct.
            int[] iData = new int[RowColumnBinFileManager.getDSV_DATA_NUM()];
            for (int ri = 0; ri < rownum; ri++)
            {
                raf.seek(currentOffset);
                for (int i = 0; i < iData.length; i++)
                {
                    iData[i] = raf.readInt();
                }

                if (iData[0] != RowColumnBinFileManager.NO_DATA_VAL)
                {
                    DSVData newDSVData = new DSVData(iData);
                    newDSVData.setReadType(readTypeToAssign);
                    colData[ri] = newDSVData;
                }

                currentOffset += bytesPerRow;
            }
            return colData;
        }
        catch (Exception ex)
        {
            log.error("readColumnData:" + ex, ex);
        }
        finally
        {
            closeInputFile(false);
        }
        return null;
    }

    /**
     * create a new file to write
     *
     * @throws java.io.IOException
     */
    private DataOutputStream openOutputFileForStream() throws IOException
    {
        // The validity marker is removed before truncating the file, so a half-written file is
        // never reported valid; closeOutputFile restores it.
        markValidity(false);
        writeable = false;
        // FileOutputStream truncates outFile, so any earlier contents are lost even if writing
        // fails later.
        _dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
        writeable = true;
        return _dos;
    }
    private DataOutputStream getOutputStream() throws IOException
    {
        if (_dos != null)
        {
            return _dos;
        }

        // Opening lazily means a data write without a prior header write creates a file with no
        // header.
        _dos = openOutputFileForStream();
        return _dos;
    }

    /**
     * closeOutputFile
     *
     * @throws java.io.IOException
     */
    private void closeOutputFile(boolean permanently) throws IOException
    {
        if (_dos == null)
        {
            return;
        }

        boolean isBatching = isBatching();
        if (isBatching && !permanently)
        {
            return;
        }

        if (isBatching)
        {
            log.error("Asked to close file while still batching!");
        }
        writeable = false;
        try
        {
            _dos.close();
            // Only reached if close succeeded, so a failed flush leaves the file marked invalid.
            markValidity(true);
        }
        catch (IOException ex)
        {
            log.error(ex, ex);
            throw ex;
        }
        finally
        {
            // Cleared even on failure so the next write opens a fresh stream instead of reusing a
            // broken one.
            _dos = null;
        }
    }

    /**
     * getWritable
     *
     * @return boolean
     */
    public final boolean getWritable()
    {
        return writeable;
    }

    /**
     * writeDSVFileHeader
     *
     * @throws java.io.IOException
     */
    public final void writeDSVFileHeader() throws IOException
    {
        log.debug(" writeDSVFileHeader:" + outFile);
        // remains open until closeOutputFile is called
        // don't return this, it's not needed outside this method
        DataOutputStream dos = openOutputFileForStream();
        if (!writeable)
        {
            log.error(" not writable:" + outFile);
            return;
        }

        // write number of bytes in the header
        // write number of bytes of each value 
        // write number of rows
        // write number of cols
        // then write the ids, rows followed by columns
        int colnum = _colSortedIds.size();
        int rownum = _rowSortedIds.size();

        int colIdSize = 0;
        for (String colId : _colSortedIds)
        {
            // The extra byte per id is the space separator written after it. Length is counted in
            // chars, which matches writeBytes only because that writes one byte per char.
            colIdSize += colId.length() + 1;
        }

        int rowIdSize = 0;
        for (String rowId : _rowSortedIds)
        {
            rowIdSize += rowId.length() + 1;
        }
        // For example, 6 longs give 48 bytes; adding row ids "a","bb" (2+3) and column id "c" (2)
        // gives 55.
        int headerSize = (LONG_SIZE * HEADER_LONG_COUNT /* see above */) + colIdSize + rowIdSize;

        try
        {
            // The first two longs both hold userHeaderLong; readHeader reads the first as a
            // version and the second back into userHeaderLong.
            long v = userHeaderLong;
            log.debug("write bin version:" + v);
            dos.writeLong(v);

            dos.writeLong(userHeaderLong);

            long ov = (long) headerSize;
            dos.writeLong(ov);

            // Record size is 4 ints of 4 bytes, so 16 bytes per cell.
            ov = getDSV_DATA_NUM() * DSV_DATA_ITEM_SIZE;
            dos.writeLong(ov);

            ov = (long) rownum;
            dos.writeLong(ov);

            ov = (long) colnum;
            dos.writeLong(ov);


            for (String rowId : _rowSortedIds)
            {
                dos.writeBytes(rowId + " ");
            }
            for (String colId : _colSortedIds)
            {
                dos.writeBytes(colId + " ");
            }
        }
        catch (IOException ex)
        {
            log.error(ex, ex);
            throw ex;
        }

    }

    public final void writeStrRowDataMap(String rowId,Map<String, String[]> colMap) throws IOException
    {
        DataOutputStream dos=getOutputStream(); 
        int colnum=_colSortedIds.size();
        String[][] uLines=new String[colnum][];
        int cvi=0;
        for(String cv : _colSortedIds)
        {
            String[] lineTokens=colMap.get(cv);
            if (lineTokens==null)
            {
                uLines[cvi]=null;
            }
            else
            {
                uLines[cvi]=lineTokens;
            }
            cvi++;
        }
        
        int[] iData = new int[RowColumnBinFileManager.getDSV_DATA_NUM()];

        for (int i = 0; i < uLines.length; i++)
        {
            if (uLines[i] == null)
            {
                for (int li = 0; li < iData.length; li++)
                {
                    dos.writeInt(RowColumnBinFileManager.NO_DATA_VAL);
                }
            }
            else
            {
                // Only token positions 3, 4, 6 and 7 are stored. Each token must parse as an int,
                // otherwise NumberFormatException propagates and the row is left partly written.
                iData[0] = Integer.parseInt(uLines[i][3].trim());
                iData[1] = Integer.parseInt(uLines[i][4].trim());
                iData[2] = Integer.parseInt(uLines[i][6].trim());
                iData[3] = Integer.parseInt(uLines[i][7].trim());

                for (int li = 0; li < iData.length; li++)
                {
                    dos.writeInt(iData[li]);
                }
            }
        }        
    }
    /**
     * writeDSVColumnData
     *
     * @param colData int[]
     * @throws java.io.IOException  *
     */
    public final void writeDSVColumnData(int[] colData) throws IOException
    {
        DataOutputStream dos = getOutputStream();
        if (colData == null)
        {
            for (int li = 0; li < getDSV_DATA_NUM(); li++)
            {
                dos.writeInt(NO_DATA_VAL);
            }
        }
        else
        {
            for (int li = 0; li < getDSV_DATA_NUM(); li++)
            {
                dos.writeInt(colData[li]);
            }
        }
    }

    private File getValidityFile(File file)
    {
        // The marker is a sibling file whose name has ".isValid" appended; validity is judged only
        // by whether it exists.
        return new File(file.getAbsoluteFile() + ".isValid");
    }
    private boolean isValid(File file)
    {
        return getValidityFile(file).exists();
    }

    public final boolean isValid()
    {
        if (inputFile!=null)
        {
            return isValid(inputFile);
        }
        else if (outFile!=null)
        {
            return isValid(outFile);
        }
        return false;
    }

    /**
     * Deletes the marker before the data file, so a crash in between never leaves a valid marker
     * without data.
     */
    public final void delete()
    {
        File main=getMainFile();
        if (main!=null)
        {
            File validity=getValidityFile(main);
            if (validity.exists())
                validity.delete();
            if (main.exists())
                main.delete();   
        }
    }      

    private File getMainFile()
    {
        return inputFile != null ? inputFile : (outFile != null ? outFile : null);
    }

    /**
     * Applies to the input file if one is set, otherwise to the output file.
     */
    public final void markValidity(boolean isValid)
    {
        if (inputFile != null)
        {
            markValidity(inputFile, isValid);
        }
        else if (outFile != null)
        {
            markValidity(outFile, isValid);
        }
    }
    private void markValidity(File file, boolean isValid)
    {
        try
        {
            if (isValid)
            {
                getValidityFile(file).createNewFile();
            }
            else
            {
                getValidityFile(file).delete();
            }
        }
        catch (IOException e)
        {
            log.error("Couldn't create validity file", e);
        }
    }

    /**
     * readHeader
     */
    public final void readHeader()
    {
        _hRead = false;
        if (!isValid())
        {
            log.error("File not valid");
            return;
        }

        try
        {
            RandomAccessFile raf = openInputFile();

            long version = raf.readLong();
            userHeaderLong = raf.readLong();
            long headerSize = raf.readLong();
            long recSize = raf.readLong();
            long rowNum = raf.readLong();
            long colNum = raf.readLong();

            if (log.isDebugEnabled())
            {
                log.debug(" version:" + version);
                log.debug(" user:" + userHeaderLong);
                log.debug(" headerSize:" + headerSize);
                log.debug(" recSize:" + recSize);
                log.debug(" rowNum:" + rowNum);
                log.debug(" colNum:" + colNum);
            }

            _hSize = (int) headerSize;
            _hRecSize = (int) recSize;
            _hRowNum = (int) rowNum;
            _hColNum = (int) colNum;

            // The id area is whatever follows the six 8-byte longs, so 55 minus 48 gives 7 bytes
            // in the example above.
            int nLen = (int) headerSize - (HEADER_LONG_COUNT * LONG_SIZE);

            byte[] b = new byte[nLen];
            // A single read may return fewer bytes than asked; any missing tail would drop
            // trailing column ids.
            raf.read(b);
            StringTokenizer st = new StringTokenizer(new String(b));
            int tcount = 0;

            // may be called mre than once
            _rowSortedIds.clear();
            _colSortedIds.clear();

            while (st.hasMoreTokens())
            {
                String t = st.nextToken();
                // The first rowNum tokens are row ids and the rest are column ids. Ids must
                // contain no whitespace, or tokens would shift between the two lists.
                if (tcount < rowNum)
                {
                    _rowSortedIds.add(t);
                }
                else
                {
                    _colSortedIds.add(t);
                }
                tcount++;
            }
            // start with a clean slate
            rowIndexes.clear();
            for (int i = 0; i < _rowSortedIds.size(); i++)
            {
                rowIndexes.put(_rowSortedIds.get(i), i);
            }
            colIndexes.clear();
            for (int i = 0; i < _colSortedIds.size(); i++)
            {
                colIndexes.put(_colSortedIds.get(i), i);
            }
            _hRead = true;

        }
        catch (Exception ex)
        {
            log.error("readHeader:" + ex, ex);
        }
        finally
        {
            closeInputFile(false);
        }
        if (log.isDebugEnabled())
        {
            log.debug(" rowIds:" + _rowSortedIds.size());
            log.debug(" colIds:" + _colSortedIds.size());
        }
    }

    /**
     * readRowData
     */
    public final DSVData[] readRowData(String rowId, final int readTypeToAssign)
    {
        // Reads a whole row in one seek, since a row is stored contiguously.
        Object val = rowIndexes.get(rowId);
        if (val == null)
        {
            return null;
        }

        int rowIndex = (Integer) val;
        int colnum = _hColNum;
        try
        {
            RandomAccessFile raf = openInputFile();

            // row is contiguous, just move stream to right row and read all
            long recordsPerRow = rowIndex * colnum;
            long bytesPerRecord = (long) _hRecSize;
            long rowByteOffset = (long) _hSize + (recordsPerRow * bytesPerRecord);

            raf.seek(rowByteOffset);

            DSVData[] rowData = new DSVData[colnum];
            int[] iData = new int[RowColumnBinFileManager.getDSV_DATA_NUM()];
            for (int ci = 0; ci < colnum; ci++)
            {

                for (int i = 0; i < iData.length; i++)
                {
                    iData[i] = raf.readInt();
                }

                if (iData[0] != RowColumnBinFileManager.NO_DATA_VAL)
                {
                    DSVData cviDVSData = new DSVData(iData);
                    cviDVSData.setReadType(readTypeToAssign);
                    rowData[ci] = cviDVSData;
                }
            }
            return rowData;
        }
        catch (Exception ex)
        {
            log.error("readRowData:" + ex, ex);
        }
        finally
        {
            closeInputFile(false);
        }
        return null;
    }

    /**
     * readRowData
     *
     */
    public final DSVData[] readRowData(String rowId, List<String> colIds, final int readTypeToAssign)
    {
        Object val = rowIndexes.get(rowId);
        if (val == null)
        {
            return null;
        }
        int rowIndex = (Integer) val;
        int colnum = _hColNum;

        int[] selectedCols = new int[colIds.size()];
        // usually the colIds will be sorted or at least near sorted. This allows greater read efficiency,
        // but we must also handle the case when they're not
        boolean allColsSorted = true;
        int colIdx = 0;
        int previousValInt = -1;
        for (String colId : colIds)
        {
            Integer cVal = colIndexes.get(colId);
            if (cVal == null)
            {
                continue;
            }
            int cValInt = (int) cVal;
            // Strictly increasing indexes mean no sort is needed; a duplicate or a step backwards
            // triggers the sort.
            allColsSorted = allColsSorted && cValInt > previousValInt;
            selectedCols[colIdx++] = cValInt;
            previousValInt = cValInt;
        }
        // only the columns actually found
        selectedCols = Arrays.copyOf(selectedCols, colIdx);
        // keep sorted array
        if (!allColsSorted)
        {
            // Sorted indexes make the seeks move forward through the row.
            Arrays.sort(selectedCols);    
        }
                
        try
        {
            RandomAccessFile raf = openInputFile();

            // row is contiguous, just move stream to right row and read all
            long recordsPerRow = rowIndex * colnum;
            long bytesPerRecord = (long) _hRecSize;
            long rowByteOffset = (long) _hSize + (recordsPerRow * bytesPerRecord);

            DSVData[] rowData = new DSVData[colnum];
            int[] iData = new int[RowColumnBinFileManager.getDSV_DATA_NUM()];
            for (int ci : selectedCols)
            {
                raf.seek(rowByteOffset + (ci * bytesPerRecord));
                for (int i = 0; i < iData.length; i++)
                {
                    iData[i] = raf.readInt();
                }

                if (iData[0] != RowColumnBinFileManager.NO_DATA_VAL)
                {
                    DSVData cviDVSData = new DSVData(iData);
                    cviDVSData.setReadType(readTypeToAssign);
                    rowData[ci] = cviDVSData;
                }
            }
            return rowData;
        }
        catch (Exception ex)
        {
            log.error("readRowData:" + ex, ex);
        }
        finally
        {
            closeInputFile(false);
        }
        return null;
    }
    

    /**
     * getSortedRowIds
     *
     * @return List
     */
    public final List<String> getSortedRowIds()
    {
        return _rowSortedIds;
    }

    /**
     * getSortedColumnIds
     *
     * @return List
     */
    public final List<String> getSortedColumnIds()
    {
        return _colSortedIds;
    }

    /**
     * setSortedRowIds
     *
     * @param ids List
     */
    public final void setSortedRowIds(List<String> ids)
    {
        // The list is stored, not copied, so a later readHeader clear() also empties the caller's
        // list.
        _rowSortedIds = ids;
    }

    /**
     * setColIds
     *
     * @param colIds List
     */
    public final void setColIds(List<String> colIds)
    {
        _colSortedIds = colIds;
    }

    /**
     * getUserHeaderLong
     *
     * @return long
     */
    public final long getUserHeaderLong()
    {
        return userHeaderLong;
    }

    /**
     * setUserHeaderLong
     *
     * @param userHeaderLong long
     */
    public final void setUserHeaderLong(long userHeaderLong)
    {
        this.userHeaderLong = userHeaderLong;
    }

    /**
     * Writes the transpose of inFile into oFile, overwriting oFile.
     */
    public static void transposeFile(long uId, File inFile, File oFile) throws IOException
    {
        RowColumnBinFileManager inRC = new RowColumnBinFileManager();
        RowColumnBinFileManager outRC = new RowColumnBinFileManager();
        IOException lastIOException = null;
        
        try
        {
            inRC.setInputFile(inFile);
            inRC.readHeader();
            if (!inRC._hRead)
            {
                throw new IOException("Could not read header of " + inFile);
            }
            outRC.setOutputFile(oFile);

            inRC.startBatching();
            outRC.startBatching();

            outRC.setUserHeaderLong(uId);

            List<String> inRowIds = inRC.getSortedRowIds();

            List<String> inColIds = inRC.getSortedColumnIds();

            // in and out row, col Ids are switched as transpose
            outRC.setSortedRowIds(inColIds);
            outRC.setColIds(inRowIds);

            outRC.writeDSVFileHeader();

            int[][] inColData;
            // each output row is an input column
            for (String oRowId : outRC.getSortedRowIds())
            {
                inColData = inRC.readColumnData(oRowId);
                for (int ci = 0; ci < inRowIds.size(); ci++)
                {
                    // Throws a NullPointerException if readColumnData returned null, for example
                    // when the header was not loaded.
                    outRC.writeDSVColumnData(inColData[ci]);
                    if (log.isTraceEnabled())
                    {
                        log.trace(oRowId + "," + inRowIds.get(ci) + " " + ((inColData[ci] == null) ? "-" : ((inColData[ci][0]) + "," + inColData[ci][1] + "," + inColData[ci][2] + "," + inColData[ci][3])));
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            lastIOException = ioe;
        }
        finally
        {
            // Ending the batch drops the counter to zero and closes the input file; the output
            // counter is dropped directly so the explicit close below reports any failure.
            inRC.endBatching();
            outRC._batchCounter--;
            
            inRC.closeInputFile(false);
            try
            {
                outRC.closeOutputFile(false);
            }
            catch (IOException ioe)
            {
                lastIOException = ioe;
            }
        }
        if (lastIOException != null)
        {
            throw lastIOException;
        }
    }

    /**
     * startBatching sets counter to stop auto-closing files when reading or writing
     */
    public final void startBatching()
    {
        // Calls nest; files stay open until each start is matched by an end.
        _batchCounter++;
    }
    /**
     * endBatching decrements the batch counter, when it hits zero, the files are closed
     */
    public final void endBatching()
    {
        _batchCounter--;
        if (_batchCounter == 0)
        {
            try
            {
                closeFiles();
            }
            catch (IOException ioe)
            {
                log.error("Error closing files during endBatching", ioe);
            }
        }
        else if (_batchCounter < 0)
        {
            // more endBatching calls than startBatching calls
            log.error("unbalanced batch read counter");
            // The counter is reset to 0 so a later startBatching still begins a fresh batch.
            _batchCounter = 0;
        }
    }
    public final boolean isBatching()
    {
        return _batchCounter > 0;
    }

    /**
     * getDSV_DATA_NUM
     *
     * @return int
     */
    public final static int getDSV_DATA_NUM()
    {
        return DSV_DATA_NUM;
    }
}
