package com.melsato.amplicons.project.readData.readsFile;

import com.melsato.amplicons.project.readData.domain.Read;

import java.io.File;
import java.util.Iterator;

/**
 * Combines read iteration and random access with index lookup.
 */
public interface ReadsReader extends Iterator<Read>,
		ReadsIndexFile {

	public Read get(String accno) throws ReadsDataReaderException;

	public Read get(long fileOffset) throws ReadsDataReaderException;

	@Override
	public long getFileOffset(String accno) throws ReadsDataReaderException;

	public void close();

	// For reads with built-in index tables or file that supports automatic
	// indexing e.g. SFF and TVF
	boolean hasBuiltInIndexTable();

	/**
	 * ReadsFileImpl calls this only when hasBuiltInIndexTable is false.
	 */
	void buildIndexTable(File projectPath);

	void removeIndexTable(File projectPath);

	int getNumOfReads();
}
