package com.melsato.amplicons.project.readData.readsFile.sff;

import com.melsato.amplicons.project.readData.domain.Accession;
import com.melsato.amplicons.project.readData.domain.ClipInfo;
import com.melsato.amplicons.project.readData.domain.Flowgram;
import com.melsato.amplicons.project.readData.domain.Read;
import com.melsato.amplicons.project.readData.readsFile.AccessionCoder;
import com.melsato.amplicons.project.readData.readsFile.ReadIndexElement;
import com.melsato.amplicons.project.readData.readsFile.ReadsDataReaderException;
import com.melsato.amplicons.project.readData.readsFile.ReadsReader;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads reads from an SFF file by accession, by file offset, or in sequence through the iterator
 * methods. Read header offsets seen during scans are cached in readIndicesMap, so a later lookup
 * by accession can seek straight to the read.
 */
public class SFFFileReader extends SFFIndexFileReader implements ReadsReader {
	private static final Log LOG = LogFactory.getLog(SFFFileReader.class);

	private RandomAccessFile randomAccessFile = null;
	private File sffFile;
	private Map<String, Long> readIndicesMap;
	// Header info
	private SFFHeader sffHeader = null;
	/**
	 * Where the last accession scan in get(String) stopped; zero means no scan has run yet.
	 */
	private long lastRandomReadFileOffset = 0;
	/**
	 * Offset of the next read for the iterator; zero means start at the first read.
	 */
	private long itrRandomReadFileOffset = 0;
	
	public SFFFileReader(File sffFile, int fileId, File projectDirectory) {
		this.sffFile = sffFile;
		this.readIndicesMap = new HashMap<String, Long>();

		if (hasBuiltInIndexTable()) {
			init(fileId, sffFile, sffHeader.getIndexOffset());
		}
		else {
			init(fileId, new File(projectDirectory,sffFile.getName()+".idx"), 0);
		}
	}
	
	
	public SFFFileReader(File sffFile, int fileId) {
		this(sffFile, fileId, new File(""));
	}

	
	@Override
	public final Read get(String accno) throws ReadsDataReaderException {
		Read read = null;

		// Failures to open the file or parse the header surface as IllegalStateException, not as
		// the declared ReadsDataReaderException.
		try {
			ensureFileOpen();
			ensureHeaderOpen();
		} catch (ReadsDataReaderException e) {
			throw new IllegalStateException(e.getMessage());
		}

		// Read in the file
		if (sffHeader != null) {
			try {
				Long fileOffset = this.readIndicesMap.get(accno);
				// fileOffset == null means the read isnt in the readIndicesMap. 
				// Either the read data hasnt been read yet or the read doesnt exist
				if (fileOffset == null) {
					// Start at the last point in file that was accessed in a
					// prior random access
					if (this.lastRandomReadFileOffset > 0) {
						randomAccessFile.seek(this.lastRandomReadFileOffset);
					}
					else {
						randomAccessFile.seek(this.getFirstReadFileOffset());
					}

					// If the read header hasnt been read, then loop through the read
					// data headers until it is found.				
					while (read == null) {
						// The index block can sit between reads. When the scan reaches its exact
						// start it is jumped over, so its bytes are not parsed as a read header.
						if (randomAccessFile.getFilePointer() == this.sffHeader.getIndexOffset()) {
							randomAccessFile.skipBytes(this.sffHeader.getIndexLength());
						}

						// If it is at the end of the file, break
						if (randomAccessFile.getFilePointer() + 16 > randomAccessFile.length()) {
							// A read header's fixed part is 16 bytes (two shorts, an int, four
							// shorts). Fewer remaining bytes cannot hold another read, so an
							// unknown accession ends the scan with null.
							break;
						}

						read = readRead(this.randomAccessFile, accno);
					}
					// The next miss resumes here instead of rescanning reads that are already
					// cached.
					this.lastRandomReadFileOffset = randomAccessFile.getFilePointer();
				}
				else {
					// Seek the offset for the read header found on the quick 
					// read header hash
					randomAccessFile.seek(fileOffset);
					read = readRead(this.randomAccessFile, accno);
				}
			} catch (IOException e) {
				// Any I/O error during lookup is logged and reported as a null read.
				LOG.error(e.getMessage(), e);
				read = null;
			}
		}
		return read;
	}

