/*
 * Parses the fixed-layout header at the start of an SFF file from a RandomAccessFile. read() takes
 * the scalar fields in a set order from the current file pointer, validates them, then reads the
 * flow characters and the key sequence whose lengths those fields give. It ends by seeking to
 * headerLength, leaving the file positioned just past the header. The static validators open a
 * file, try this same parse and turn any failure into false, optionally also requiring a non-empty
 * index.
 */
package com.melsato.amplicons.project.readData.readsFile.sff;

import com.melsato.amplicons.project.readData.readsFile.ReadsDataReaderException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SFFHeader {
	private int magicNumber = 0;
	private String version = "";
	/**
	 * Byte offset of the index block inside the file; an indexLength of zero means the file has no
	 * built-in index, which isIndexedSFFFile relies on.
	 */
	private long indexOffset = 0;
	private int indexLength = 0;
	private int numOfReads = 0;
	/**
	 * Stored as a short; read() seeks to this value, so it is the file offset where the header
	 * ends, not just the sum of the bytes parsed.
	 */
	private short headerLength = 0;
	private short keyLength = 0;
	private short numOfFlow = 0;
	private byte flowgramFormatCode = 0;
	private String flowChars = "";
	private String keySequence = "";

	final void setMagicNumber(int magicNumber) {
		this.magicNumber = magicNumber;
	}
	final int getMagicNumber() {
		return this.magicNumber;
	}
	final void setVersion(String version) {
		this.version = version;
	}
	final String getVersion() {
		return this.version;
	}

	/**
	 * @return the indexOffset
	 */
	public final long getIndexOffset() {
		return indexOffset;
	}
	/**
	 * @param indexOffset
	 *            the indexOffset to set
	 */
	public final void setIndexOffset(long indexOffset) {
		this.indexOffset = indexOffset;
	}
	/**
	 * @return the indexLength
	 */
	public final int getIndexLength() {
		return indexLength;
	}
	/**
	 * @param indexLength
	 *            the indexLength to set
	 */
	public final void setIndexLength(int indexLength) {
		this.indexLength = indexLength;
	}
	/**
	 * @return the numOfReads
	 */
	public final int getNumOfReads() {
		return numOfReads;
	}
	/**
	 * @param numOfReads
	 *            the numOfReads to set
	 */
	public final void setNumOfReads(int numOfReads) {
		this.numOfReads = numOfReads;
	}
	/**
	 * @return the headerLength
	 */
	public final short getHeaderLength() {
		return headerLength;
	}
	/**
	 * @param headerLength
	 *            the headerLength to set
	 */
	public final void setHeaderLength(short headerLength) {
		this.headerLength = headerLength;
	}
	/**
	 * @return the keyLength
	 */
	public final short getKeyLength() {
		return keyLength;
	}
	/**
	 * @param keyLength
	 *            the keyLength to set
	 */
	public final void setKeyLength(short keyLength) {
		this.keyLength = keyLength;
	}
	/**
	 * @return the numOfFlow
	 */
	public final short getNumOfFlow() {
		return numOfFlow;
	}
	/**
	 * @param numOfFlow
	 *            the numOfFlow to set
	 */
	public final void setNumOfFlow(short numOfFlow) {
		this.numOfFlow = numOfFlow;
	}
	/**
	 * @return the flowgramFormatCode
	 */
	public final byte getFlowgramFormatCode() {
		return flowgramFormatCode;
	}
	/**
	 * @param flowgramFormatCode
	 *            the flowgramFormatCode to set
	 */
	public final void setFlowgramFormatCode(byte flowgramFormatCode) {
		this.flowgramFormatCode = flowgramFormatCode;
	}
	/**
	 * @return the flowChars
	 */
	public final String getFlowChars() {
		return flowChars;
	}
	/**
	 * @param flowChars
	 *            the flowChars to set
	 */
	public final void setFlowChars(String flowChars) {
		this.flowChars = flowChars;
	}
	/**
	 * @return the keySequence
	 */
	public final String getKeySequence() {
		return keySequence;
	}
	/**
	 * @param keySequence
	 *            the keySequence to set
	 */
	public final void setKeySequence(String keySequence) {
		this.keySequence = keySequence;
	}

	// CHECK THE HEADER
	private void checkEssentialHeaderFields() throws ReadsDataReaderException {

		// Compared against the big-endian int that readInt produced from the first four bytes of
		// the file.
		if (getMagicNumber() != 0x2e736666) {
			throw new ReadsDataReaderException("File is not a SFF file");
		}

		if ("0001".equals(getVersion())) {
			throw new ReadsDataReaderException("Unsupported SFF file version number: " + getVersion());
		}

		// Only format code 1 is accepted, so every header that passes validation has this value.
		if (getFlowgramFormatCode() != 0x01) {
			throw new ReadsDataReaderException("Unsupported flowgram_format_code: " + getFlowgramFormatCode());
		}

		// Negative lengths would make the byte arrays in read() throw NegativeArraySizeException;
		// rejecting them here reports the problem as a ReadsDataReaderException instead.
		if (getNumOfFlow() < 0 || getKeyLength() < 0) {
			throw new ReadsDataReaderException("Invalid SFF header lengths: flows=" + getNumOfFlow() + ", key=" + getKeyLength());
		}
	}

	/**
	 * Consumes 31 bytes in total (4+4+8+4+4+2+2+2+1) using RandomAccessFile's big-endian reads;
	 * reordering these calls would shift every later field.
	 */
	private void readEssentialHeaderFields(RandomAccessFile randomAccessFile) throws IOException {
		// 1. Magic number
		setMagicNumber(randomAccessFile.readInt());

		// 2. Version
		byte[] versionBytes = new byte[4];
		randomAccessFile.readFully(versionBytes);
		setVersion(new String(versionBytes));

		// 3. Index offset
		setIndexOffset(randomAccessFile.readLong());

		// 4. Index length
		setIndexLength(randomAccessFile.readInt());

		// 5. Num of reads
		setNumOfReads(randomAccessFile.readInt());

		// 6. Header length
		setHeaderLength(randomAccessFile.readShort());

		// 7. keyLength
		setKeyLength(randomAccessFile.readShort());

		// 8. numOfFlow
		setNumOfFlow(randomAccessFile.readShort());

		// 9. flowgramFormatCode
		setFlowgramFormatCode(randomAccessFile.readByte());
	}

	// ---------------------------------------------------------------------
	// READING THE HEADER
	// ---------------------------------------------------------------------

	public final void read(RandomAccessFile randomAccessFile) throws IOException, ReadsDataReaderException {
		// Validation runs before the arrays below are sized from numOfFlow and keyLength, so their
		// lengths are known to be non-negative.
		readEssentialHeaderFields(randomAccessFile);

		// Check to make sure the file is valid
		checkEssentialHeaderFields();

		// 10. Flow chars
		byte[] flowChars = new byte[this.getNumOfFlow()];
		// readFully throws EOFException if the file ends before numOfFlow bytes, so a truncated
		// header fails instead of returning a short string.
		randomAccessFile.readFully(flowChars);
		this.setFlowChars(new String(flowChars));

		// 11. Key sequence
		byte[] keyChars = new byte[this.getKeyLength()];
		randomAccessFile.readFully(keyChars);
		this.setKeySequence(new String(keyChars));

		// Skips any bytes between the key sequence and the end of the header. For example, with
		// 400 flows and a 4-byte key the parse stops at byte 435; a headerLength of 440 moves the
		// pointer over the remaining 5 bytes.
		randomAccessFile.seek(this.getHeaderLength());
	}

	// ---------------------------------------------------------------------
	// VALIDATORS
	// ---------------------------------------------------------------------
	public static boolean isSFFFile(File testFile) {
		return isSFFFile(testFile, false);
	}

	public static boolean isIndexedSFFFile(File testFile) {
		return isSFFFile(testFile, true);
	}

	/**
	 * A true result needs a successful open, parse and validation, plus a positive index length
	 * when requireIndex is set; every failure along the way becomes false instead of an exception.
	 */
	private static boolean isSFFFile(File testFile, boolean requireIndex) {
		RandomAccessFile testRaf = null;
		try {
			testRaf = new RandomAccessFile(testFile, "r");
			SFFHeader header = new SFFHeader();
			header.read(testRaf);
			return !requireIndex || header.getIndexLength() > 0;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (ReadsDataReaderException e) {
			return false;
		} catch (Throwable t) {
			return false;
		} finally {
			// The handle is closed on both the success and the failure paths, so a probe never
			// leaves the file open.
			try {
				if (testRaf != null) {
					testRaf.close();
				}
			} catch (Exception e) {
				return false;
			}
		}
	}

}
