package com.melsato.amplicons.project.readData.readsFile.sff;

import com.melsato.amplicons.project.readData.readsFile.ReadIndexElement;
import com.melsato.amplicons.project.readData.readsFile.ReadsDataReaderException;
import com.melsato.amplicons.project.readData.readsFile.ReadsIndexFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SFFIndexFileReader class implements access to SFF idx file (.mft or .srt). It
 * provides random read access.
 * 
 */
public class SFFIndexFileReader implements ReadsIndexFile {
	/**
	 * Reads entries through a RandomAccessFile. Only one iterator position exists per instance, so
	 * callers share the cursor.
	 */
	private static final Log LOG = LogFactory.getLog(SFFIndexFileReader.class);
	/**
	 * If the index holds more than this many distinct accession prefixes, the map falls back to a
	 * single UNASSIGNED range covering the whole index.
	 */
	private static final int MAX_ACCNO_COUNT_IN_A_FILE = 100;

	// SFF index header data structure
	private transient SFFIndexHeader indexHeader = null;
	// Random access file
	private transient RandomAccessFile idxRandomAccessFile = null;
	// SFF index file
	private File indexFile = null;
	// Index iterator random access file offset
	private transient long idxItrRandomReadFileOffset = 0;
	// Start offset of the index in the index file
	private transient long idxStartFileOffset = 0;
	// SFFIndexFileReader file ID
	private int fileId;
	// Accession prefix to index offset range
	private final transient Map<String, AccnoPrefixLookupElement> accnoPrefixMap = new HashMap<String, AccnoPrefixLookupElement>();

	/**
	 * Method init() initializes instance of SFFIndexFileReader class.
	 * 
	 * @param fileId
	 *            is {@link SFFFileReader} file ID
	 * @param indexFile
	 *            is the index file
	 * @param startFileOffset
	 *            is index start file offset
	 */
	@Override
	public final void init(int fileId, File indexFile, long startFileOffset) {
		// Store ID of {@link SFFFileReader} object that uses instance of this
		// object
		setFileId(fileId);
		// Store index file
		setIndexFile(indexFile);
		// Store index start file offset
		idxStartFileOffset = startFileOffset;
		// If index file exists (null if not) build the accession prefix map
		if (indexFile != null) {
			// Opens the file and reads the header here, so later calls find indexHeader already
			// set.
			iniAccessionPrefixesOffsetMap();
		}
	}

	/**
	 * iniAccessionPrefixesOffsetMap() implements generation of internal map of
	 * read accession prefixes, and file offsets.
	 */
	private void iniAccessionPrefixesOffsetMap() {
		try {
			ensureIndexOpen();
		} catch (ReadsDataReaderException e) {
			// Unchecked exception, because init() cannot throw ReadsDataReaderException.
			throw new IllegalStateException(e.getMessage());
		}
		boolean found = false;

		// SFF index iterator random read file offset
		idxItrRandomReadFileOffset = getFirstIndexFileOffset();
		// find first occurrence of accession prefix
		AccnoPrefixLookupElement prevElement = null;
		// This pass moves the shared cursor to the end of the index. Anyone iterating afterwards
		// must reset it with setIndexFileOffset.
		while (hasNextIndex()) {
			found = true;
			long startIndexOffset = idxItrRandomReadFileOffset;
			// read/decode 1st accession number index from index file
			ReadIndexElement element = nextIndex();
			// check if already present in the map
			AccnoPrefixLookupElement apElement = accnoPrefixMap.get(element.getAccnoPrefix());
			// A prefix's range is closed only when a new prefix appears. This assumes entries
			// sharing a prefix are contiguous; a prefix seen again later keeps its first range.
			if (apElement == null) {
				if (prevElement != null) {
					prevElement.setEndIndexOffset(startIndexOffset);
				}
				apElement = new AccnoPrefixLookupElement();
				apElement.setAccnoPrefix(element.getAccnoPrefix());
				apElement.setStartIndexOffset(startIndexOffset);

				accnoPrefixMap.put(element.getAccnoPrefix(), apElement);
				prevElement = apElement;
			}
			// The break leaves the map partly built, but the block below replaces it with the
			// UNASSIGNED range anyway.
			if (accnoPrefixMap.size() > MAX_ACCNO_COUNT_IN_A_FILE) {
				found = false;
				break;
			}
		}
		if (prevElement != null) {
			prevElement.setEndIndexOffset(idxItrRandomReadFileOffset);
		}
		// found is also false for an empty index, so an empty index likewise gets UNASSIGNED, with
		// start equal to end.
		if (!found) {
			accnoPrefixMap.clear();
			// assign prefix UNASSIGNED and setStartIndexOffset to
			// getFirstIndexFileOffset() and endIndexOffset to
			// getFirstIndexFileOffset() + indexHeader.getIdxLength()
			AccnoPrefixLookupElement apElement = new AccnoPrefixLookupElement();
			apElement.setAccnoPrefix("UNASSIGNED");
			apElement.setStartIndexOffset(getFirstIndexFileOffset());
			apElement
					.setEndIndexOffset(getFirstIndexFileOffset() + indexHeader.getIdxLength());
			accnoPrefixMap.put("UNASSIGNED", apElement);
		}
	}

