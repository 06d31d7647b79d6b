package com.melsato.amplicons.cli;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Represents a sequence of single-letter nucleotide codes compressed into a byte array buffer and implementing common interfaces for
 * {@link CharSequence} and {@link Comparable}.
 * 
 * <p>
 * Each of the six nucleotide alignment chars (hyphen, A, C, G, N, T) is encoded as a code 1-6 and stored in its own
 * nybble (4-bit unit), two nybbles per byte. A zero nybble marks padding at the end of an odd-length sequence.
 * 
 * </p>
 * 
 */
public class NucleotideCharSequence implements CharSequence, Serializable, Comparable<NucleotideCharSequence>,Comparator<NucleotideCharSequence>
{
	/**
	 * Order matters: a char's index here plus one is its nybble code, which getNucleotideHistogram
	 * relies on.
	 */
	public static final char[] nucleotideCharSet = new char[] { '-', 'A', 'C', 'G', 'N', 'T' };

	static final long serialVersionUID = 1L;

	private final byte[] compressedData;
	private final int offset;
	private final int end;
	private final int cachedHashCode;

	/**
	 * The high-nybble map holds each code already shifted left by four, so compress can add a high
	 * and a low code into one byte.
	 */
	static byte[] charToCodeMapLowNybble;
	static byte[] charToCodeMapHighNybble;
	static char[] codeToCharMap;
	static int[] byteToGapCount;
	static
	{
		int minChar = 'A';
		int maxChar = 'T';
		int gapChar = '-';
		if (gapChar < minChar)
		{
			minChar = gapChar;
		}
		if (gapChar > maxChar)
		{
			maxChar = gapChar;
		}

		// codes 1-6 stand for '-', 'A', 'C', 'G', 'N', 'T'; 0 is the padding code and -1 marks chars that cannot be encoded
		int charToCodeMapLen = maxChar + 1;
		charToCodeMapLowNybble = new byte[charToCodeMapLen];
		charToCodeMapHighNybble = new byte[charToCodeMapLen];
		for (int i = 0; i < charToCodeMapLen; i++)
		{
			byte code;
			switch (i)
			{
				case 0:
					code = 0;
					break;
				case '-':
					code = 1;
					break;
				case 'A':
					code = 2;
					break;
				case 'C':
					code = 3;
					break;
				case 'G':
					code = 4;
					break;
				case 'N':
					code = 5;
					break;
				case 'T':
					code = 6;
					break;
				default:
					code = -1;
					break;
			}
			charToCodeMapLowNybble[i] = code;
			// 0 and -1 are kept unshifted, so an unsupported char reads -1 in both maps.
			charToCodeMapHighNybble[i] = (byte) (code > 0 ? code << 4 : code);
		}

		// indexed either by a low nybble value or by a high nybble value left in place (code << 4)
		int codeToByteMapLen = 192;
		codeToCharMap = new char[codeToByteMapLen];
		for (int i = 0; i < codeToByteMapLen; i++)
		{
			char byteOutput;
			switch (i)
			{
				case 0:
					byteOutput = '\0';
					break;
				case 1:
				case 0x10:
					byteOutput = '-';
					break;
				case 2:
				case 0x20:
					byteOutput = 'A';
					break;
				case 3:
				case 0x30:
					byteOutput = 'C';
					break;
				case 4:
				case 0x40:
					byteOutput = 'G';
					break;
				case 5:
				case 0x50:
					byteOutput = 'N';
					break;
				case 6:
				case 0x60:
					byteOutput = 'T';
					break;
				default:
					byteOutput = '!';
					break;
			}
			codeToCharMap[i] = byteOutput;
		}

		// number of gap chars held in each possible byte value
		byteToGapCount = new int[256];
		// Every two-char sequence fills exactly one byte, so walking all 36 of them visits every
		// byte value a full pair can take.
		DeterministicGenerator generator = new DeterministicGenerator(2);
		byte gapCode = 1;
		while (generator.hasNext())
		{
			NucleotideCharSequence next = generator.next();
			// Codes never exceed 6, so the high nybble is at most 0x60 and the byte is never
			// negative as an array index.
			byte byteCode = next.compressedData[0];
			byte numGapsForPattern = 0;
			if (gapCode == (byteCode & 0xf))
				++numGapsForPattern;
			if ((gapCode << 4) == (byteCode & 0xf0))
				++numGapsForPattern;
			byteToGapCount[byteCode] = numGapsForPattern;
		}
		// a single gap nybble, either shifted down or with an empty low nybble
		byteToGapCount[1] = 1;
		byteToGapCount[0x10] = 1;
	}

