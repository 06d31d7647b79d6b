/*
 * Wraps a single reads file and forwards reading, indexing and iteration to a ReadsReader chosen
 * from the file name. The constructor calls init, which matches the name against each
 * ReadsFileType suffix. Only SFF gets a reader, so other types leave readerDelegate null, and
 * closeReader clears it as well. get(String), buildIndexTable, hasBuiltInIndexTable and
 * closeReader check for a missing reader. The other forwarding methods need a live reader.
 */
package com.melsato.amplicons.project.readData.readsFile;

import com.melsato.amplicons.project.readData.domain.Read;
import com.melsato.amplicons.project.readData.readsFile.sff.SFFFileReader;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadsFileImpl implements ReadsFile {
	private final Log log = LogFactory.getLog(this.getClass());

	private ReadsReader readerDelegate = null;
	private File inputFile;
	private String[] accessionPrefixes;
	private int id;
	private ReadsFileStatus readsFileStatus = ReadsFileStatus.Active;

	/**
	 * Defaults to id 0 and Active status.
	 */
	public ReadsFileImpl(File inputFile) {
		this(0, inputFile, ReadsFileStatus.Active);
	}

	public ReadsFileImpl(int id, File inputFile,
			ReadsFileStatus readsFileStatus) {
		this.id = id;
		this.inputFile = inputFile;
		this.readsFileStatus = readsFileStatus;

		init();
	}

	protected final void init() {
		ReadsFileType fileType = ReadsFileType.UNKNOWN;
		// The break leaves only the inner loop, so when several types match, the last one in
		// declaration order wins.
		for (ReadsFileType type : ReadsFileType.values()) {
			for (String suffix : type.getSuffix()) {
				if (inputFile.getName().endsWith(suffix)) {
					fileType = type;
					break;
				}
			}
		}

		switch (fileType) {
		case SFF:
			readerDelegate = new SFFFileReader(inputFile, id);
			break;
		case UNKNOWN:
			log.info("Unknown File Type");
			break;
		default:
		}
	}

	@Override
	public final int getNumOfReads() {
		return readerDelegate.getNumOfReads();
	}

	@Override
	public final Read get(String accno) throws ReadsDataReaderException {
		Read read = null;

		if (readerDelegate != null) {
			long offset = readerDelegate.getFileOffset(accno);
			if (offset > 0) {
				read = readerDelegate.get(offset);
			}

			if (read == null)
				read = readerDelegate.get(accno);
		}

		return read;
	}

	@Override
	public final Read get(long fileOffset) throws ReadsDataReaderException {
		return readerDelegate.get(fileOffset);
	}

	// ----------------------------------------------------
	// Iterator<Read> Methods
	// ----------------------------------------------------

	@Override
	public final boolean hasNext() {
		return readerDelegate.hasNext();
	}

	@Override
	public final Read next() {
		return readerDelegate.next();
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	// ----------------------------------------------------
	// Other Methods
	// ----------------------------------------------------

	@Override
	public final void closeReader() {
		if (readerDelegate != null) {
			readerDelegate.close();
			readerDelegate = null;
		}
	}

	@Override
	public final File getFile() {
		return inputFile;
	}

	@Override
	public final int getId() {
		return id;
	}

	@Override
	public final String[] getAccessionPrefixes() {
		// The result is cached after the first call, so later changes in the reader are not seen.
		if (accessionPrefixes == null)
			accessionPrefixes = readerDelegate.getAccessionPrefixes();

		return accessionPrefixes;
	}

	@Override
	public final void buildIndexTable(File projectPath) {
		// Builds a table only when the reader has no built-in one.
		if (readerDelegate != null && !readerDelegate.hasBuiltInIndexTable())
			readerDelegate.buildIndexTable(projectPath);
	}

	@Override
	public final boolean hasBuiltInIndexTable() {
		return readerDelegate != null && readerDelegate.hasBuiltInIndexTable();
	}

	@Override
	public final void removeIndexTable(File projectPath) {
		readerDelegate.removeIndexTable(projectPath);
	}

	@Override
	public final ReadsReader getReadsReader() {
		return readerDelegate;
	}

	@Override
	public final ReadsFileStatus getReadsFileStatus() {
		return readsFileStatus;
	}

	@Override
	public final void setReadsFileStatus(ReadsFileStatus readsFileStatus) {
		this.readsFileStatus = readsFileStatus;
	}

	@Override
	public final boolean moveToPermanentLocation(File toFile) {
		// Renames only files whose absolute path contains "incoming" and returns the result of
		// File.renameTo; in every other case it returns false.
		if (this.inputFile != null) {
			if (inputFile.getAbsolutePath().contains("incoming")) {
				return inputFile.renameTo(toFile);
			}
		}

		return false;
	}

	@Override
	public final int compareTo(ReadsFile other) {
		// Orders files by ascending id.
		return this.id - other.getId();
	}

}