	/**
	 * getFileOffset() implements public method of ReadsIndexFile interface. It
	 * returns file offset of reads with specified accession.
	 * 
	 * @param accno
	 *            read accession that is searched for
	 * @return file offset of the read with the accession, -1 if not found
	 */
	@Override
	public final long getFileOffset(String accno) throws ReadsDataReaderException {
		long fileOffset = -1;

		try {
			ensureIndexOpen();
		} catch (ReadsDataReaderException e) {
			throw new IllegalStateException(e.getMessage());
		}
		// Read index file structure
		try {
			// Buffer for encoded file offset
			int numOffsetBytes = indexHeader.getIndexVersion().equals(SFFIndexHeader.INDEX_VERSION_NUMBER_0) ? 4 : 6;
			byte[] offsetBytes = new byte[numOffsetBytes + 2];
			// Buffer for accession number
			byte[] destBytes = new byte[accno.length()];

			FileChannel fileChannel = idxRandomAccessFile.getChannel();
			// Maps only the entry region, so positions in idxBuf are relative to the first entry.
			ByteBuffer idxBuf = fileChannel.map(FileChannel.MapMode.READ_ONLY,
					getFirstIndexFileOffset(), indexHeader.getIdxLength());
			int start = 0;
			// The length is an int, so the index region is at most 2^31-1 bytes.
			int end = indexHeader.getIdxLength();
			// Binary search narrows the range, then a linear scan finds the entry
			while ((end - start) > 200) {
				int mid = (start + end) / 2;
				// Backs mid up to just after a 255 byte, which is the start of an entry. An
				// entry's own digits never contain 255, so this lands on a real boundary.
				while (mid > start && (idxBuf.get(mid - 1) & 0xFF) != 0xFF)
					mid--;
				idxBuf.position(mid);
				// Only accno.length() bytes are compared, so a longer accession sharing this
				// prefix counts as equal here. The linear scan then settles the match.
				idxBuf.get(destBytes);
				int val = accno.compareTo(new String(destBytes));
				if (val == 0) {
					break;
				} else if (val < 0) {
					end = mid;
				} else {
					// start is kept at mid, which is an entry start, so the linear scan begins on
					// an entry boundary.
					start = mid;
				}
			}
			while (start < end) {
				idxBuf.position(start);
				idxBuf.get(destBytes);
				if (accno.equals(new String(destBytes))) {
					// offsetBytes[0] is the zero separator after the accession. The 255 check
					// below confirms the expected digit count for this version.
					idxBuf.position(start + accno.length());
					idxBuf.get(offsetBytes);
					if ((offsetBytes[numOffsetBytes + 1] & 0xff) != 255) {
						LOG.error("Invalid TVF index format.");
						return fileOffset;
					}
					// Decode offset
					fileOffset = SFFIndexElementCoder.decodeOffset(offsetBytes);
					break;
				} else {
					// Skips to the byte after the next 255, which is the start of the next entry.
					while (start < end && (idxBuf.get(start) & 0xFF) != 0xFF)
						start++;
					start++;
				}
			}
		} catch (IOException ex) {
			LOG.error(ex.getMessage(), ex);
		}

		return fileOffset;
	}

	/**
	 * getAccessionPrefixes() implements public method of ReadsIndexFile
	 * interface. It returns an array of reads access prefixes assigned to the
	 * file
	 * 
	 * @return an array of reads access prefixes
	 */
	@Override
	public final String[] getAccessionPrefixes() {
		// Sorted, so the prefix order is stable regardless of the HashMap's iteration order.
		String[] accnoPrefix = accnoPrefixMap.keySet().toArray(new String[0]);
		Arrays.sort(accnoPrefix);
		return accnoPrefixMap.isEmpty() ? new String[] { "UNASSIGNED" }
				: accnoPrefix;
	}