	/**
	 * Throws NullPointerException on null; with assertions on, an unsupported char fails the
	 * assert in compress.
	 */
	public NucleotideCharSequence(String nucleotideCharSeq)
	{
		this(compress(nucleotideCharSeq), 0, nucleotideCharSeq.length());
	}

	/**
	 * The buffer is shared, not copied, so subsequences reuse their parent's bytes; offset and end
	 * are nybble indexes into it.
	 */
	private NucleotideCharSequence(byte[] compressedNucleotideData, int offset, int end)
	{
		this.compressedData = compressedNucleotideData;
		this.offset = offset;
		this.end = end;
		this.cachedHashCode = this.calcHashCode();
	}

	/**
	 * The hash covers the range's nybbles packed as a fresh sequence would hold them, so equal
	 * content hashes alike whatever its byte alignment.
	 */
	@SuppressWarnings("unused")
	private int calcHashCode()
	{
		int ret = 0;
		int endModulus = end % 2;
		boolean endIsEven = (0 == endModulus);
		if (null == this.compressedData || 0 == compressedData.length)
			return ret;
		else if (0 == offset)
		{
			// the sequence starts at the high nybble of compressedData[0]; only the bytes up to end are hashed,
			// with a trailing nybble outside the sequence zeroed out

			int compressedEndByteIdx = end / 2 + endModulus;
			if (compressedEndByteIdx == this.compressedData.length)
			{
				if (endIsEven)
				{
					// this is easy - just hash all the bytes as they currently are
					ret = Arrays.hashCode(this.compressedData);
				}
				else
				{
					if (0 == (this.compressedData[(this.compressedData.length - 1)] & 0x0f)){
						ret = Arrays.hashCode(this.compressedData);
					}
					else
					{
						// copy and zero out last nybble
						byte[] copyOfData = Arrays.copyOf(compressedData, compressedData.length);
						if (0 == copyOfData.length)
						{
							assert (false) : "should never hit this line.";
						}
						else
						{
							copyOfData[(this.compressedData.length - 1)] &= 0xf0;
							assert (0 == (copyOfData[(this.compressedData.length - 1)] & 0x0f));
							ret = Arrays.hashCode(copyOfData);
						}
					}
				}
			}
			else
			{
				assert (compressedEndByteIdx < this.compressedData.length) : "Expected end (" + compressedEndByteIdx + ") < data len (" + this.compressedData.length + ").";
				// the sequence ends before the last byte. Chop off the compData at the last byte.
				byte[] copyOfData = Arrays.copyOf(this.compressedData, compressedEndByteIdx);
				if (0 == copyOfData.length)
				{
					ret = 0;
				}
				else
				{
					// zero out last nybble
					if (!endIsEven)
					{
						copyOfData[copyOfData.length - 1] &= 0xf0;
					}
					ret = Arrays.hashCode(copyOfData);
				}
			}
		}
		else // offset is non-zero.
		{
			// pack the nybbles of the range into bytes starting at a high nybble, as compress does
			int length = end - offset;
			// Bytes needed for the length, e.g. length 5 gives 3; it is counted from the length,
			// not from where offset and end fall.
			int adjLength = (length / 2 + (length % 2));
			if (0 == adjLength)
			{
				ret = 0;
			}
			else
			{
				byte[] subsetBuffer = new byte[adjLength];
				for (int i = 0; i < length; i++)
				{
					int nybble = nybbleAtIndex(i);
					subsetBuffer[i / 2] |= (0 == (i % 2)) ? (nybble << 4) : nybble;
				}
				ret = Arrays.hashCode(subsetBuffer);
			}
		}
		return ret;
	}

	public byte[] getCompressedData()
	{
		return this.compressedData;
	}