	@Override
	public final void close() {
		// The handle is nulled after closing so ensureFileOpen reopens it on next use. The parsed
		// header stays cached.
		super.close();
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
			randomAccessFile = null;
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	private void ensureFileOpen() throws ReadsDataReaderException {
		if (this.randomAccessFile == null) {
			try {
				this.randomAccessFile = new RandomAccessFile(this.sffFile, "r");
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
				throw new ReadsDataReaderException(e.getMessage());
			}
		}
	}

	private void ensureHeaderOpen() throws ReadsDataReaderException {
		if (this.sffHeader == null) {
			try {
				sffHeader = new SFFHeader();
				sffHeader.read(this.randomAccessFile);
			} catch (ReadsDataReaderException e) {
				// On a format error the header is cleared and the file closed, so the next call
				// starts from a fresh open. On an I/O error the file stays open.
				this.sffHeader = null;
				close();
				throw e;
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
				sffHeader = null;
				throw new ReadsDataReaderException(e.getMessage());
			}
		}
	}
	
	@Override
	public final boolean hasBuiltInIndexTable() {
		try {
			ensureFileOpen();
			ensureHeaderOpen();
		} catch (ReadsDataReaderException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return this.sffHeader.getIndexLength() > 0;
	}

	@Override
	public final void removeIndexTable(File projectPath) {
		// Only an external .idx file is deleted; an index built into the SFF file is left in
		// place.
		if (!hasBuiltInIndexTable() && !getIndexFile().delete()) {
			LOG.warn("Couldn't delete: " + getIndexFile());
		}
	}


	/**
	 * Reads a read data header. If read header name = accno provided, then it
	 * will continue to read the data followed by the header and return the read.
	 * Otherwise the header's file offset is remembered, the read data is skipped
	 * and null is returned.
	 */
	private Read readRead(RandomAccessFile randomAccessFile, String accno) throws IOException {
		Read read = null;
		// Offset of this read's header, taken before reading it. This is the value cached for the
		// read.
		long readFileOffset = randomAccessFile.getFilePointer();

		// 1. Check if the read header data name matches the aceno provided and get the name
		SFFReadHeader readDataHeader = this.readReadDataHeader();

		if (readDataHeader.getName().equals(accno)) {
			// 2. If this is the read header then read the rest of the read data
			this.readIndicesMap.put(readDataHeader.getName(), readFileOffset);
			read = readReadDataSection(readDataHeader);
		}
		else {
			// Store the header info in a map of read names (acenos) to file offsets
			this.readIndicesMap.put(readDataHeader.getName(), readFileOffset);

			// 3. When it is a new read header name then discard the
			// rest of the read header data.
			int toSkip = computeReadDataLength(readDataHeader.getNumOfBases());
			// Skips flowgram, flow indexes, bases, qualities and padding, leaving the pointer at
			// the next read header.
			int skipped = randomAccessFile.skipBytes(toSkip);
			warnIfNotSame(toSkip, skipped);
		}
		return read;
	}


	private void warnIfNotSame(int toSkip, int skipped) {
		if (toSkip != skipped) {
			LOG.warn("Instead of skipping " + toSkip + " bytes, only " + "skipped " + skipped + ".");
		}
	}


	@Override
	public final Read get(long fileOffset) throws ReadsDataReaderException {
		try {
			// fileOffset is the start of a read header; the file is reopened if it was closed.
			ensureFileOpen();
			this.randomAccessFile.seek(fileOffset);

			// 1. Read the header
			SFFReadHeader readDataHeader = this.readReadDataHeader();

			// 2. Read the rest of the read data
			return readReadDataSection(readDataHeader);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			throw new ReadsDataReaderException(e.getMessage());
		}
	}

	/**
	 * Gets the size of the read data section including the padding to the next
	 * 8 byte boundary
	 */
	private int computeReadDataLength(int numOfBases) {
		int readDataLength = 0;
		// Format code 0x01 stores two bytes per flow. Each base then adds one byte each of flow
		// index, base and quality. Example: 400 flows and 250 bases give 800 + 750 = 1550, padded
		// by 2 to 1552.
		if (this.sffHeader.getFlowgramFormatCode() == 0x01) {
			readDataLength += 2 * this.sffHeader.getNumOfFlow();
		}
		readDataLength += 3 * numOfBases;
		readDataLength += compute8BytesPadding(readDataLength);
		return readDataLength;
	}


	private int compute8BytesPadding(long sectionLength) {
		// Example: 13 gives 13 % 8 = 5, so 3 bytes of padding; 16 gives 0.
		int modValue = (int)sectionLength % 8;
		return modValue == 0 ? 0 : 8 - modValue;
	}

	// Skip to next 8 byte boundary
	private void read8BytesPadding(RandomAccessFile randomAccessFile, long sectionLength) {
		// Get the number offset skips based on the modValue
		int numPadBytesToSkip = compute8BytesPadding(sectionLength);

		// Skip the padded bytes to next 8 byte boundary
		if (numPadBytesToSkip > 0) {
			try {
				// A short skip, e.g. at end of file, is only logged and the caller carries on.
				int skippedBytes = randomAccessFile.skipBytes(numPadBytesToSkip);
				warnIfNotSame(numPadBytesToSkip, skippedBytes);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	// ---------------------------------------------------------------------
	// ITERATOR INTERFACE
	// ---------------------------------------------------------------------
	@Override
	public final boolean hasNext() {

		try {
			ensureFileOpen();
			ensureHeaderOpen();
		} catch (ReadsDataReaderException e) {
			throw new IllegalStateException(e.getMessage());
		}

		try {
			// This peeks at the read at the iterator offset without advancing it, and next() seeks
			// to that offset again. Any I/O error, including end of file, yields false.
			if (this.itrRandomReadFileOffset == 0) {
				randomAccessFile.seek(this.sffHeader.getHeaderLength());
			}
			else {
				randomAccessFile.seek(this.itrRandomReadFileOffset);
			}
			if (this.randomAccessFile.getFilePointer() == this.sffHeader.getIndexOffset()) {
				randomAccessFile.skipBytes(this.sffHeader.getIndexLength());
			}
			// 1. Read the header
			SFFReadHeader readDataHeader = this.readReadDataHeader();

			// 2. Skip the rest of the read data
			randomAccessFile.skipBytes(this.computeReadDataLength(readDataHeader.getNumOfBases()));

			return true;
		} catch (EOFException e) {
			LOG.error(e.getMessage(), e);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public final Read next() {
		Read read = null;

		try {
			ensureFileOpen();
			ensureHeaderOpen();
		} catch (ReadsDataReaderException e) {
			throw new IllegalStateException(e.getMessage());
		}

		try {
			if (this.itrRandomReadFileOffset == 0) {

				this.itrRandomReadFileOffset = this.getFirstReadFileOffset();
			}

			randomAccessFile.seek(this.itrRandomReadFileOffset);
			long readFileOffset = randomAccessFile.getFilePointer();

			// 1. Read the header
			SFFReadHeader readDataHeader = this.readReadDataHeader();

			// 2. Read the rest of the read data
			read = this.readReadDataSection(readDataHeader);
			// Lets a later get(String) seek to this read directly.
			this.readIndicesMap.put(readDataHeader.getName(), readFileOffset);
			this.itrRandomReadFileOffset = randomAccessFile.getFilePointer();
			// If this read ends where the index block begins, the next read starts after the
			// index.
			if (this.randomAccessFile.getFilePointer() == this.sffHeader.getIndexOffset()) {
				this.itrRandomReadFileOffset += this.sffHeader.getIndexLength();
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}

		return read;
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	// ---------------------------------------------------------------------
	// READ READ
	// ---------------------------------------------------------------------

	// Read the header of the read data, followed by the padding to the next 8 byte boundary
	private SFFReadHeader readReadDataHeader() throws IOException {
		// Padding is measured from here, so a read header is expected to start on an 8-byte
		// boundary. Example: 16 fixed bytes plus a 14-byte name is 30, padded by 2 to 32.
		long readFileOffset = randomAccessFile.getFilePointer();
		SFFReadHeader readDataHeader = new SFFReadHeader();
		readDataHeader.setReadHeaderLength(randomAccessFile.readShort());
		readDataHeader.setNameLength(randomAccessFile.readShort());
		readDataHeader.setNumOfBases(randomAccessFile.readInt());
		readDataHeader.setClipQualLeft(randomAccessFile.readShort());
		readDataHeader.setClipQualRight(randomAccessFile.readShort());
		readDataHeader.setClipAdapterLeft(randomAccessFile.readShort());
		readDataHeader.setClipAdapterRight(randomAccessFile.readShort());

		// Negative lengths are rejected before they reach array allocation. 3L keeps the product
		// in long so a large base count cannot overflow. Each base needs at least three data
		// bytes, so a count beyond the remaining file length marks a bad header.
		if (readDataHeader.getNameLength() < 0 || readDataHeader.getNumOfBases() < 0
				|| 3L * readDataHeader.getNumOfBases() > randomAccessFile.length() - randomAccessFile.getFilePointer()) {
			throw new IOException("Invalid read header at offset " + readFileOffset);
		}

		byte[] nameBytes = new byte[readDataHeader.getNameLength()];
		randomAccessFile.readFully(nameBytes);
		readDataHeader.setName(new String(nameBytes));

		read8BytesPadding(randomAccessFile, randomAccessFile.getFilePointer() - readFileOffset);

		return readDataHeader;
	}


	private Read readReadDataSection(SFFReadHeader readDataHeader) throws IOException {
		// Start of the data section; its padding is measured from here.
		long readFileOffset = randomAccessFile.getFilePointer();
		// 1. Create a read and add the header information
		Accession accession = AccessionCoder.decode(readDataHeader.getName());
		Read read = new Read(accession);
		read.setAdapterClip(new ClipInfo(readDataHeader.getClipAdapterLeft(), readDataHeader.getClipAdapterRight()));
		read.setQualityClip(new ClipInfo(readDataHeader.getClipQualLeft(), readDataHeader.getClipQualRight()));
		read.setKeySequence(this.sffHeader.getKeySequence().toCharArray());

		// 2. Read flowgram
		float[] signals = new float[this.sffHeader.getFlowChars().length()];
		// One short per flow in hundredths, so 105 becomes 1.05. The count is the number of flow
		// characters, which the header reads as numOfFlow bytes.
		for (int i = 0; i < this.sffHeader.getFlowChars().length(); i++) {
			signals[i] = (randomAccessFile.readShort() * 1.0f) / 100;
		}

		Flowgram flowgram = new Flowgram(this.sffHeader.getFlowChars().toCharArray());
		flowgram.setIntensities(signals);

		// The key average is always set to 1.0
		flowgram.setKeyAverage(1.0f);

		// Coordinates come from the accession decoded from the read name.
		flowgram.setX((float)read.getAccession().getPoint().getX());
		flowgram.setY((float)read.getAccession().getPoint().getY());
		read.setFlowgram(flowgram);

		// 3. Flow indexes
		byte[] bflowIndex = new byte[readDataHeader.getNumOfBases()];
		randomAccessFile.readFully(bflowIndex);

		int[] flowIndexes = new int[readDataHeader.getNumOfBases()];

		// Each stored byte is the step from the previous flow index, so a running sum gives
		// absolute indexes: 1, 2, 0 becomes 1, 3, 3.
		int prevIndex = 0;
		for (int i = 0; i < bflowIndex.length; i++) {
			flowIndexes[i] = bflowIndex[i] + prevIndex;
			prevIndex = flowIndexes[i];
		}
		read.setFlowIndexes(flowIndexes);

		// 4. Call sequence
		byte[] basesBytes = new byte[readDataHeader.getNumOfBases()];
		randomAccessFile.readFully(basesBytes);
		read.setBases(new String(basesBytes));

		// 5. Quality scores
		byte[] qualityScoreBytes = new byte[readDataHeader.getNumOfBases()];
		randomAccessFile.readFully(qualityScoreBytes);
		read.setQualities(qualityScoreBytes);

		read8BytesPadding(randomAccessFile, randomAccessFile.getFilePointer() - readFileOffset);

		return read;
	}
	
	

	public final long getFirstReadFileOffset() {
		// Reads start right after the header unless the index block sits there. Example: header
		// length 440, index at 440 with length 1000 gives 1440.
		long offset = this.sffHeader.getHeaderLength();
		if (offset == this.sffHeader.getIndexOffset()) {
			offset += this.sffHeader.getIndexLength();
		}
		return offset;
	}

	@Override
	public final void buildIndexTable(File projectPath) {
		List<ReadIndexElement> idx = new ArrayList<ReadIndexElement>();
		long fileOffset;

		// Restarts iteration at the first read, whatever earlier iterator calls did.
		this.itrRandomReadFileOffset = this.getFirstReadFileOffset();

		while (this.hasNext()) {
			// Taken before next(), because next() advances the iterator offset.
			fileOffset = this.itrRandomReadFileOffset;
			Read read = this.next();
			idx.add(new ReadIndexElement(read.getAccession().getAccno(), fileOffset, super.getFileId()));
		}

		// Sort the index
		Collections.sort(idx);

		try {
			// This version string matches the one written into the index file header below; keep
			// the two in sync.
			SFFIndexElementCoder sffIdxCoder = new SFFIndexElementCoder("1.01");
			RandomAccessFile indexRaf = new RandomAccessFile(new File(projectPath, sffFile.getName()+".idx"), "rw");

			// Write the header
			indexRaf.writeBytes(".mft");
			indexRaf.writeBytes("1.01");

			// Reserve two 4 byte fields; the second one receives the index length
			indexRaf.writeInt(0);
			indexRaf.writeInt(0);

			int indexLength = 0;
			byte[] encoded;

			// Write the index elements to the index file
			for (Iterator<ReadIndexElement> itr = idx.iterator(); itr.hasNext();) {
				ReadIndexElement idxElement = itr.next();
				encoded = sffIdxCoder.encode(idxElement);
				indexRaf.write(encoded);
				indexLength += encoded.length;
			}

			// Update the header info	
			indexRaf.seek(12);
			indexRaf.writeInt(indexLength);
			indexRaf.close();
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}


	@Override
	public final int getNumOfReads() {
		return 0;
	}

	public static int getNumReads(File sffFile) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(sffFile, "r");
			SFFHeader header = new SFFHeader();
			header.read(raf);
			// Returns the count stored in the header without scanning reads. -1 means the file
			// could not be opened or parsed.
			return header.getNumOfReads();
		} 
		catch (FileNotFoundException e) {
			LOG.error("Couldn't open " + sffFile, e);
		} 
		catch (IOException e) {
			LOG.error("Problem reading " + sffFile, e);
		} 
		catch (ReadsDataReaderException e) {
			LOG.error("File not expected format ", e);
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				LOG.error("Error closing handle  to sff File", e);
			}
		}
		return -1;
	}
}
