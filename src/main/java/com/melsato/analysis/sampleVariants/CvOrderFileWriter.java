/*
 * Writes detected-variant data in cv order, one row per cv id with a column per sample id, and
 * converts older project data into that form. convertSampleOrderBinToCVOrderBin transposes
 * existing sample-ordered binary files. The text converters read cv text files through a
 * CvTextDetectedVariantFileManager and write the individual pass (read type 1) before the
 * consensus pass (read type 0), each pass setting ids, writing a header, then one row per cv id.
 * ConvertCvTxtToCvBinNew runs ConvertCvTxtToCvBin on a background thread and refreshes the
 * variants tab on the Swing event thread afterward.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.ProgressModel;
import com.melsato.SingleOfMultiProgressModel;
import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.analysis.AllGlobal;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CvOrderFileWriter extends SampleCvBinFileWriter {
	private static final Log log = LogFactory.getLog(CvOrderFileWriter.class);

	/**
	 * Each call writes one cv row for the given read type; the converters below write that read
	 * type's header before any row.
	 */
	public final void writeCvData (DSVData[] dsvd, int readType)
			throws IOException {
		writeRowData(dsvd, readType);
	}
	public final void writeCvData (Map<String, DSVData> sampleMap, int readType)
			throws IOException {
		writeRowData (sampleMap, readType);
	}

	/**
	 * Columns are sample ids and rows are cv ids, which is what makes this the cv-order writer.
	 */
	@Override
	final List<String> getColIds (int readType) {
		return getSampleIds(readType);
	}

	@Override
	final List<String> getRowIds(int readType) {
		return getCvIds(readType);
	}

	@Override
	final long getHeaderId() {
		return CV_SAMPLE_ORDER_ID;
	}

	// transposes the sample-ordered individual and consensus files into cv order
	public static void convertSampleOrderBinToCVOrderBin(AmpliconProject ap, SampleOrderFileWriter sofw)
			throws IOException {
		// Index 1 is the individual file and 0 the consensus file, matching the read types used
		// below.
		File indFileSampOrder = sofw.getDsvBinFile(1);
        File conFileSampOrder = sofw.getDsvBinFile(0);

        File indFileCvOrder = ap.getGlobalVariantIndividualDetectionFile();
        File conFileCvOrder = ap.getGlobalVariantConsensusDetectionFile();

		// Each sample-order file is transposed into the project's cv-order file of the same read
		// type.
		RowColumnBinFileManager.transposeFile(CV_SAMPLE_ORDER_ID, indFileSampOrder, indFileCvOrder);
		RowColumnBinFileManager.transposeFile(CV_SAMPLE_ORDER_ID, conFileSampOrder, conFileCvOrder);

	}

	public static void convertCvTxtToCvBin (AmpliconProject ap)
			throws IOException {
        // Shows a small frame with a progress bar that first spans 0 to 100 while the text data
        // loads, then counts cv rows.
        DefaultBoundedRangeModel brm = new DefaultBoundedRangeModel();
        JProgressBar jpb = new JProgressBar(brm);
        JFrame jf = new JFrame("converting...");
        jf.getContentPane().add(jpb);
        jf.setSize(400, 50);
        jf.setLocation(300,300);
        brm.setMaximum(100);
        brm.setMinimum(0);
        brm.setValue(0);
        jf.setVisible(true);
		Integer[] pvi = new Integer[1]; // progress Value Integer
        Integer pv = new Integer(0);
        pvi[0] = pv;

		// read in the cv Text file and write out the cvOrderBinFile
		TextDetectedVariantFileManager cvtxtfm = new CvTextDetectedVariantFileManager();
        // Loading the project's text data reports no progress, so the bar is indeterminate until
        // it returns.
        jpb.setIndeterminate(true);
		cvtxtfm.setProject(ap);
        jpb.setIndeterminate(false);

        CvOrderFileWriter cvfw = new CvOrderFileWriter();
		File dsvIndividualBinFile = ap.getGlobalVariantIndividualDetectionFile();
		File dsvConsensusBinFile = ap.getGlobalVariantConsensusDetectionFile();
		cvfw.setDsvBinFile(dsvIndividualBinFile, 1);
		cvfw.setDsvBinFile(dsvConsensusBinFile, 0);

		int readType = 1; // start with individual, then consensus
		cvtxtfm.setReadType(readType);
		List<String> cvIds = cvtxtfm.getCvIdsWithData();
		List<String> sIds = cvtxtfm.getSampleIdsWithData();
        // Rescales for both passes, one step per cv id in each.
        brm.setValue(100);
        // there are two full reads worth of values now
        brm.setMaximum(2 * cvIds.size());
        brm.setMinimum(0);
		cvfw.setCvIds(cvIds);
		cvfw.setSampleIds(sIds);
		log.trace(" I cvIds:" + cvIds.size() + " sIds:" + sIds.size());

		try {
			cvfw.writeHeader(readType);
			for (String cvId : cvIds) {
                pvi[0]++;
                brm.setValue(1 * pvi[0]);
				DSVData[] dsvd = cvtxtfm.readDSVDataForCvId(cvId);
				// A cv with no data is skipped here, so no row is written for it.
				if (dsvd == null)
					continue;
				cvfw.writeCvData(dsvd, readType);
			}

			readType = 0; // then consensus
			cvtxtfm.setReadType(readType);
			cvIds = cvtxtfm.getCvIdsWithData();
			sIds = cvtxtfm.getSampleIdsWithData();
			log.trace(" C cvIds:" + cvIds.size() + " sIds:" + sIds.size());
			cvfw.setCvIds(cvIds);
			cvfw.setSampleIds(sIds);
			cvfw.writeHeader(readType);
			for (String cvId : cvIds) {
                pvi[0]++;
                brm.setValue(1 * pvi[0]);
				DSVData[] dsvd = cvtxtfm.readDSVDataForCvId(cvId);
				if (dsvd == null)
					continue;
				cvfw.writeCvData(dsvd, readType);
			}
            jf.setVisible(false);
		} catch (IOException ex) {
			log.error(ex, ex);
			throw ex;
		} finally {
			cvfw.close();
			cvtxtfm.close();
		}
	}

    /**
     * Runs the conversion on a thread named "Converter"; after success the variants tab is
     * repopulated through invokeLater on the Swing event thread, while an IOException is only
     * logged.
     */
    public static void ConvertCvTxtToCvBinNew(final AmpliconProject ap) {
        final ProgressModel pm = new SingleOfMultiProgressModel(AllGlobal.progressModel, new Object());
        Runnable converter = new Runnable() {

            @Override
            public void run() {
                try {
                    ConvertCvTxtToCvBin(ap, pm);
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            MainFrameFactory.populateVariantsTab(ap);
                        }
                    });
                } catch (IOException e) {
                    log.error("Couldn't convert the project's previous text-formatted data", e);
                }
            }
        };
        Thread convertThread = new Thread(converter, "Converter");
        convertThread.start();
    }

    /**
     * Reports progress through pm from 0 to 1: each pass adds 1/(cv count × 2) per cv, so with 50
     * cv ids a pass adds 0.01 per row and reaches 0.5, and the sum is capped at 1.0; ids are set
     * per read type before that type's header is written.
     */
    public static void ConvertCvTxtToCvBin(AmpliconProject ap, ProgressModel pm) throws IOException {
        pm.start(false);
        pm.setText("Upgrading Data Format");
        double totalProgress = 0;
        pm.setProgress(totalProgress);

		// read in the cv Text file and write out the cvOrderBinFile
		TextDetectedVariantFileManager cvtxtfm = new CvTextDetectedVariantFileManager();
		cvtxtfm.setProject(ap);

		File dsvIndividualBinFile = ap.getGlobalVariantIndividualDetectionFile();
		File dsvConsensusBinFile = ap.getGlobalVariantConsensusDetectionFile();

        CvOrderFileWriter cvfw = new CvOrderFileWriter();
		cvfw.setDsvBinFile(dsvIndividualBinFile, 1);
		cvfw.setDsvBinFile(dsvConsensusBinFile, 0);
        int[] readTypes = {1, 0}; // start with individual, then consensus
        try{
            for (int readType : readTypes) {
                cvtxtfm.setReadType(readType);
                List<String> cvIds = cvtxtfm.getCvIdsWithData();
                List<String> sIds = cvtxtfm.getSampleIdsWithData();

                log.trace("cvIds:" + cvIds.size() + " sIds:" + sIds.size() + " readType=" + readType);
                cvfw.setCvIds(cvIds, readType);
                cvfw.setSampleIds(sIds, readType);
                cvfw.writeHeader(readType);
                // An empty pass writes only its header and skips the progress step, which also
                // avoids dividing by zero.
                if (cvIds.size() > 0) {
                    double progressPerCvIncr = 1.0 / (cvIds.size() * readTypes.length);
                    for (String cvId : cvIds) {
                        DSVData[] dsvd = cvtxtfm.readDSVDataForCvId(cvId);
                        // Instead of skipping, a missing row is written as an array of sIds.size()
                        // null entries, so every cv id in the header gets a row.
                        if (dsvd == null) {
                            log.error("CV " + cvId + " has no Sample data at all, which shouldn't be possible");
                            cvfw.writeCvData(new DSVData[sIds.size()], readType);
                        } else {
                            cvfw.writeCvData(dsvd, readType);
                        }
                        totalProgress += progressPerCvIncr;
                        totalProgress = Math.min(totalProgress, 1.0);
                        pm.setProgress(totalProgress);
                    }
                }
            }
        } catch (IOException ex) {
            log.error(ex, ex);
            throw ex;
        } finally {
            cvfw.close();
            cvtxtfm.close();
            pm.finish();
        }
    }
}