	@Override
	public NucleotideCharSequence subSequence(int start, int end)
	{
		// The bounds are checked only against start and end here; start greater than end is not
		// rejected.
		if (start < 0 || (end > (this.end - this.offset)))
			throw new IllegalArgumentException("Illegal range " + start + "-" + end + " for sequence of length " + this.length());
		// Range positions are relative to this sequence, so they are shifted by its offset before
		// indexing the shared buffer.
		return new NucleotideCharSequence(this.compressedData, start + this.offset, end + this.offset);
	}

	@Override
	public String toString()
	{
		return new String(decompressToChar(this.compressedData, this.offset, this.end));
	}

	@Override
	public int length()
	{
		return end - offset;
	}

	public int getNumGaplessBases()
	{
		return this.length() - this.getNumGaps();
	}

	/**
	 * Counts gaps through byteToGapCount one byte at a time, handling a partial byte at either end
	 * separately.
	 */
	public int getNumGaps()
	{
		if (0 == this.compressedData.length)
			return 0;
		int numGaps = 0;
		byte pattern;

		{
			int length = length();
			if (0 == length)
				return 0;
			int startCompressedIdx = offset / 2;
			int endCompressedIdx = 0;
			if (1 == (offset % 2))
			{
				// ignore high nybble of the offset byte
				pattern = (byte) (this.compressedData[startCompressedIdx] & 0xf);
				numGaps += byteToGapCount[pattern];
				++startCompressedIdx;
				--length;
			}
			int endModulus = end % 2;
			boolean endIsEven = (0 == endModulus);
			if (!endIsEven)
			{
				// ignore low nybble of the end byte
				pattern = (byte) ((this.compressedData[end / 2] & 0xf0) >> 4);
				numGaps += byteToGapCount[pattern];
				--length;
			}
			// Once the partial bytes at both ends are removed, the rest fills whole bytes.
			assert (0 == (length % 2)) : "expected length to be even.";
			length = (length / 2);
			endCompressedIdx = startCompressedIdx + length;

			for (int compressedIdx = startCompressedIdx; compressedIdx < endCompressedIdx; compressedIdx++)
			{
				numGaps += byteToGapCount[this.compressedData[compressedIdx]];
			}
		}

		return numGaps;
	}

	/**
	 * Find the index of the first non-gap char from the left. Returns -1 if there is no non-gap char (all gaps).
	 * @return The zero-based index of the leftmost non-gap character, or -1.
	 */
	public int findFirstNonGapFromLeft()
	{
		int scanPos = 0;
		final int len = length();
		final int dir = 1; // from leftmost to rightmost char index
		while (scanPos < len && ('-' == this.charAt(scanPos)))
		{
			scanPos += dir;
		}
		if (scanPos >= len)
			return -1;
		return scanPos;
	}

	/**
	 * Count the gap chars before the first non-gap char from the right.
	 * @return The count of gap characters from the right (from the end of the sequence back to the first non-gap character), or length of
	 * sequence if sequence is entirely gaps.
	 */
	public int findFirstNonGapFromRight()
	{
		final int len = length();
		int scanPos = len - 1;
		final int dir = -1; // from rightmost to leftmost char index
		while (scanPos >= 0 && ('-' == this.charAt(scanPos)))
		{
			scanPos += dir;
		}
		return len - 1 - scanPos;
	}

	@Override
	public char charAt(int index)
	{
		// Index is checked only against end; a negative index is not caught here.
		int ix = index + offset;
		if (ix >= end)
			throw new StringIndexOutOfBoundsException("Invalid index " + index + " length " + length());
		// Even nybble positions sit in the high half of a byte, since compress fills high first.
		boolean isHighNybble = ((ix % 2) == 0);
		return decode(this.compressedData[ix / 2], isHighNybble);
	}

	private int nybbleAtIndex(int index)
	{
		int ix = index + offset;
		if (ix >= end)
			throw new StringIndexOutOfBoundsException("Invalid index " + index + " length " + length());
		boolean isHighNybble = ((ix % 2) == 0);
		if (isHighNybble)
		{
			return (this.compressedData[ix / 2] & 0x000000f0) >> 4;
		}
		else
		{
			return this.compressedData[ix / 2] & 0x0000000f;
		}
	}

