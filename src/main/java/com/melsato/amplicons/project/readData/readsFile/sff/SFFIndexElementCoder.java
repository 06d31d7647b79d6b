package com.melsato.amplicons.project.readData.readsFile.sff;

import com.melsato.amplicons.project.readData.readsFile.ReadIndexElement;
import com.melsato.amplicons.project.readData.readsFile.ReadIndexElementCoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SFFIndexElementCoder class implements encoding and decoding of read index
 * file elements that contain read accession numbers and corresponding offset
 * in the data file.
 * 
 */
public class SFFIndexElementCoder implements ReadIndexElementCoder {
	/**
	 * Shared by every instance; errors about unsupported versions are logged here before the
	 * assertion runs.
	 */
	static final Log log = LogFactory.getLog(SFFIndexElementCoder.class);
	private final String version;
	private final int numberEncodingBytes; //number of encoding bytes
	/**
	 * Class constructor
	 * 
	 * @param version is the index file version, currently only 1.00 and 1.01 are supported
	 */
	SFFIndexElementCoder(String version) {
		this.version=version;
		// Only the two versions known to SFFIndexHeader are accepted. Anything else is logged, and
		// it fails the assertion only when assertions are enabled.
		boolean validVersion = SFFIndexHeader.INDEX_VERSION_NUMBER_0.equals(version) || SFFIndexHeader.INDEX_VERSION_NUMBER_1.equals(version);
		if(!validVersion) {
			log.error("Unrecognized SFF file version "+version);
		}
		assert validVersion :"Unrecognized SFF file version "+version;
		// Version 1.00 uses 4 base-255 digits and every other version uses 6. So 1.00 can hold
		// offsets below 255^4, about 4.2e9, and 1.01 offsets below 255^6.
		numberEncodingBytes=SFFIndexHeader.INDEX_VERSION_NUMBER_0.equals(version)?4:6;
	}
	/**
	 * 
	 * @return number of bytes used for encoding offset.
	 */
	private int getNumberEncodingBytes() {
		return numberEncodingBytes;
	}
	/**
	 * Encodes a long integer to a byte array using base 255 encoding.
	 * The digits are preceded by a 0 byte and followed by a 255 byte
	 * that marks the end of the encoding.
	 * 
	 * @param offset the long integer to be encoded
	 * @return the byte sequence representing the encoding of the long integer
	 */
	private byte[] encodeOffset(long offset) {
		// Layout is e[0]=0, then the digits most significant first in e[1..n], then e[n+1]=255.
		// Digits are always 0..254, so 255 can only be the end marker.
		int offsetBytes=getNumberEncodingBytes();
		byte[] e=new byte[offsetBytes+2];
		e[0]=0;
		// Worked example with n=4 and offset 1000: 1000 = 3*255 + 235, so e = {0,0,0,3,235,255}.
		// Higher digits that do not fit are dropped silently.
		for(int i=offsetBytes;i>=1;i--) {
			e[i]=(byte)(offset%255);	
			offset=offset/255;
		}
		e[offsetBytes+1]=(byte)255;
		return e;
	}
	/**
	 * Decodes the byte sequence and returns the long value.
	 * 
	 * @param buf the byte sequence to be decoded 
	 * @return the long value
	 */
	public static long decodeOffset(byte[] buf) {
		int len;
		// Looks for the 255 end marker in buf[1..7]. If none is found, len becomes 8 and buf must
		// then hold at least 8 bytes.
		for(len=1;len<8;len++) {
			if( buf[len]==((byte)255) ) break;
		}
		return decodeOffset(buf,0,len);
	}
	/**
	 * Decodes the byte sequence and returns the long value.
	 * 
	 * @param buf the byte sequence to be decoded 
	 * @param offset the start offset into buf
	 * @param length the length of byte sequence
	 * @return the long value
	 */
	public static long decodeOffset(byte[] buf, int offset, int length){
		long val=0;
		// Index 0 of the slice is skipped because it is the leading zero separator. Digits are
		// unsigned, which is why each byte is masked with 0xff.
		for(int i=1;i<length;i++) {
			val=val*255+(0xff & buf[offset+i]);
		}
		return val;
	}
	/**
	 * Extracts read accession number from array of bytes.
	 * 
	 * @param bytesToSearch the array of bytes
	 * @return the accession number
	 */
	public static String extractAccno(byte[] bytesToSearch) {
		//find first null character and return all characters before as accession number
		int i=findOffsetStart(bytesToSearch, 0);
		// Accession bytes must not contain a zero byte, because the first zero ends the accession.
		if(i>=0) {
			return new String(bytesToSearch,0,i);
		}
		return "";
	}
	/**
	 * Extract read offset from SFF index and decodes byte encoding.
	 * 
	 * @param bytesToSearch the array of bytes
	 * @return the file offset of SFF read in SFF reads file
	 */
	public static long extractFileOffset(byte[] bytesToSearch) {
		//search for first null character and after that decode the integer as base-255 encoding
		int i=findOffsetStart(bytesToSearch, 0);
		// The digits start after the first zero byte, and the run ends at the first 255 found from
		// that point.
		if(i>=0) {
			int j=findOffsetEnd(bytesToSearch, i);
			return decodeOffset(bytesToSearch, i, j-i);
		}
		return -1;
	}
	/**
	 * 
	 * @param bytesToSearch the array of bytes
	 * @param offset the start offset into the array of bytes
	 * @return the start offset of file offset string encoding
	 */
	public static int findOffsetStart(byte[] bytesToSearch, int offset) {
		// The scan is bounded only by finding a zero byte, not by the array length. Input without
		// a zero byte ends in ArrayIndexOutOfBoundsException.
		boolean found=false;
		int i;
		//find position of the first occurrence of 0 character (after accession number)
		for(i=offset;!found;i++) {
			if(bytesToSearch[i]==0){
				found=true;
				break;
			}
		}
		return found?i:-1;
	}
	/**
	 * 
	 * @param bytesToSearch the array of bytes
	 * @param offset the start offset into the array of bytes
	 * @return the end offset of file offset string encoding
	 */
	public static int findOffsetEnd(byte[] bytesToSearch, int offset) {
		// The scan is bounded only by finding a 255 byte. The mask compares the unsigned value,
		// since the signed byte would be -1.
		boolean found=false;
		int i;
		//find position of the first occurrence of 255 character (after accession number)
		//that is the end of encoding of the read file offset
		for(i=offset;!found;i++) {
			if((bytesToSearch[i] & 0xFF) == 255){
				found=true;
				break;
			}
		}
		return found?i:-1;
	}
	/**
	 * Decodes array of bytes and returns instance of {@link ReadIndexElement} class.
	 * 
	 *  @param idxElementBytes the array of bytes to be decoded
	 *  @return instance of {@link ReadIndexElement} class
	 */
	@Override
	public final ReadIndexElement decode(byte[] idxElementBytes) {
		//extract accno string
		String accnoStr=extractAccno(idxElementBytes);
		//extract file offset
		long offset=extractFileOffset(idxElementBytes);
		return new ReadIndexElement(accnoStr, offset);
	}
	/**
	 * Encodes instance of {@link ReadIndexElement} class into array of bytes.
	 * 
	 * @param idxElement instance of {@link ReadIndexElement} class
	 * @return array of bytes holding encoded data of idxElement
	 */
	@Override
	public final byte[] encode(ReadIndexElement idxElement) {
		//encode data
		byte[] accnoBytes=idxElement.getAccno().getBytes();
		// The entry is written as accno, 0, the encodeOffset bytes (which begin with their own 0),
		// then a closing 255.
		byte[] offsetBytes=encodeOffset(idxElement.getFileOffset());
		byte[] e=new byte[accnoBytes.length+offsetBytes.length+2];
		//copy data
		System.arraycopy(accnoBytes, 0, e, 0, accnoBytes.length);
		e[accnoBytes.length]=0;
		System.arraycopy(offsetBytes, 0, e, accnoBytes.length+1, offsetBytes.length);
		e[accnoBytes.length+offsetBytes.length+1]=(byte)255;
		return e;
	}

}
