/*
 * Adds setup, accession-to-offset lookup, accession prefixes and access to the underlying file on
 * top of index iteration.
 */
package com.melsato.amplicons.project.readData.readsFile;

import java.io.File;

public interface ReadsIndexFile extends IndexTableIterator {
	public static final String UNASSIGNED = "UNASSIGNED";

	public void init(int id, File inputFile, long timestamp);

	public long getFileOffset(String accno) throws ReadsDataReaderException;

	public String[] getAccessionPrefixes();

	public File getFile();
}
