/*
 * Converts a tab-separated sample-order text file, one row per sample and canonical-variant pair,
 * into two binary DSV files suffixed .C and .I through SampleOrderFileWriter. Conversion takes two
 * passes. The first collects the distinct canonical-variant and sample ids into sorted lists that
 * the writer needs before its headers are written. The second streams rows and flushes one
 * sample's maps each time the sample id changes. A second entry point writes a synthetic file pair
 * with generated ids, and both paths close the writer in a finally block and report failure as
 * false.
 */
package com.melsato.analysis.sampleVariants.toRetire;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.analysis.gui.align.BufferedRandomAccessFile;
import com.melsato.analysis.sampleVariants.DSVData;
import com.melsato.analysis.sampleVariants.RowColumnBinFileManager;
import com.melsato.analysis.sampleVariants.SampleOrderFileWriter;
import com.melsato.analysis.sampleVariants.TSVFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convert a sampleOrder.txt which is one line per record to a sampleOrder.dsv file set
 */
public class SampleOrderFileCreator
{

    private static final Log log = LogFactory
            .getLog(SampleOrderFileCreator.class);

    private File sampleOrderTxtFile=null;

    private static final String soPath="/Amplicons/Results/Variants/sampleOrder.txt";

    /**
     * Builds input and output paths from the project directory and returns the instance
     * conversion's result. Each call uses a fresh instance, so the input file and sorted lists are
     * not shared between runs.
     */
    public static boolean convertSampleOrderTxtFileMap(final AmpliconProject ap)
    {
        SampleOrderFileCreator dsvfm=new SampleOrderFileCreator();
        String apdir=ap.getProjectDirPath();
        String fpath=apdir+soPath;
        File inFile=new File(fpath);
        final String outPath=apdir+"/Amplicons/Results/Variants/sampleOrder.dsv";
        return dsvfm.convertSampleOrderTxtFileMap(inFile,outPath);

    }


    /**
     * Reads no input and writes generated data; the output name reflects 10000 canonical variants
     * by 100 samples.
     */
    public static boolean createSampleOrderTxtFileMap(final AmpliconProject ap)
    {
        SampleOrderFileCreator dsvfm=new SampleOrderFileCreator();
        String apdir=ap.getProjectDirPath();
        final String outPath=apdir+"/Amplicons/Results/Variants/TestSampleOrder10000x100.dsv";
        return dsvfm.createSampleOrderFileMap(outPath);

    }




    // ////////////////////////////////////////////////////////////////////////
    //
    // create Sample ordered maps
    //
    // ////////////////////////////////////////////////////////////////////////
    // sorted cv and sample id lists
    private List<String> _CsortedCvList;
    private List<String> _CsortedSampleList;

