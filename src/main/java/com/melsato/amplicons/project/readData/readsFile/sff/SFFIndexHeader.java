package com.melsato.amplicons.project.readData.readsFile.sff;

import com.melsato.amplicons.project.readData.readsFile.ReadsDataReaderException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * SFFIndexHeader class implements data structure of SFF Index file header
 *
 */
public class SFFIndexHeader {
	/**
	 * MFT_INDEX_MAGIC_NUMBER represents 4 ascii bytes .mft.
	 */
	public static final String MFT_INDEX_MAGIC_NUMBER = ".mft";
	/**
	 * SRT_INDEX_MAGIC_NUMBER represents 4 ascii bytes .srt.
	 */
	public static final String SRT_INDEX_MAGIC_NUMBER = ".srt";
	/** INDEX_VERSION_NUMBER_0 represents 4 ascii bytes SFF file version number
	 * 0x
	 * 31.2E.30.30
	 */                            
	public static final String INDEX_VERSION_NUMBER_0 = "1.00";               
	/**
	 * INDEX_VERSION_NUMBER_1 represents 4 ascii bytes SFF file version number
	 * 0x31.2E.30.31
	 */
	public static final String INDEX_VERSION_NUMBER_1 = "1.01";
	private String indexMagicNumber = "";
	private String indexVersion = "";
	private int manifestLength = 0;
	private int idxLength = 0;
	private String manifest = "";
	/**
	 * getIndexMagicNumber() public method of the class that returns
	 * indexMagicNumber
	 *
	 * @return indexMagicNumber
	 */
	public final String getIndexMagicNumber() {
		return indexMagicNumber;
	}
	/**
	 * setIndexMagicNumber(String) public method of the class that assigns a value to indexMagicNumber
	 *
	 * @param indexMagicNumber
	 */
	public final void setIndexMagicNumber(String indexMagicNumber) {
		this.indexMagicNumber = indexMagicNumber;
	}
	/**
	 * getIndexVersion() public method of the class returns index version
	 *
	 * @return index version
	 */
	public final String getIndexVersion() {
		return indexVersion;
	}
	/**
	 * setIndexVersion(String) public method of the class that assigns a value
	 * to index version
	 *
	 * @param indexVersion
	 */
	public final void setIndexVersion(String indexVersion) {
		this.indexVersion = indexVersion;
	}
		/**
	 * getManifestLength() public method returns manifest length.
	 *
	 * @return manifest length
	 */
	public final int getManifestLength() {
		return manifestLength;
	}
	/**
	 * setManifestLength(int) public method set manifest length.
	 * @param manifestLength
	 */
	public final void setManifestLength(int manifestLength) {
		this.manifestLength = manifestLength;
	}
	/**
	 * getManifest() public method returns manifest.
	 * @return manifest
	 */
	public final String getManifest() {
		return manifest;
	}
	/**
	 * setManifest(String) public method set manifest
	 * @param manifest
	 */
	public final void setManifest(String manifest) {
		this.manifest = manifest;
	}
	/**
	 * getIdxLength() public method returns index length.
	 * @return index length
	 */
	public final int getIdxLength() {
		return idxLength;
	}
	/**
	 * setIdxLength(int) public method set index length.
	 * @param idxLength
	 */
	public final void setIdxLength(int idxLength) {
		this.idxLength = idxLength;
	}
	/**
	 * read() method in class SFFIndexHeader that reads SFF index header
	 * @param idxRandomAccessFile SFF reads index file
	 * @throws IOException
	 */
	public final void read(RandomAccessFile idxRandomAccessFile) throws IOException {
        // Header layout: 4-byte magic, 4-byte version, two big-endian ints (manifest length, then
        // index length), then the manifest bytes. The index entries follow.
        byte[] magicNumberBytes = new byte[4];
        idxRandomAccessFile.readFully(magicNumberBytes);
        setIndexMagicNumber(new String(magicNumberBytes));
        
        byte[] indexVersionBytes  = new byte[4];
        idxRandomAccessFile.readFully(indexVersionBytes);
        setIndexVersion(new String(indexVersionBytes));
		//Read manifest length - 4 bytes
        setManifestLength(idxRandomAccessFile.readInt());
		//Read index length - 4 bytes
        setIdxLength(idxRandomAccessFile.readInt());
		//Manifest and index must fit in the remaining part of the file
		long remaining = idxRandomAccessFile.length() - idxRandomAccessFile.getFilePointer();
		// This rejects negative lengths, or lengths whose sum exceeds the bytes left, before any
		// array is allocated. Adding them as longs keeps the sum from overflowing int.
		if (getManifestLength() < 0 || getIdxLength() < 0
				|| (long) getManifestLength() + (long) getIdxLength() > remaining) {
			throw new IOException("Invalid index header lengths.");
		}
		//Read manifest - may be of size 0
		if (getManifestLength() > 0) {
			byte [] manifestBytes  = new byte[getManifestLength()];
	        idxRandomAccessFile.readFully(manifestBytes);
	        setManifest(new String(manifestBytes));
		}
	}
	/**
	 * write() method in class SFFIndexHeader that writes SFF index header onto
	 * idxRandomAccessFile
	 * @param idxRandomAccessFile
	 * @throws IOException
	 */
	public final void write(RandomAccessFile idxRandomAccessFile) throws IOException {
		// writeBytes keeps only the low byte of each char. The strings must therefore be
		// single-byte text, with magic and version exactly 4 characters so read() lines up.
		idxRandomAccessFile.writeBytes(getIndexMagicNumber());
        idxRandomAccessFile.writeBytes(getIndexVersion());
		//Write manifest length - 4 bytes
        idxRandomAccessFile.writeInt(getManifestLength());
		//Write index length - 4 bytes
        idxRandomAccessFile.writeInt(getIdxLength());
		//Write manifest
        idxRandomAccessFile.writeBytes(getManifest());
	}
	/**
	 * check() public method of the class that check if index header format is supported
	 *
	 * @throws ReadsDataReaderException
	 */
	public final void check() throws ReadsDataReaderException {
		// Check runs after read(), so the lengths have already been validated even for unsupported
		// magic or version values.
		if(!MFT_INDEX_MAGIC_NUMBER.equals(getIndexMagicNumber()) && !SRT_INDEX_MAGIC_NUMBER.equals(getIndexMagicNumber())) {
			throw new ReadsDataReaderException("Unsupported Index Magic Number.");
		}
		if(!INDEX_VERSION_NUMBER_0.equals(getIndexVersion()) && !INDEX_VERSION_NUMBER_1.equals(getIndexVersion())) {
			throw new ReadsDataReaderException("Unsupported Index Version Number.");
		}
	}

}
