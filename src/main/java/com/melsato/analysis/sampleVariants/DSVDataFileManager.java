/*
 * Serves detected sample variant data for a project by delegating every read, read-type and
 * batching call to one CvOrderFileReader. setProject closes any open reader, then opens the
 * project's consensus file and its individual file into that same reader, which is why
 * holdsBothReadTypes reports true. The reader is created on the first openFile call, so the
 * delegating methods need setProject or openFile to have run first.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;

import java.io.File;
import java.util.List;

public class DSVDataFileManager implements DSVDataFileManagerInterface {
	/**
	 * Created on the first openFile call and then kept; close() releases its files but leaves the
	 * reference in place for the next openFile.
	 */
	private CvOrderFileReader fileReader;
	private AmpliconProject project;
	
	public DSVDataFileManager() {
	}

	@Override
	public final boolean holdsBothReadTypes() {
		return true;
	}

	@Override
	public final void close() {
		if(fileReader != null) {
			fileReader.close();
		}
	}

	/**
	 * Closes the reader when the garbage collector finalizes this object, then runs the superclass
	 * finalizer.
	 */
	@Override
	public final void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Only READ_TYPE_CONSENSUS and READ_TYPE_INDIVIDUAL map to a file; READ_TYPE_ALL or any other
	 * value throws IllegalArgumentException.
	 */
	private static File getDSVFileForReadType(final AmpliconProject ap, final int readType) {
		switch(readType) {
		case DataFilter.READ_TYPE_CONSENSUS:
			return ap.getGlobalVariantConsensusDetectionFile();
		case DataFilter.READ_TYPE_INDIVIDUAL:
			return ap.getGlobalVariantIndividualDetectionFile();
			default:
				throw new IllegalArgumentException("Unexpected readType to getDSVFileForReadType " + readType);
		}
		
	}

	/**
	 * Both files must exist; if either one is missing the result is false.
	 */
	public static boolean dsvFilesExist(final AmpliconProject ap) {
		
		File consensusFile = getDSVFileForReadType(ap, DataFilter.READ_TYPE_CONSENSUS);
		File individualFile = getDSVFileForReadType(ap, DataFilter.READ_TYPE_INDIVIDUAL);
		
		return (consensusFile.exists() && individualFile.exists()); 
		
	}
	@Override
	public final void setProject(final AmpliconProject ap) {
		// The project is stored before closing, and consensus is opened before individual, both
		// into the same reader.
		project = ap;
		close();
		openFile(getDSVFileForReadType(ap, DataFilter.READ_TYPE_CONSENSUS), DataFilter.READ_TYPE_CONSENSUS);
		openFile(getDSVFileForReadType(ap, DataFilter.READ_TYPE_INDIVIDUAL), DataFilter.READ_TYPE_INDIVIDUAL);

	}

	@Override
	public final void openFile(final File file, int readType) {
		if(fileReader == null) {
			fileReader = new CvOrderFileReader();
		}
		fileReader.openFile(file, readType);

	}

	@Override
	public final AmpliconProject getProject() {
		return project;
	}

	@Override
	public final void setReadType(final int readType) {
		// Like the other delegating methods below, this throws NullPointerException if no file has
		// been opened yet.
		fileReader.setReadType(readType);

	}

	@Override
	public final int getReadType() {
		return fileReader.getReadType();
	}

	@Override
	public final DSVData[] readDSVDataForSampleId(final String sId) {
		return fileReader.readDSVDataForSampleId(sId);
	}

	@Override
	public final DSVData[] readDSVDataForCvId(final String cvId) {
		return fileReader.readDSVDataForCvId(cvId);
	}
	@Override
	public final DSVData[] readDSVDataForCvId(final String cvId, final List<String> sIds) {
		return fileReader.readDSVDataForCvId(cvId, sIds);
	}	
	
	@Override
	public final List<String> getCvIdsWithData() {
		return fileReader.getCvIdsWithData();
	}

	@Override
	public final List<String> getSampleIdsWithData() {
		return fileReader.getSampleIdsWithData();

	}

	@Override
	public final void endBatching() {
		fileReader.endBatching();
	}

	@Override
	public final boolean isBatching() {
		return fileReader.isBatching();
	}

	@Override
	public final void startBatching() {
		fileReader.startBatching();
		
	}

}
