/*
 * Holds one index entry: an accession, its byte offset in a reads file, and the id of that file.
 * Entries sort by accession, the order the master index lookup relies on.
 */
package com.melsato.amplicons.project.readData.readsFile;

import com.melsato.amplicons.project.readData.domain.Accession;

public class ReadIndexElement implements Comparable<ReadIndexElement> {

	private String accno;
	private long fileOffset;
	private int fileId;

	public ReadIndexElement(String accno, long offset, int fileId) {
		this.accno = accno;
		this.fileOffset = offset;
		this.fileId = fileId;
	}

	/**
	 * Uses -1 as the file id until setFileId is called.
	 */
	public ReadIndexElement(String accno, long offset) {
		this(accno, offset, -1);
	}

	public final String getAccno() {
		return accno;
	}

	public final String getAccnoPrefix() {
		// Empty when accno is null or no longer than the prefix length.
		return accno != null && accno.length() > Accession.ACCNO_PREFIX_LENGTH ? accno.substring(0, Accession.ACCNO_PREFIX_LENGTH) : "";
	}

	public final long getFileOffset() {
		return fileOffset;
	}

	public final int getFileId() {
		return fileId;
	}

	public final void setFileId(int fileId) {
		this.fileId = fileId;
	}

	@Override
	public final int compareTo(ReadIndexElement other) {
		return accno.compareTo(other.getAccno());
	}
}
