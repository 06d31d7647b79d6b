/*
 * Reads a master index file of MasterIndexCoder records, either by looking up one accession or by
 * walking the records in order. ensureIndexFileOpen opens the file lazily and caches its length;
 * close releases it, and the next call reopens it. Sequential access shares one cursor,
 * idxItrRandomReadFileOffset. getFirstIndexFileOffset or setIndexFileOffset positions it,
 * hasNextIndex tests it, nextIndex reads a record and moves past it, and hasNextIndex(String) only
 * peeks.
 */
package com.melsato.amplicons.project.readData.readsFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MasterIndexFileReader implements IndexTableIterator {
	private final Log log = LogFactory.getLog(this.getClass());

	private RandomAccessFile idxRandomAccessFile = null;
	private File indexFile = null;
	private long idxItrRandomReadFileOffset = 0;
	private long fileLength = 0;
	private final MasterIndexCoder masterIndexCoder;

	public MasterIndexFileReader(File masterIdxFile) {
		masterIndexCoder = new MasterIndexCoder();
		indexFile = masterIdxFile;
	}

	/**
	 * Maps the whole file and halves the search window until it spans at most 200 bytes, then
	 * scans the remaining records one by one. The halving step relies on records being sorted by
	 * accession. Returns null when the accession is absent or an IOException occurs. A file that
	 * cannot be opened raises IllegalStateException.
	 */
	public final ReadIndexElement getIndexElement(String accno) {
		try {
			ensureIndexFileOpen();
		} catch (ReadsDataReaderException e) {
			throw new IllegalStateException(e.getMessage());
		}

		try {
			byte[] recordBytes = null;

			int i;
			int j;
			byte[] destBytes = new byte[accno.length()];
			FileChannel fileChannel = idxRandomAccessFile.getChannel();
			ByteBuffer idxBuf = fileChannel.map(FileChannel.MapMode.READ_ONLY,
					getFirstIndexFileOffset(), fileLength);

			i = 0;
			j = (int) fileLength;
			// binary search to reduce the record area
			while (j - i > 200) {
				int p = (i + j) / 2;
				// Steps back to the byte after the previous 0xFF, so the comparison starts at the
				// beginning of a record's accession.
				while (p > i && (((idxBuf.get(p)) & 0xFF) != 0xFF))
					--p;
				++p;
				idxBuf.position(p);
				idxBuf.get(destBytes);

				// Only the first accno.length() bytes of the record take part in the comparison.
				int val = accno.compareTo(new String(destBytes));
				if (val == 0)
					break;
				else if (val < 0)
					j = p;
				else
					i = p;
			}

			// read line by line
			while (i < j) {
				idxBuf.position(i);
				idxBuf.get(destBytes);
				if (accno.equals(new String(destBytes))) {
					// read the line
					int p = i + accno.length();
					while (p < j && (((idxBuf.get(p)) & 0xFF) != 0xFF))
						++p;
					if (((idxBuf.get(p)) & 0xFF) != 0xFF)
						log.error("Invalid TVF index format.");
					recordBytes = new byte[p + 1 - i];
					idxBuf.position(i);
					idxBuf.get(recordBytes);
					return masterIndexCoder.decode(recordBytes);
				} else {
					// Skips to the byte after this record's 0xFF terminator.
					while (i < j && (((idxBuf.get(i)) & 0xFF) != 0xFF))
						++i;
					++i;
				}
			}

		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}

	@Override
	public final long getFirstIndexFileOffset() {
		idxItrRandomReadFileOffset = 0;
		return idxItrRandomReadFileOffset;
	}

	@Override
	public final long getFirstIndexFileOffset(String accnoPrefix) {
		return getFirstIndexFileOffset();
	}

	@Override
	public final void setIndexFileOffset(long offset) {
		this.idxItrRandomReadFileOffset = offset;
	}

	@Override
	public final boolean hasNextIndex() {
		try {
			ensureIndexFileOpen();
		} catch (ReadsDataReaderException e) {
			return false;
		}

		return idxItrRandomReadFileOffset < fileLength;
	}

	@Override
	public final ReadIndexElement nextIndex() {
		try {
			ensureIndexFileOpen();
		} catch (ReadsDataReaderException e) {
			throw new IllegalStateException(e.getMessage());
		}

		final byte[] bytesToSearch = new byte[50];

		try {
			idxRandomAccessFile.seek(idxItrRandomReadFileOffset);
			idxRandomAccessFile.read(bytesToSearch);
			final ReadIndexElement readsIdxElement = masterIndexCoder
					.decode(bytesToSearch);
			idxItrRandomReadFileOffset += masterIndexCoder
					.encode(readsIdxElement).length;
			return readsIdxElement;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}

	@Override
	public final boolean hasNextIndex(String accnoPrefix) {
		try {
			ensureIndexFileOpen();
		} catch (ReadsDataReaderException e) {
			return false;
		}

		if (idxItrRandomReadFileOffset < fileLength) {
			final byte[] bytesToSearch = new byte[50];

			try {
				idxRandomAccessFile.seek(idxItrRandomReadFileOffset);
				idxRandomAccessFile.read(bytesToSearch);
				final ReadIndexElement readIdxElement = masterIndexCoder
						.decode(bytesToSearch);

				if (readIdxElement != null
						&& readIdxElement.getAccnoPrefix().equals(accnoPrefix))
					return true;
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				return false;
			}
		}
		return false;
	}

	// ----------------------------------------------------
	// Utility Methods
	// ----------------------------------------------------

	protected final void ensureIndexFileOpen() throws ReadsDataReaderException {
		// Opens the file only on first use or after close. An open failure is logged and rethrown
		// as ReadsDataReaderException.
		if (idxRandomAccessFile == null) {
			try {
				idxRandomAccessFile = new RandomAccessFile(indexFile, "r");
				fileLength = idxRandomAccessFile.length();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				throw new ReadsDataReaderException(e.getMessage());
			}
		}
	}

	public final void close() {
		try {
			if (idxRandomAccessFile != null)
				idxRandomAccessFile.close();
			// Clearing the field lets ensureIndexFileOpen reopen the file on the next call.
			idxRandomAccessFile = null;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public final File getFile() {
		return indexFile;
	}

}
