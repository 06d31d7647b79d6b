/*
 * Walks index records through a settable file-offset cursor, optionally limited to records that
 * share an accession prefix.
 */
package com.melsato.amplicons.project.readData.readsFile;

public interface IndexTableIterator {

	public abstract boolean hasNextIndex();

	public abstract ReadIndexElement nextIndex();

	public long getFirstIndexFileOffset();

	public long getFirstIndexFileOffset(String accnoPrefix);

	public void setIndexFileOffset(long fileOffset);

	boolean hasNextIndex(String accnoPrefix);

}
