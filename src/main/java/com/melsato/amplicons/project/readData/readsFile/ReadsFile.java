/*
 * Describes a reads data file that iterates its reads, fetches single reads by accession or file
 * offset, builds and removes an index table, and sorts by id. ReadsFileImpl implements it by
 * delegating to a ReadsReader.
 */
package com.melsato.amplicons.project.readData.readsFile;

import com.melsato.amplicons.project.readData.domain.Read;

import java.io.File;
import java.util.Iterator;

public interface ReadsFile extends Iterator<Read>,
		Comparable<ReadsFile> {

	public static final String UNASSIGNED = "UNASSIGNED";

	public String[] getAccessionPrefixes();

	public void buildIndexTable(File projectPath);

	public boolean hasBuiltInIndexTable();

	public void removeIndexTable(File projectPath);

	public Read get(String accno) throws ReadsDataReaderException;

	public Read get(long fileOffset) throws ReadsDataReaderException;

	public File getFile();

	public int getId();

	public int getNumOfReads();

	public ReadsReader getReadsReader();

	public void closeReader();

	public ReadsFileStatus getReadsFileStatus();

	public void setReadsFileStatus(ReadsFileStatus readsFileStatus);

	boolean moveToPermanentLocation(File toFile);
}