	// returns the code of a nucleotide char, shifted into the high nybble if requested, or -1 for an unsupported char
	final static byte encodeChar(char charToEncode, boolean isHighNybble)
	{
		if (isHighNybble)
		{
			return charToCodeMapHighNybble[charToEncode];
		}
		else
		{
			return charToCodeMapLowNybble[charToEncode];
		}
	}

	private static byte[] compress(String str)
	{
		int length = str.length();
		byte[] buf = new byte[length / 2 + (length % 2)];
		int bufLen = 0;
		byte lastHighNybble = 0;
		boolean toHighNybble = true;
		char[] strChars = new char[length];
		// copy the characters into an array once up front
		str.getChars(0, length, strChars, 0);

		for (int i = 0; i < length; i++)
		{
			final byte code = encodeChar(strChars[i], toHighNybble);
			assert -1 != code : "not a legal nucleotide char we can encode: " + strChars[i];
			if (toHighNybble)
			{
				lastHighNybble = code;
				toHighNybble = false;
			}
			else
			{
				// The high code is already shifted, so addition packs both codes, e.g. 'A','C'
				// gives 0x20 + 3 = 0x23.
				buf[bufLen++] = (byte) (lastHighNybble + code);
				toHighNybble = true;
			}
		}

		// if the last index saw a high nybble, be sure to set last byte as that nybble
		if (!toHighNybble)
		{
			buf[bufLen] = lastHighNybble;
		}

		return buf;
	}

	// decompresses a whole buffer, stopping at the first padding nybble
	private static char[] decompressToChar(byte[] compressedNucleotideSeq)
	{
		assert (null != compressedNucleotideSeq);
		int b_pos = 0;

		int length = compressedNucleotideSeq.length;
		if (0 == length)
			return new char[0];
		char b[] = null;
		// A zero low nybble in the last byte means odd length, so one char fewer is allocated.
		if ((compressedNucleotideSeq[length - 1] & 0x000f) == 0)
		{
			// skip last nybble that is only padding
			b = new char[(length * 2) - 1];
		}
		else
		{
			b = new char[length * 2];
		}
		int i = 0;
		for (i = 0; i < length; i++)
		{
			byte ithByte = compressedNucleotideSeq[i];
			char decodeHigh = decode(ithByte, true);
			if ('\0' == decodeHigh)
			{
				assert (false) : "unexpected to have a padding word in encoded high nybble.";
				break;
			}
			b[b_pos++] = decodeHigh;
			final char decodeLow = decode(ithByte, false);
			if ('\0' == decodeLow)
				break;
			b[b_pos++] = decodeLow;
		}
		return b;
	}

	/**
	 * Decodes nybbles offset up to end; the first byte's high nybble is skipped when offset is
	 * odd.
	 */
	public static char[] decompressToChar(byte[] compressedNucleotideSeq, int offset, int end)
	{
		int len = end - offset;
		if (0 == len)
			return new char[0];

		assert (null != compressedNucleotideSeq);
		char[] outputBuf = new char[len];
		int cOffset = offset / 2;
		int endModulus = end % 2;
		int cEnd = (end / 2 + (endModulus));
		int cPos = cOffset;
		int dcPos = cOffset * 2;
		int i = 0;
		byte cByte;
		while (cPos < cEnd)
		{
			cByte = compressedNucleotideSeq[cPos];
			// dcPos is the nybble index of this byte's high half; the low half is at dcPos + 1.
			if (dcPos >= offset)
			{
				outputBuf[i++] = decode(cByte, true);
			}
			if (dcPos + 1 < end)
			{
				outputBuf[i++] = decode(cByte, false);
			}
			++cPos;
			dcPos += 2;
		}
		return outputBuf;
	}

	// maps the high or low nybble of a compressed byte back to its nucleotide char ('\0' for padding)
	private final static char decode(byte b, boolean isHighNybble)
	{
		if (isHighNybble)
		{
			return codeToCharMap[(b & 0x000000f0)];
		}
		else
		{
			return codeToCharMap[(b & 0x0000000f)];
		}
	}

