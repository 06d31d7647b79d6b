/*
 * Writes an alignment table model as a minimal ACE text file through a PrintWriter, treating the
 * reference row as both the single contig and the first read, and each table row as a further
 * read. doOutput fixes the order: AS header, CO contig with sequence blocks and BQ scores, AF
 * lines for the reference and then every row, BS line, then RD/QA/DS entries for the reference and
 * every row. The steps share state: referenceNameAsPrinted is set at the start of doOutput, and
 * referenceAsContigAlign is built while printing the contig. readAlignStarts/readAlignStops are
 * filled while printing the AF lines and customDateStamp is set just before the DS lines. Calling
 * the print steps in any other order leaves this state unset.
 */
package com.melsato.analysis.gui.align;

import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignLine;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Output the complete alignment table, including the reference sequence and
 * all of the sequences, to an ACEMBLE (.ace) file. None of the sprawl of the
 * real file format is implemented; this is meant only to write out the data
 * with a minimum of fuss.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class AlignTableModelToAceFile 
    {

    /**
     * Source of row count, visible column count, cell values, row alignment lines and the
     * visible-to-raw column mapping.
     */
    private AlignTableModel atm;
    
    /**
     * Taken from the model at construction; supplies the reference sequence name and the reference
     * alignment line.
     */
    private AlignGroup gAlign;
    
    private PrintWriter pw;
    
    /**
     * Reference over all visible columns with blank and '-' cells written as '*'; its length is
     * the padded contig length used by the CO, BS and reference RD/QA lines.
     */
    private String referenceAsContigAlign;
    /**
     * Reference name with every whitespace character replaced by '_', so the name stays one token
     * in the space-separated records.
     */
    private String referenceNameAsPrinted;
    
    /**
     * One timestamp shared by every DS line of a single output run.
     */
    private String customDateStamp;
    
    /**
     * Characters per sequence line and also scores per quality line.
     */
    private final int SEQ_BLOCK_WIDTH = 50;
    /**
     * Same score printed for every unpadded contig base in the BQ section.
     */
    private final int FAKE_QUAL_SCORE = 30;
    
    // 'U' is used as the "do not reverse complement" code
    private final char FORWARD_ORIENTATION_CODE = 'U';
    /**
     * Written for rows whose reverse read count is at least their forward count.
     */
    private final char REVERSE_ORIENTATION_CODE = 'C';
    
    /**
     * Indexed by table row and holding 0-based visible column indices; filled by printRealReads
     * and read back by printRealReadSeqEntries.
     */
    private int[] readAlignStarts; // first non-gap column in table
    private int[] readAlignStops; // last non-gap column in table
    
    /**
     * When built this way, setPrintWriter must be called before doOutput, as every print step
     * writes to pw.
     */
    AlignTableModelToAceFile(AlignTableModel atm) 
        {
        super();
        this.atm = atm;
        this.gAlign = atm.getAlignGroup();
        }

    AlignTableModelToAceFile(AlignTableModel atm, PrintWriter pw) 
        {
        super();
        this.atm = atm;
        this.gAlign = atm.getAlignGroup();
        this.pw = pw;
        }
    
    /**
     * Writes the whole alignment to the current print writer.
     */
    public final void doOutput()
        {
        
        // we're deferring setting this until right before we output it
        this.referenceNameAsPrinted 
            = gAlign.getReferenceSequence().getName().replaceAll("\\s", "_");
        
        // The AS read count is rows + 1, so it needs none of the state computed below.
        printHeader();
        
        // Must run before the BS and RD steps, because it computes referenceAsContigAlign, whose
        // length they print.
        printReferenceAsContig();
        printReferenceAsRead();
        
        // Must run before printRealReadSeqEntries, which reuses the per-row start and stop columns
        // recorded here.
        printRealReads();
        printBSLine();
        
        // only make the datestamp once
        setCustomDateStamp();
        
        printRefSeqEntry();
        printRealReadSeqEntries();
        

        }
    
    /**
     * Pattern "hh" gives a 12-hour hour with no AM/PM field; day and month names follow the
     * default locale.
     */
    private void setCustomDateStamp()
        {
        Date dNow = new java.util.Date();
        SimpleDateFormat formatter = 
            new SimpleDateFormat ("EEE MMM dd hh:mm:ss yyyy");
        this.customDateStamp = formatter.format(dNow);
        
        }
    
    private int getReadCount()
        {
        // For example, a table with 3 rows reports 4 reads.
        return this.atm.getRowCount()+1; 
        // +1 accounts for reference line as "read" in an alignment
        }
    private int getColumns()
        {
        return this.atm.getColumnCount();
        }
    
    private int getConsensusAlignLen()
        {
        return this.referenceAsContigAlign.length();
        }
    
    private int getNumContigs()
        {
        // Only one contig is ever written, named Contig1 in the CO line.
        return 1;
        }
    
    private char getContigOrientation()
        {
        // The contig, and the reference read that copies it, are always written forward.
        return FORWARD_ORIENTATION_CODE;
        }
    private void printBSLine()
        {
        String refSeqName = 
            gAlign.getReferenceSequence().getName().replaceAll("\\s", "_");
        // One base segment spans the whole padded contig from 1 to its length and is assigned to
        // the reference read; the extra "\n" leaves a blank line.
        pw.println("BS 1 " + getConsensusAlignLen() + " " + refSeqName + "\n");
        }
    private void printHeader()
        {
        pw.println("AS " + getNumContigs() + " " + getReadCount() + "\n");
        }
    
    public final void setPrintWriter(PrintWriter pw)
        {
        this.pw = pw;
        }
    
    /**
     * Walks visible columns in display order, maps each one to its raw column and pads gaps; for
     * example, reference cells "A", "-", "", "C" become "A**C".
     */
    private void calcReferenceAsContig()
        {
        AlignLine refLine = gAlign.getRefseqAlignLine();
        StringBuilder sb = new StringBuilder();
        for (int visCol = 0; visCol < getColumns(); ++visCol)
            {
            int rawCol = this.atm.getRawColumn(visCol);
            String refValue = refLine.getValueAt(rawCol);
            if (refValue.equals(""))
                {
                sb.append("*");
                }
            else if (refValue.equals("-"))
                {
                sb.append("*");
                }
            else
                {
                sb.append(refValue);
                }
            }
        this.referenceAsContigAlign = sb.toString();
        }
    
    public final void printReferenceAsContig()
        {
        calcReferenceAsContig();
        
        String consensusAlign = referenceAsContigAlign;
        
        // CO fields: contig name, padded length, read count, one base segment and orientation
        // code.
        pw.println("CO Contig1 " + consensusAlign.length() + " " 
                + getReadCount() + " 1 " + getContigOrientation());
        
        printSeqBlocks(consensusAlign, SEQ_BLOCK_WIDTH);
        pw.println("BQ");
        // Scores are printed only for unpadded bases, so "A**C" yields two scores.
        printFakeQualityScores(consensusAlign, SEQ_BLOCK_WIDTH);
        }
    
    private void printReferenceAsRead()
        {
        String readId = this.referenceNameAsPrinted;
        char orientation = getContigOrientation();
        // The reference read is the contig itself, so it starts at padded position 1.
        int firstNonGapCol = 1;
        
        printAFLine(readId, orientation, firstNonGapCol);
        }
    
    private void printAFLine(
            String readId,
            char orientation, 
            int firstNonGapCol)
        {
        pw.println("AF " + readId + " " + orientation + " " + firstNonGapCol);
        }
    
    /**
     * Strips '*' pads and prints one score per remaining base, maxLen per line, ending with a
     * blank line; for example, 120 bases at width 50 give lines of 50, 50 and 20 scores. An
     * all-pad or empty sequence prints only the blank line.
     */
    private void printFakeQualityScores(String sequence, int maxLen)
        {
        String ungappedSeq = sequence.replaceAll("\\*", "");
        int     maxPos             = ungappedSeq.length() - 1;
        int     currPos            = 0;
        int     linePos            = 0;
        while (currPos <= maxPos)
            {
            currPos++;
            linePos++;
            // Scores are space-separated except the last one on a full line and the very last
            // score, which end their line.
            if ((linePos != maxLen) && (currPos != maxPos + 1))
                {
                pw.print(this.FAKE_QUAL_SCORE);
                pw.print(' ');
                }
            else
                {
                pw.println(this.FAKE_QUAL_SCORE);
                linePos = 0;
                }
            
            }
        pw.println();
        }

    /**
     * Splits the sequence into lines of maxLen characters, with a shorter last line; for example,
     * length 120 at width 50 gives 50, 50 and 20 characters, then a blank line.
     */
    private void printSeqBlocks(String sequence, int maxLen)
        {
        int     maxPos      = sequence.length() - 1;
        int     currPos     = 0;
        int     blockLen    = 0;
        while (currPos <= maxPos)
            {
            blockLen = maxLen;
            // Clamps the final block so the substring never runs past the end.
            if (currPos + blockLen - 1 > maxPos)
                {
                blockLen = maxPos - currPos + 1;
                }
            String block = sequence.substring(currPos, currPos + blockLen);
            
            pw.println(block);
            
            currPos += blockLen;
            }
        pw.println();
        }
    
    private void printRealReads()
        {
        // The arrays are reallocated on every call and sized to the current row count.
        int numRows = atm.getRowCount();
        // we need this for printing out the RealReadSeqEntry
        readAlignStarts = new int[numRows];
        readAlignStops = new int[numRows];
        
        for (int row = 0; row < numRows; ++row)
            {
            printAlignLineAsRead(row);
            }
        }
    
    private void printAlignLineAsRead(int row)
        {
        AlignLine al = atm.getAlignmentAt(row);
        
        String readId = al.getMeta().getName().replaceAll("\\s", "_");
        
        int forwardCount = al.getMeta().getForwardReadCount();
        int reverseCount = al.getMeta().getReverseReadCount();
        char orientation;
        // Ties, including 0 and 0, fall to the reverse code.
        if (forwardCount > reverseCount)
            {
            orientation = this.FORWARD_ORIENTATION_CODE;
            }
        else
            {
            orientation = this.REVERSE_ORIENTATION_CODE;
            }
        
        // Only an empty cell counts as outside the read, while '-' counts as inside it; a row with
        // no non-empty cell keeps 0 here and columns-1 below, so it spans the whole table.
        int firstNonGapCol = 0;
        for (int visCol = 0; visCol < this.getColumns(); ++visCol)
            {
            if (!atm.getValueAt(row, visCol).equals(""))
                {
                firstNonGapCol = visCol;
                break; // done, we found the first non-empty col
                }
            }
        int lastNonGapCol = this.getColumns()-1;
        for (int visCol = this.getColumns()-1; visCol >= 0; --visCol)
            {
            if (!atm.getValueAt(row, visCol).equals(""))
                {
                lastNonGapCol = visCol;
                break; // done, we found the last non-empty col
                }
            }
        this.readAlignStarts[row] = firstNonGapCol;
        this.readAlignStops[row] = lastNonGapCol;
        
        // AF positions are 1-based, but the stored arrays stay 0-based for reuse in
        // printRealReadSeqEntries.
        firstNonGapCol++; // 1-indexing
        
        printAFLine(readId, orientation, firstNonGapCol);
        
        
        
        }
    
    private void printRDLine(String name, int alignLen)
        {
        // RD fields: read name, padded length, and zero info and tag counts.
        pw.println("RD " + name + " " + alignLen + " 0 0");
        }
    private void printQALine(int alignLen)
        {
        // Quality and alignment clipping both cover the whole read from 1 to alignLen.
        pw.println("QA 1 " + alignLen + " 1 " + alignLen);
        
        }
    private void printDSLine(String name)
        {
        // Chromatogram and PHD names are derived from the read name, and every DS line carries the
        // shared run timestamp.
        pw.println("DS CHROMAT_FILE: " + name 
                + " PHD_FILE: " + name + ".phd.1"
                + " TIME: " + this.customDateStamp);
        }
    
    /**
     * The reference entry reuses the full contig string and its length.
     */
    private void printRefSeqEntry()
        {
        printSeqEntry(
                referenceNameAsPrinted,
                getConsensusAlignLen(),
                referenceAsContigAlign);
        }
    
    private void printSeqEntry(String name, int alignLen, String align)
        {
        printRDLine(name, alignLen);
        printSeqBlocks(align, SEQ_BLOCK_WIDTH);
        printQALine(alignLen);
        printDSLine(name);
        }

    private void printRealReadSeqEntries()
        {
        int numRows = atm.getRowCount();
        for (int row = 0; row < numRows; ++row)
            {
            AlignLine al = atm.getAlignmentAt(row);
            String readId = al.getMeta().getName().replaceAll("\\s", "_");
            
            
            // Only the span between the row's first and last non-empty visible columns is written,
            // padded the same way as the reference.
            int startCol = this.readAlignStarts[row];
            int stopCol = this.readAlignStops[row];
            
            StringBuilder sb = new StringBuilder(); 
            
            for (int readCol = startCol; readCol <= stopCol; ++readCol)
                {
                int rawCol = this.atm.getRawColumn(readCol);
                String readValue = al.getValueAt(rawCol);
                
                if (readValue.equals(""))
                    {
                    sb.append("*");
                    }
                else if (readValue.equals("-"))
                    {
                    sb.append("*");
                    }
                else
                    {
                    sb.append(readValue);
                    }
                
                }
            
            String align = sb.toString();
            
            // Length is counted in table columns; for example, start 4 and stop 9 give 6.
            int alignLen = stopCol - startCol + 1;
            
            printSeqEntry(readId, alignLen, align);
            
            }
        }
     
    }