	/**
	 * getFirstIndexFileOffset() implements public method of ReadsIndexFile
	 * interface. It returns the read index file offset of the first index with
	 * the given accession prefix
	 * 
	 * @param accnoPrefix
	 *            is the read accession prefix
	 * @return the file offset of the first index with the prefix
	 */
	@Override
	public final long getFirstIndexFileOffset(String accnoPrefix) {
		return accnoPrefixMap.get(accnoPrefix) == null ? -1 : accnoPrefixMap
				.get(accnoPrefix).getStartIndexOffset();
	}

	/**
	 * getFirstIndexFileOffset() implements public method of ReadsIndexFile
	 * interface. It returns offset of the first index entry (after the
	 * 16-byte header and the manifest).
	 * 
	 * @return file offset of the first index entry
	 */
	@Override
	public final long getFirstIndexFileOffset() {
		// 16 bytes = 4 magic + 4 version + 4 manifest length + 4 index length. With no header read
		// yet, this returns 0.
		return indexHeader == null ? 0 : idxStartFileOffset + 16 + indexHeader.getManifestLength();
	}

	/**
	 * hasNextIndex() implements public method of ReadsIndexFile interface. It
	 * returns true if another index exists, and false if otherwise.
	 * 
	 * @return true if another index exists
	 */
	@Override
	public final boolean hasNextIndex() {
		// Requires indexHeader to be set, which ensureIndexOpen guarantees. Otherwise this throws
		// NullPointerException.
		return idxItrRandomReadFileOffset < getFirstIndexFileOffset()+indexHeader.getIdxLength();
	}

	/**
	 * nextIndex() implements public method of ReadsIndexFile interface. It
	 * returns next index decoded from SFF index file.
	 * 
	 * @return decoded read index
	 */
	@Override
	public final ReadIndexElement nextIndex() {
		ReadIndexElement idxElement = null;
		// An entry, from accession through the final 255, must fit in 50 bytes. The bytes read
		// beyond the entry are ignored.
		byte[] bytesToSearch = new byte[50];
		int endOfIndexPosition;

		try {
			ensureIndexFileOpen();
			idxRandomAccessFile.seek(idxItrRandomReadFileOffset);
			idxRandomAccessFile.read(bytesToSearch);
			endOfIndexPosition = SFFIndexElementCoder.findOffsetEnd(
					bytesToSearch, 0);
			// Moves the cursor to the first byte after this entry's 255 terminator.
			idxItrRandomReadFileOffset += (endOfIndexPosition + 1); // position is zero-based
			SFFIndexElementCoder sffIdxCoder = new SFFIndexElementCoder(
					indexHeader.getIndexVersion());
			idxElement = sffIdxCoder.decode(bytesToSearch);
			idxElement.setFileId(getFileId());
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}

		return idxElement;
	}

	/**
	 * hasNextIndex() implements public method of ReadsIndexFile interface. It
	 * returns true if another index exists for the accession prefix, and false
	 * if otherwise.
	 * 
	 * @param accnoPrefix
	 *            is the read accession prefix
	 * @return true if another index exists for the accession prefix
	 */
	@Override
	public final boolean hasNextIndex(String accnoPrefix) {
		boolean result = false;
		AccnoPrefixLookupElement apElement = accnoPrefixMap.get(accnoPrefix);
		if (apElement != null) {
			// Only the end is checked. The caller must first position the cursor at or after the
			// prefix start, for example with setIndexFileOffset.
			result = idxItrRandomReadFileOffset < apElement
					.getEndIndexOffset();
		}
		return result;
	}

	/**
	 * getFile() implements public method of ReadsIndexFile interface. It returns
	 * the index file
	 * 
	 * @return the index file
	 */
	@Override
	public final File getFile() {
		return getIndexFile();
	}

	/**
	 * getIdxStartFileOffset() public method that returns index start file
	 * offset.
	 * 
	 * @return index start file offset
	 */
	public final long getIdxStartFileOffset() {
		return idxStartFileOffset;
	}

	/**
	 * setIndexFileOffset() implements public method of ReadsIndexFile interface.
	 * It sets index file offset.
	 * 
	 * @param offset
	 *            is index file offset
	 */
	@Override
	public final void setIndexFileOffset(long offset) {
		this.idxItrRandomReadFileOffset = offset;
	}

