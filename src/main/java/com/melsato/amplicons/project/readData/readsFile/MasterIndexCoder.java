/*
 * Converts index records to and from the byte layout of the master index file: accession bytes, a
 * 0 byte, the file offset in base 254, a 0 byte, the file id in base 254, and a closing 0xFF byte.
 * encode writes that layout. decode locates the delimiters with findFieldDelimiter and
 * findRecordDelimiter, then reads both numbers back with decode254. Each base-254 digit is stored
 * plus one, so digit bytes lie in 1..254 and never equal either delimiter.
 */
package com.melsato.amplicons.project.readData.readsFile;

import java.util.ArrayList;
import java.util.List;

public class MasterIndexCoder implements ReadIndexElementCoder {

	@Override
	public final byte[] encode(ReadIndexElement idxElement) {
		byte[] accnoBytes = idxElement.getAccno().getBytes();
		byte[] offsetBytes = encode254(idxElement.getFileOffset());
		byte[] idBytes = encode254(idxElement.getFileId());

		byte[] encoded = new byte[accnoBytes.length + offsetBytes.length
				+ idBytes.length + 3];

		System.arraycopy(accnoBytes, 0, encoded, 0, accnoBytes.length);
		encoded[accnoBytes.length] = 0;
		System.arraycopy(offsetBytes, 0, encoded, accnoBytes.length + 1,
				offsetBytes.length);
		encoded[accnoBytes.length + offsetBytes.length + 1] = 0;
		System.arraycopy(idBytes, 0, encoded, accnoBytes.length
				+ offsetBytes.length + 2, idBytes.length);
		encoded[accnoBytes.length + offsetBytes.length + idBytes.length + 2] = (byte) 0xFF;

		return encoded;
	}

	@Override
	public final ReadIndexElement decode(byte[] idxElementBytes) {
		final String accnoStr = extractAccno(idxElementBytes);
		final long offset = extractFileOffset(idxElementBytes);
		final int id = (int) extractFileId(idxElementBytes);

		ReadIndexElement rie = null;

		// A missing delimiter makes an extract method return -1, which yields null here. Bytes
		// after the first 0xFF are ignored, so the buffer may be longer than one record.
		if (offset >= 0 && id >= 0)
			rie = new ReadIndexElement(accnoStr, offset, id);

		return rie;
	}

	/**
	 * Writes the least significant digit first and always emits at least one byte. Example: 300 =
	 * 46 + 1 * 254 gives bytes 47 and 2, and 0 gives the single byte 1.
	 */
	public static byte[] encode254(long offset) {
		long divident = offset;
		byte remainder;
		final int devisor = 254;
		List<Byte> encodedList = new ArrayList<Byte>();
		do {
			remainder = (byte) (divident % devisor + 1);
			divident = divident / devisor;
			encodedList.add(new Byte(remainder));
		} while (divident != 0);

		byte[] encoded = new byte[encodedList.size()];

		for (int i = 0; i < encodedList.size(); i++) {
			encoded[i] = encodedList.get(i);
		}

		return encoded;
	}

	/**
	 * Reverses encode254: digit i is the unsigned byte minus one, multiplied by 254^i. Example:
	 * bytes 47 and 2 give 46 + 254 = 300.
	 */
	public static long decode254(byte[] buf, int offset, int length) {
		long decoded = 0;

		for (int i = 0; i < length; i++) {
			decoded = decoded + (long) Math.pow(254, i)
					* ((buf[offset + i] & 0xFF) - 1);
		}

		return decoded;
	}

	public static long decode254(byte[] buf) {
		return decode254(buf, 0, buf.length);
	}

	/**
	 * When the accession has no terminating 0 byte, the result is the empty string.
	 */
	public static String extractAccno(byte[] bytesToSearch) {
		int i = findFieldDelimiter(bytesToSearch, 0);
		if (i >= 0)
			return new String(bytesToSearch, 0, i);
		else
			return "";
	}

	public static long extractFileOffset(byte[] bytesToSearch) {
		int i = findFieldDelimiter(bytesToSearch, 0);
		if (i >= 0) {
			int j = findFieldDelimiter(bytesToSearch, i + 1);
			if (j > 0)
				return decode254(bytesToSearch, i + 1, j - i - 1);
		}
		return -1;
	}

	/**
	 * Unlike extractFileOffset, this needs at least one accession byte before the first delimiter.
	 * The id runs from the second 0 byte up to the first 0xFF after it.
	 */
	public static long extractFileId(byte[] bytesToSearch) {
		int i = findFieldDelimiter(bytesToSearch, 0);
		if (i > 0) {
			int j = findFieldDelimiter(bytesToSearch, i + 1);
			int k = findRecordDelimiter(bytesToSearch, j);
			if (j > 0 && k > 0)
				return decode254(bytesToSearch, j + 1, k - j - 1);
		}
		return -1;
	}

	public static int findFieldDelimiter(byte[] bytesToSearch, int offset) {
		int i = offset;
		boolean found = false;
		while (i < bytesToSearch.length) {
			if (i < bytesToSearch.length && bytesToSearch[i] == 0) {
				found = true;
				break;
			}
			i++;
		}
		return found ? i : -1;
	}

	public static int findRecordDelimiter(byte[] bytesToSearch, int offset) {
		int i = offset;
		boolean found = false;
		while (i < bytesToSearch.length) {
			if ((bytesToSearch[i] & 0xFF) == 0xFF) {
				found = true;
				break;
			}
			i++;
		}
		return found ? i : -1;
	}
}
