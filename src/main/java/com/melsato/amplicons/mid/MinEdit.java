package com.melsato.amplicons.mid;

/**
 * A collection of static methods for computing edit distance and
 * alignment related to edit distance.
 * 
 */
public final class MinEdit {

	/**
	 * Minimum required private constructor.
	 */
	private MinEdit() {}
	
	/**
	 * Computes the minimum number of single-base mutations (insertions,
	 * substitutions and deletions) to transform the sequence of Sequence 
	 * object 's' into the sequence of Sequence object 't'.  The implementation 
	 * uses a dynamic programming approach.
	 * 
	 * @param s
	 * @param t
	 * @return minimum edit distance between input sequences
	 */
	public static int minEditDistance(Sequence s, Sequence t) {
		return minEditDistance(s.getSequence(), t.getSequence());
	}
	
	/**
	 * Computes the dynamic programming matrix of minimum numbers of single-base
	 * mutations (insertions, substitutions and deletions) to transform prefixes
	 * of the String 's' into prefixes of the String 't' (Levenshtein distance).
	 *  
	 * @param s
	 * @param t
	 * @return the (s.length() + 1) x (t.length() + 1) distance matrix
	 */
	public static int[][] minEditDistanceMatrix(String s, String t) {
		int sLen = s.length();
		int tLen = t.length();
		// Row i and column j hold the distance between the first i characters of s and the first j
		// characters of t. Row 0 and column 0 are pure insert or delete costs.
		int[][] dist = new int[sLen + 1][tLen + 1];
		for (int i = 0; i <= sLen; ++i) {
			dist[i][0] = i;
		}
		for (int j = 0; j <= tLen; ++j) {
			dist[0][j] = j;
		}
		for (int i = 1; i <= sLen; ++i) {
			char s_i = s.charAt(i - 1);
			for (int j = 1; j <= tLen; ++j) {
				char t_j = t.charAt(j - 1);
				int matchCost = (s_i == t_j) ? 0 : 1;
				// The three terms are deleting s_i, inserting t_j, and matching or substituting.
				// For example, "AC" and "AG" give 1.
				dist[i][j] = 
					min(dist[i - 1][j] + 1,
						dist[i][j - 1] + 1,
						dist[i - 1][j - 1] + matchCost);
			}
		}
		return dist;
	}
	
	/**
	 * Computes the minimum number of single-base mutations (insertions,
	 * substitutions and deletions) to transform the String 's' into the 
	 * String 't'.  This method calls minEditDistanceMatrix() and returns
	 * the lower right item from the resulting matrix.
	 * @param s
	 * @param t
	 * @return minimum edit distance between the input strings
	 */
	public static int minEditDistance(String s, String t) {
		int[][] dist = minEditDistanceMatrix(s, t);
		return dist[s.length()][t.length()];
	}
	
	/**
	 * Returns optimal alignment of input sequences as two strings with
	 * a special gap character ('-') inserted as necessary.  Also
	 * reports the minimum edit distance.
	 * 
	 * @param s
	 * @param t
	 * @return a String array{ alignedSeq1, alignedSeq2, editDist } 
	 */
	public static String[] minEditDistanceAlignment(String s, String t) {
		int[][] dist = minEditDistanceMatrix(s, t);
		int sLen = s.length();
		int tLen = t.length();
		
		StringBuilder sAlign = new StringBuilder();
		StringBuilder tAlign = new StringBuilder();
		
		int i = sLen;
		int j = tLen;
		// A 0 char is a placeholder for an exhausted string. It is refreshed only when the index
		// stays positive, so it can hold a stale character. The diagonal move checks i and j
		// before using it.
		char s_i = (i > 0) ? s.charAt(i - 1) : 0;
		char t_j = (j > 0) ? t.charAt(j - 1) : 0;
		while ((i >= 1) || (j >= 1)) {
			int dist_ij = dist[i][j];
			int matchCost = (s_i == t_j) ? 0 : 1;
			// i indexes String s and j indexes String t, so they must always be kept within
			// the range of 0 <= i <= sLen and 0 <= j <= tLen.

			// This is the case for Diag move 
			if ((i > 0) && (j > 0) && (dist_ij == (dist[i - 1][j - 1] + matchCost))) {
				sAlign.append(s.charAt(i - 1));
				tAlign.append(t.charAt(j - 1));
				--i;
				--j;
				if (i > 0) s_i = s.charAt(i - 1);
				if (j > 0) t_j = t.charAt(j - 1);
			}
			// This is the case for left move.
			else if ((i > 0) && (dist_ij == dist[i - 1][j] + 1)) {
				sAlign.append(s.charAt(i - 1));
				tAlign.append('-');
				--i;
				if (i > 0) s_i = s.charAt(i - 1);
			}
			// This is the case for up move.
			else if ((j > 0) && (dist_ij == dist[i][j - 1] + 1)) {
				sAlign.append('-');
				tAlign.append(t.charAt(j - 1));
				--j;
				if (j > 0) t_j = t.charAt(j - 1);
			}
			else {
				// This is reachable only if the matrix is inconsistent. A correctly filled matrix
				// always satisfies one of the three moves.
				throw new RuntimeException("Alignment assertion with i=" + i + ", j=" + j);
			}
		}
		// The characters were appended while walking back from the end, so both strings are
		// reversed. The distance is returned as a string in the third slot.
		return new String[] { sAlign.reverse().toString() , 
				tAlign.reverse().toString() , 
				"" + dist[sLen][tLen]  }; 

	}
	
	private static int min(int i, int j, int k) {
		int min = i;
		if (j < min) min = j;
		if (k < min) min = k;
		return min;
	}	
}