	/**
	 * Orders by nybble codes, which follow '-' < 'A' < 'C' < 'G' < 'N' < 'T', then by length when
	 * the shared prefix matches.
	 */
	public final int compareTo(NucleotideCharSequence rhs)
	{
		if (this == rhs)
		{
			return 0;
		}
		int pivot = 0;
		int lhsLength = this.length();
		int rhsLength = rhs.length();
		int minLen = Math.min(lhsLength, rhsLength);
		if (minLen > 0)
		{
			int byteLen = minLen / 2;
			/*
			 * if the offset is even, the nybble parity for that sequence is aligned with byte parity for compressed sequence byte segment
			 * if the offset is odd, the nybble parity is opposite of the byte parity for the
			 * compressed sequence byte segment.
			 * If two nybble sequences have the same parity, then a "byte-compare" of the whole bytes can be used, with any trailing nybble compared alone
			 * If two nybble sequences have diff parity, then individual nybble comparison is required.
			 */
			boolean lhsHasEvenOffset = (0 == (this.offset % 2));
			boolean rhsHasEvenOffset = (0 == (rhs.offset % 2));
			if (lhsHasEvenOffset && rhsHasEvenOffset)
			{
				// Whole bytes are compared, and an odd minLen's last nybble is compared alone.
				pivot = compareBytes(this, rhs, this.offset, rhs.offset, byteLen);
				if (0 == pivot && 1 == (minLen % 2))
					pivot = nybbleAtIndex(minLen - 1) - rhs.nybbleAtIndex(minLen - 1);
			}
			else if (!lhsHasEvenOffset && !rhsHasEvenOffset)
			{
				pivot = charAt(0) - rhs.charAt(0);
				if (0 == pivot)
					pivot = compareBytes(this, rhs, this.offset + 1, rhs.offset + 1, (minLen - 1) / 2);
				if (0 == pivot && 0 == (minLen % 2))
					pivot = nybbleAtIndex(minLen - 1) - rhs.nybbleAtIndex(minLen - 1);
			}
			else
			{
				for (int i = 0; i < minLen; i++)
				{
					pivot = nybbleAtIndex(i) - rhs.nybbleAtIndex(i);
					if (0 != pivot)
					{
						break;
					}
				}
			}
		}
		if (0 == pivot)
		{
			pivot = lhsLength - rhsLength;
		}
		return pivot;
	}

	/**
	 * lhsOffset and rhsOffset are even nybble indexes giving the start byte in each buffer.
	 */
	private static int compareBytes(NucleotideCharSequence lhs, NucleotideCharSequence rhs, int lhsOffset, int rhsOffset, int byteLen)
	{
		int pivot = 0;
		int lhsOffsetCompressed = lhsOffset / 2;
		int rhsOffsetCompressed = rhsOffset / 2;
		for (int i = 0; i < byteLen; i++)
		{
			pivot = (lhs.compressedData[i + lhsOffsetCompressed] - rhs.compressedData[i + rhsOffsetCompressed]);
			if (0 != pivot)
				break;
		}
		return pivot;
	}