    private boolean convertSampleOrderTxtFileMap(final File inFile,final String oPath)
    {

        sampleOrderTxtFile=inFile;
        final long t1=System.currentTimeMillis();

        // Fills _CsortedCvList and _CsortedSampleList, which the writer setup below reads; if this
        // pass fails, no output file is set up.
        if(!processFileForCVAndSampleLists()) {
            return (false);
        }
        final long t2=System.currentTimeMillis();

        // create files
        List<String> cvIds=_CsortedCvList;
        List<String> sIds=_CsortedSampleList;
        log.info(" cvIds:"+cvIds.size());
        log.info("sIds:"+sIds.size());
        SampleOrderFileWriter sow=new SampleOrderFileWriter();
        // Index 0 selects the .C file and index 1 the .I file, and writeHeader and writeSampleData
        // use the same indexes.
        sow.setDsvBinFile(new File(oPath+".C"),0);
        sow.setDsvBinFile(new File(oPath+".I"),1);
        sow.setSampleIds(sIds);
        sow.setCvIds(cvIds);

        try
        {

            BufferedRandomAccessFile in=new BufferedRandomAccessFile(sampleOrderTxtFile,"r");
            final long fileSize=sampleOrderTxtFile.length();

            // skip header
            String hline=in.getNextLine();
            if (hline==null)
            {
                log.error("no header line:"+sampleOrderTxtFile);
                return (false);
            }

            // must write header position
            sow.writeHeader(1);
            sow.writeHeader(0);

            final int cvmax=cvIds.size();
            final int smax=sIds.size();
            log.info(" smax:"+smax+" cvmax:"+cvmax);

            // read in file
            boolean done=false;

            String sId="";
            int sCvCount=0;
            int srt;
            
            Map<String,DSVData> cvMapI=new HashMap<String,DSVData>();
            Map<String,DSVData> cvMapC=new HashMap<String,DSVData>();

            int sCount=0;
            while (!done)
            {
                final long preReadOffset=in.getFilePointer();
                // Treats a pointer at or past the file length as end of input without asking the
                // reader for another line.
                final String line=(preReadOffset>=fileSize)?null:in.getNextLine();

                if (line==null)
                {
                    log.debug(" end of file");
                    done=true;
                    // catch last one
                    if(sCvCount>0) {
                        if(log.isDebugEnabled()) {
                        log.debug("last write sCvCount:"+sCvCount+" cvMapI size:"+cvMapI.size());
                        }
                        sow.writeSampleData(cvMapI, 1);
                        sow.writeSampleData(cvMapC, 0);
                    }

                    continue;
                }

                final String[] tokens=TSVFile.getLineTokensByTokenizer(line);
                
                // Columns used are 2 for the canonical-variant id; 3, 4, 6 and 7 for the counts; 5
                // to pick the target file; and 8 for the sample id. A row with fewer than nine
                // tokens throws, and the whole conversion returns false.
                final String newSid=tokens[8];
                final String cvId=tokens[2];

                // Assumes all rows of a sample are contiguous: a sample whose rows are split by
                // another sample is flushed once per run, counted twice in sCount and written as
                // separate blocks. sCvCount is 0 before the first row, so nothing is written when
                // the first sample begins.
                if (!(newSid.equals(sId)))
                {

                    // write the previous sample's data when the sample changes
                    if(sCvCount>0) {
                        if(log.isDebugEnabled()) {
                        log.debug("write sCvCount:"+sCvCount+" cvMapI size:"+cvMapI.size());
                        }
                        sow.writeSampleData(cvMapI, 1);
                        sow.writeSampleData(cvMapC, 0);
                    }

                    sCount++;

                    // setup new
                    sId=newSid;
                    sCvCount=0;
                    cvMapI.clear();
                    cvMapC.clear();
                }

                sCvCount++;
                // A non-numeric value here or in the count columns throws NumberFormatException,
                // which is caught below so the method returns false.
                srt=Integer.parseInt(tokens[5]);

                // convert string to count
                final int[] iData=new int[RowColumnBinFileManager.getDSV_DATA_NUM()]; 
                // Only the first four slots of the array are filled, in the order of columns 3, 4,
                // 6 and 7.
                iData[0]=Integer.parseInt(tokens[3].trim());
                iData[1]=Integer.parseInt(tokens[4].trim());
                iData[2]=Integer.parseInt(tokens[6].trim());
                iData[3]=Integer.parseInt(tokens[7].trim());

                final DSVData dsvd=new DSVData(iData);

                // which filter
                if(srt==1) {
                    cvMapI.put(cvId, dsvd);

                } else {
                    cvMapC.put(cvId, dsvd);
                }

            } // end of all data in file
            log.debug(" scount:"+sCount);
            in.close();
        }
        catch (Exception ex)
        {
            log.error("convert txt:"+ex,ex);
            return (false);
        }
        finally
        {
            // Runs on success, early return and exception alike, so the writer is closed in each
            // case.
            sow.close();
        }

        final long t3=System.currentTimeMillis();
        // Times only the second pass, because t2 is taken after the id lists are built.
        log.info(" convert ms:"+(t3-t2));
        return (true);
    }