	/**
	 * close() closes the SFF index file (file reference) and releases all
	 * resources allocated to the instance of the object.
	 * 
	 */
	public void close() {
		try {
			if (idxRandomAccessFile != null) {
				idxRandomAccessFile.close();
			}
			// Cleared even if closing fails, so ensureIndexFileOpen reopens the file later.
			idxRandomAccessFile = null;
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * ensureIndexFileOpen() protected method of the class that instantiates
	 * idxRandomAccessFile if the object reference is null.
	 * 
	 * @throws IOException
	 */
	protected final void ensureIndexFileOpen() throws IOException {
		if (idxRandomAccessFile == null) {
			idxRandomAccessFile = new RandomAccessFile(getIndexFile(), "r");
		}
	}

	/**
	 * ensureIndexOpen() protected method of the class that calls
	 * ensureIndexFileOpen(), and if index header is not available it calls
	 * readIndexHeader() method to read header data.
	 * 
	 * @throws ReadsDataReaderException
	 */
	protected final void ensureIndexOpen() throws ReadsDataReaderException {
		// The header is read whenever no header is held or the file is not open. A failed read
		// resets indexHeader to null, so the next call retries.
		if (indexHeader == null || idxRandomAccessFile == null) {
			try {
				ensureIndexFileOpen();
				readIndexHeader();
			} catch (ReadsDataReaderException e) {
				indexHeader = null;
				LOG.warn(e.getMessage(), e);
				throw e;
			} catch (IOException e) {
				indexHeader = null;
				LOG.error(e.getMessage(), e);
				throw new ReadsDataReaderException(e.getMessage());
			}
		}
	}

	/**
	 * readIndexHeader() protected method of the class that reads header data
	 * from idxRandomAccessFile and assigns the data to indexHeader.
	 * 
	 * @throws IOException
	 * @throws ReadsDataReaderException
	 */
	protected final void readIndexHeader() throws IOException,
			ReadsDataReaderException {
		indexHeader = new SFFIndexHeader();
		// The header may sit at a non-zero offset inside a larger file.
		idxRandomAccessFile.seek(idxStartFileOffset);
		indexHeader.read(idxRandomAccessFile);
		indexHeader.check();
	}

	/**
	 * getIndexHeader() public method returns indexHeader
	 * 
	 * @return instance of SFFIndexHeader class
	 */
	public final SFFIndexHeader getIndexHeader() {
		return indexHeader;
	}

	/**
	 * setIndexFile() public method of the class that assigns a file reference
	 * to indexFile.
	 * 
	 * @param indexFile
	 *            is SFF index file
	 */
	public final void setIndexFile(File indexFile) {
		this.indexFile = indexFile;
	}

	/**
	 * getIndexFile() public method returns SFF index file.
	 * 
	 * @return SFF index file
	 */
	public final File getIndexFile() {
		return indexFile;
	}

	/**
	 * setFileId() public method sets instances {@link SFFFileReader} ID.
	 * 
	 * @param fileId
	 *            is ID of {@link SFFFileReader} that instantiated instance of
	 *            this class
	 */
	public final void setFileId(int fileId) {
		this.fileId = fileId;
	}

	/**
	 * getFileId() public method gets instances {@link SFFFileReader} ID.
	 * 
	 * @return ID of {@link SFFFileReader} that instantiates instance of this
	 *         class
	 */
	public final int getFileId() {
		return fileId;
	}

	// ******************************************************************
	// Private inner class AccnoPrefixLookupElement
	// ******************************************************************
	private static class AccnoPrefixLookupElement implements
			Comparable<AccnoPrefixLookupElement> {
		private String accnoPrefix;
		private long startIndexOffset;
		private long endIndexOffset;

		@Override
		public int compareTo(AccnoPrefixLookupElement rhs) {
			return accnoPrefix.compareTo(rhs.getAccnoPrefix());
		}

		public String getAccnoPrefix() {
			return accnoPrefix;
		}

		public void setAccnoPrefix(String accnoPrefix) {
			this.accnoPrefix = accnoPrefix;
		}

		public long getStartIndexOffset() {
			return startIndexOffset;
		}

		public void setStartIndexOffset(long startIndexOffset) {
			this.startIndexOffset = startIndexOffset;
		}

		public long getEndIndexOffset() {
			return endIndexOffset;
		}

		public void setEndIndexOffset(long endIndexOffset) {
			this.endIndexOffset = endIndexOffset;
		}

	}
}