	@Override
	public int compare(NucleotideCharSequence lhs, NucleotideCharSequence rhs)
	{
		return lhs.compareTo(rhs);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof NucleotideCharSequence)
		{
			return 0 == this.compareTo((NucleotideCharSequence) obj);
		}
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		return this.cachedHashCode;
	}

	/**
	 * counts the occurrences of each char of {@link #nucleotideCharSet} ('-', 'A', 'C', 'G', 'N', 'T') in this sequence.
	 * @return the counts, in the order of {@link #nucleotideCharSet}.
	 */
	public int[] getNucleotideHistogram()
	{
		int[] nucleotideBaseCounts = new int[NucleotideCharSequence.nucleotideCharSet.length];
		int len = this.length();
		for (int nc = 0; nc < len; ++nc)
		{
			// Codes run 1-6 in nucleotideCharSet order, so code minus one is the histogram slot.
			nucleotideBaseCounts[this.nybbleAtIndex(nc) - 1]++;
		}
		return nucleotideBaseCounts;
	}

	static class RandomGenerator implements Iterator<NucleotideCharSequence>
	{
		private boolean hasNextItem = false;
		private NucleotideCharSequence nextItem = null;
		private final int fromSeqSize;
		private final int toSeqSize;
		private long numSeqToGenerate;
		private final Random random;

		RandomGenerator(int fromSeqLen, int toSeqLen, long numSeqToGenerate)
		{
			assert (toSeqLen >= fromSeqLen);
			this.fromSeqSize = fromSeqLen;
			this.toSeqSize = toSeqLen;
			this.numSeqToGenerate = numSeqToGenerate;
			// Seeded from the clock, so each run gives a different series.
			this.random = new Random(System.currentTimeMillis());
			this.calcNext();
		}

		@Override
		public boolean hasNext()
		{
			return this.hasNextItem;
		}

		@Override
		public NucleotideCharSequence next()
		{
			NucleotideCharSequence ret = this.nextItem;
			calcNext();
			if (null == ret)
			{
				throw new NoSuchElementException();
			}
			return ret;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		private void calcNext()
		{
			hasNextItem = false;
			NucleotideCharSequence ncs = null;

			if (numSeqToGenerate-- > 0)
			{
				// nextInt excludes its bound, so lengths run from fromSeqLen up to toSeqLen - 1,
				// and equal bounds throw IllegalArgumentException.
				final int rndLen = fromSeqSize + random.nextInt(toSeqSize - fromSeqSize);
				char[] nucleotideBuf = new char[rndLen];
				for (int j = 0; j < rndLen; ++j)
				{
					nucleotideBuf[j] = nucleotideCharSet[random.nextInt(nucleotideCharSet.length)];
				}
				ncs = new NucleotideCharSequence(new String(nucleotideBuf));
			}
			if (null != ncs)
			{
				nextItem = ncs;
				hasNextItem = true;
			}
		}
	}

	/**
	 * Yields every sequence of the given length over nucleotideCharSet, with index 0 varying
	 * fastest like the lowest digit of a counter.
	 */
	static class DeterministicGenerator implements Iterator<NucleotideCharSequence>
	{
		private boolean hasNextItem = false;
		private NucleotideCharSequence nextItem = null;
		private final int maxCharIdx = nucleotideCharSet.length - 1;
		private final int lengthOfSequence;
		private final int[] nucleotdeCharIdxArray;
		private final char[] nucleotideBuf;
		private long numCombinations;

		public DeterministicGenerator(int lengthOfSequence)
		{
			this.lengthOfSequence = lengthOfSequence;
			nucleotdeCharIdxArray = new int[lengthOfSequence];
			nucleotideBuf = new char[lengthOfSequence];
			// Six chars per position, e.g. length 2 gives 36 sequences.
			this.numCombinations = (long) Math.pow(nucleotideCharSet.length, lengthOfSequence);
			this.calcNext();
		}

		public long numCombiniationsRemaining()
		{
			return numCombinations + 1;
		}

		@Override
		public boolean hasNext()
		{
			return this.hasNextItem;
		}

		@Override
		public NucleotideCharSequence next()
		{
			NucleotideCharSequence ret = this.nextItem;
			calcNext();
			if (null == ret)
			{
				throw new NoSuchElementException();
			}
			return ret;
		}

		private void calcNext()
		{
			hasNextItem = false;
			NucleotideCharSequence ncs = null;

			int pos = 0;
			if (numCombinations-- > 0)
			{
				for (int j = 0; j < lengthOfSequence; ++j)
				{
					nucleotideBuf[j] = nucleotideCharSet[nucleotdeCharIdxArray[j]];
				}
				ncs = new NucleotideCharSequence(new String(nucleotideBuf));

				// now increment one of the character digits
				++nucleotdeCharIdxArray[pos];
				sendBumpForwardIfMust(nucleotdeCharIdxArray, pos);
			}
			if (null != ncs)
			{
				nextItem = ncs;
				hasNextItem = true;
			}
		}

		private void sendBumpForwardIfMust(int[] nucleotideCharIdxArray, int pos)
		{
			if (nucleotideCharIdxArray[pos] > maxCharIdx)
			{
				// reset this val and bump the next higher value up
				nucleotideCharIdxArray[pos] = 0;

				// can only do this if there is a higher position
				if ((pos + 1) < nucleotideCharIdxArray.length)
				{
					++nucleotideCharIdxArray[pos + 1];
					sendBumpForwardIfMust(nucleotideCharIdxArray, pos + 1);
				}
			}
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