    /**
     * read through input file and collect the distinct cv ids and sample ids
     * into sorted lists
     */
    private boolean processFileForCVAndSampleLists()
    {
        int lines=0;
        final Set<String> cvSet=new HashSet<String>(1000);
        final Set<String> sSet=new HashSet<String>(1000);

        try
        {
            BufferedReader in=new BufferedReader(new FileReader(sampleOrderTxtFile));
            //skip header
            final String hline=in.readLine();
            // An empty file has no header and fails before any writer is created.
            if (hline==null)
            {
                log.error("no header line:"+sampleOrderTxtFile);
                in.close();
                return (false);
            }

            boolean done=false;
            while (!done)
            {
                final String line=in.readLine();
                if (line==null)
                {
                    log.info(" done reading txt");
                    done=true;
                    continue;
                }

                // Duplicate ids collapse in the sets, so each sorted list holds one entry per
                // distinct id however many rows name it.
                final String[] tokens=TSVFile.getLineTokens(line);
                final String cv=tokens[2];
                cvSet.add(cv);
                final String s=tokens[8];
                sSet.add(s);

                lines++;
            }
            in.close();
        }
        catch (Exception ex)
        {
            log.error(ex,ex);
            return (false);
        }

        log.info(" cv list size:"+cvSet.size());
        log.info(" sample list size:"+sSet.size());

        // create output lists
        List<String> cvl=new ArrayList<String>(cvSet);
        // Sorting is by string, not number: ids Cv2 and Cv10 sort as Cv10, Cv2.
        Collections.sort(cvl);
        _CsortedCvList=cvl;

        List<String> sl=new ArrayList<String>(sSet);
        Collections.sort(sl);
        _CsortedSampleList=sl;

        return (true);
    }

    /**
     * Generates ids Cv0 to Cv9999 and S0 to S99 in insertion order, not sorted string order, and
     * writes one map covering every cv id for each sample.
     */
    private boolean createSampleOrderFileMap(String oPath)
    {

        final int snum=100;
        final int cvnum=10000;
        final List<String> cvIds=new ArrayList<String>();
        final List<String> sIds=new ArrayList<String>();

        // create cv and sample lists
        for(int i=0;i<cvnum;i++) {
            final String cvId="Cv"+i;
            cvIds.add(cvId);
        }

        for(int i=0;i<snum;i++) {
            final String sId="S"+i;
            sIds.add(sId);
        }

        log.info(" cvIds:"+cvIds.size());
        log.info(" sIds:"+sIds.size());

        final SampleOrderFileWriter sow=new SampleOrderFileWriter();

        sow.setDsvBinFile(new File(oPath+".C"),0);
        sow.setDsvBinFile(new File(oPath+".I"),1);
        sow.setSampleIds(sIds);
        sow.setCvIds(cvIds);

        try
        {

             // must write header position
            sow.writeHeader(1);
            sow.writeHeader(0);



            final Map<String,DSVData> cvMap=new HashMap<String,DSVData>();

            int sCount=0;
            for(String sId:sIds) {

                // The one map is reused across samples, so it is cleared before each sample's
                // entries are added.
                cvMap.clear();
                int readType=1;
                // Each sample goes to exactly one file: index 0 (.C) when the random value exceeds
                // 0.5, otherwise index 1 (.I), so each file receives roughly half of the 100
                // samples.
                if(Math.random()>0.5) {
                    readType=0;
                }
                int xx=0;
                for(String cvId:cvIds) {
                    final DSVData dsvd=new DSVData();
                    dsvd.setForwardCount(xx);
                    dsvd.setForwardDepth(2*xx);
                    dsvd.setReverseCount(xx+1);
                    dsvd.setReverseDepth(2*xx+2);
                    cvMap.put(cvId, dsvd);
                }

                sow.writeSampleData(cvMap, readType);
            }

            log.info(" scount:"+sCount);

        }
        catch (Exception ex)
        {
            log.error("create bin:"+ex,ex);
            return (false);
        }
        finally
        {
            sow.close();
        }


        return (true);
    }



}
