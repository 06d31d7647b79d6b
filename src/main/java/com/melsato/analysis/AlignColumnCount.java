/*
 * Tallies the symbols in one alignment column: A, C, G, T, N, X, gap and a catch-all "other"
 * bucket. It also keeps a running total and the most frequent symbol. addSymbol raises one counter
 * and the running maximum. addIn and intersectAddIn merge another column, then rebuild the total
 * and maximum from the merged counts. getBases and toString report the counts in the fixed order
 * A, C, G, T, N, X, gap, other.
 */
package com.melsato.analysis;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlignColumnCount implements Cloneable {
	private static final Log log = LogFactory.getLog(AlignColumnCount.class);

	private int countA = 0;
	private int countG = 0;
	private int countC = 0;
	private int countT = 0;
	private int countN = 0;
	private int countGap = 0;
	private int countX = 0;
	private int countOther = 0;
	private int countTotal = 0;
	private int countReference = 0;
	/**
	 * Stays null until some count is above zero. Every update uses a strict ">" test, so on a tie
	 * the symbol that reached the count first keeps the maximum.
	 */
	private String maxCompositionSymbol = null;
	private int maxCompositionCount = 0;

	private static final String symbolA = "A";
	private static final String symbolT = "T";
	private static final String symbolC = "C";
	private static final String symbolG = "G";
	private static final String symbolX = "X";
	private static final String symbolN = "N";
	private static final String symbolGap = "-";
	private static final String symbolOther = "#";


	/**
	 * Clones this count
	 */
	@Override
	public final Object clone() {
		// Fields are ints and immutable Strings, so the shallow copy from super.clone() shares no
		// mutable state with this count.
		try {
			return super.clone();
		} catch (final CloneNotSupportedException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Add in the count data for the other AlignColumnCount
	 * @param other
	 */
	public final void addIn(final AlignColumnCount other) {
		// The maximum is rebuilt from the merged counts in the order A, C, G, T, N, X, gap, other,
		// so ties go to the earlier symbol. Example: this A=2, C=1 plus other A=1, C=2 gives A=3,
		// C=3, total 6, maximum A at 3.
		maxCompositionCount = 0;
		maxCompositionSymbol = null;
		countA += other.countA;
		// The total is recomputed as the sum of the merged per-symbol counts instead of adding
		// other.countTotal.
		countTotal = countA;
		if (countA > maxCompositionCount) {
			maxCompositionCount = countA;
			maxCompositionSymbol = symbolA;
		}
		countC += other.countC;
		countTotal += countC;
		if (countC > maxCompositionCount) {
			maxCompositionCount = countC;
			maxCompositionSymbol = symbolC;
		}
		countG += other.countG;
		countTotal += countG;
		if (countG > maxCompositionCount) {
			maxCompositionCount = countG;
			maxCompositionSymbol = symbolG;
		}

		countT += other.countT;
		countTotal += countT;
		if (countT > maxCompositionCount) {
			maxCompositionCount = countT;
			maxCompositionSymbol = symbolT;
		}
		countN += other.countN;
		countTotal += countN;
		if (countN > maxCompositionCount) {
			maxCompositionCount = countN;
			maxCompositionSymbol = symbolN;
		}
		countX += other.countX;
		countTotal += countX;
		if (countX > maxCompositionCount) {
			maxCompositionCount = countX;
			maxCompositionSymbol = symbolX;
		}
		countGap += other.countGap;
		countTotal += countGap;
		if (countGap > maxCompositionCount) {
			maxCompositionCount = countGap;
			maxCompositionSymbol = symbolGap;
		}
		countOther += other.countOther;
		countTotal += countOther;
		if (countOther > maxCompositionCount) {
			maxCompositionCount = countOther;
			maxCompositionSymbol = symbolOther;
		}
	}


	/**
	 * Intersect all symbols with at least one count in both this and the other column; the rest are moved to other.
	 * @param other
	 */
	public final void intersectAddIn(final AlignColumnCount other) {
		intersectAddIn(other, 1);
	}

	/**
	 * Add in the counts of symbols observed at least minCount times in both this and the other column; the counts of all other symbols are moved to other.
	 * @param other
	 * @param minCount - min count in each column for that symbol
	 */
	public final void intersectAddIn(final AlignColumnCount other, final int minCount) {
		// A symbol is kept only when both columns have at least minCount of it. Otherwise both
		// columns' counts for it go into this column's other bucket; the other column is never
		// modified. Example with minCount 1: this A=3, G=0 and other A=2, G=4 give A=5. G fails
		// because this has 0, so G becomes 0 and countOther rises by 4.
		maxCompositionCount = 0;
		maxCompositionSymbol = null;
		countTotal = 0;
		if (countA < minCount || other.countA < minCount) {
			countOther += countA + other.countA;
			countA = 0;
		} else {
			countA += other.countA;
			countTotal = countA;
			if (countA > maxCompositionCount) {
				maxCompositionCount = countA;
				maxCompositionSymbol = symbolA;
			}
		}

		if (countC < minCount || other.countC < minCount) {
			countOther += countC + other.countC;
			countC = 0;
		} else {
			countC += other.countC;
			countTotal += countC;
			if (countC > maxCompositionCount) {
				maxCompositionCount = countC;
				maxCompositionSymbol = symbolC;
			}
		}

		if (countG < minCount || other.countG < minCount) {
			countOther += countG + other.countG;
			countG = 0;
		} else {
			countG += other.countG;
			countTotal += countG;
			if (countG > maxCompositionCount) {
				maxCompositionCount = countG;
				maxCompositionSymbol = symbolG;
			}
		}

		if (countT < minCount || other.countT < minCount) {
			countOther += countT + other.countT;
			countT = 0;
		} else {
			countT += other.countT;
			countTotal += countT;
			if (countT > maxCompositionCount) {
				maxCompositionCount = countT;
				maxCompositionSymbol = symbolT;
			}
		}
		if (countN < minCount || other.countN < minCount) {
			countOther += countN + other.countN;
			countN = 0;
		} else {
			countN += other.countN;
			countTotal += countN;
			if (countN > maxCompositionCount) {
				maxCompositionCount = countN;
				maxCompositionSymbol = symbolN;
			}
		}
		if (countX < minCount || other.countX < minCount) {
			countOther += countX + other.countX;
			countX = 0;
		} else {
			countX += other.countX;
			countTotal += countX;
			if (countX > maxCompositionCount) {
				maxCompositionCount = countX;
				maxCompositionSymbol = symbolX;
			}
		}
		if (countGap < minCount || other.countGap < minCount) {
			countOther += countGap + other.countGap;
			countGap = 0;
		} else {
			countGap += other.countGap;
			countTotal += countGap;
			if (countGap > maxCompositionCount) {
				maxCompositionCount = countGap;
				maxCompositionSymbol = symbolGap;
			}
		}
		//OTHER INTERSECT ALWAYS
		countOther += other.countOther;
		// The rejected counts reappear in countOther, so the total ends up as the sum of every
		// count from both columns.
		countTotal += countOther;
		if (countOther > maxCompositionCount) {
			maxCompositionCount = countOther;
			maxCompositionSymbol = symbolOther;
		}
	}


	/**
	 * Which bases were observed? For rev comp code, assumes observed symbols are one of ACTNX-?
	 */
	public final Object[] getBases() {
		return getBases(true);
	}

	/**
	 * Which bases were observed? For rev comp code, assumes observed symbols are one of ACTNX-?
	 * @param countOther whether to include the other symbol
	 */
	public final Object[] getBases(final boolean countOther) {
		// Two passes in the same symbol order: the first sizes the array and the second fills it.
		// The parameter shadows the field, so the field is read as this.countOther. Example: A=5,
		// gap=2, other=1 gives ["A","-","#"], or ["A","-"] when countOther is false.
		Object[] bases = null;
		int arraySize = 0;
		if (countA > 0) arraySize++;
		if (countC > 0) arraySize++;
		if (countG > 0) arraySize++;
		if (countT > 0) arraySize++;
		if (countN > 0) arraySize++;
		if (countX > 0) arraySize++;
		if (countGap > 0) arraySize++;
		if (countOther && this.countOther > 0) arraySize++;
		bases = new Object[arraySize];
		int arrayIndex = 0;
		if (countA > 0) bases[arrayIndex++] = symbolA;
		if (countC > 0) bases[arrayIndex++] = symbolC;
		if (countG > 0) bases[arrayIndex++] = symbolG;
		if (countT > 0) bases[arrayIndex++] = symbolT;
		if (countN > 0) bases[arrayIndex++] = symbolN;
		if (countX > 0) bases[arrayIndex++] = symbolX;
		if (countGap > 0) bases[arrayIndex++] = symbolGap;
		if (countOther && this.countOther > 0) bases[arrayIndex++] = symbolOther;
		return bases;
	}

	@Override
	public final String toString() {
		// Example: A=3, gap=1 prints "[Depth=4: *A*A=3,C=0,T=0,G=0,N=0,X=0,-=1,#=0,]". The starred
		// symbol is left out while the maximum is 0.
		return "[Depth=" + countTotal + ": " + (maxCompositionCount > 0 ? "*" + maxCompositionSymbol + "*" : "") + symbolA + "=" + countA + "," + symbolC + "=" + countC + "," + symbolT + "=" + countT	+ "," + symbolG + "=" + countG + "," + symbolN + "=" + countN	+ "," + symbolX + "=" + countX + "," + symbolGap	+ "=" + countGap + "," + symbolOther	+ "=" + countOther + "," + "]";
	}

	/**
	 * Zeroes every counter and clears the maximum, so an instance can be reused for a new column.
	 */
	public final void init() {
		countA = 0;
		countC = 0;
		countG = 0;
		countT = 0;
		countN = 0;
		countX = 0;
		countGap = 0;
		countOther = 0;
		countTotal = 0;
		countReference = 0;
		maxCompositionCount = 0;
		maxCompositionSymbol = null;
	}

	public AlignColumnCount() {
		init();
	}

	public final boolean isConsistent() {
		// True when one symbol holds every count, e.g. A=4 with total 4. An empty column (0 == 0)
		// also counts as consistent.
		return maxCompositionCount == countTotal;
	}

	public final void addSymbol(final String o) {
		addSymbol(o, 1);
	}

	public final void addSymbol(final String symbol, final int increment) {
		// Only the first character is used, so an empty string throws
		// StringIndexOutOfBoundsException.
		addSymbol(symbol.charAt(0), increment);
	}

	public final void addSymbol(final char symbol, final int increment) {
		switch (symbol) {
			// Upper- and lower-case letters share one counter. Only '-' counts as a gap, and any
			// character not listed falls into the other bucket.
			case '-':	countGap = countGap + increment;
						// The maximum is only ever raised here. A negative increment lowers the
						// count but leaves maxCompositionCount where it was.
						if (countGap > maxCompositionCount) {
							maxCompositionCount = countGap;
							maxCompositionSymbol = symbolGap;
						}
						break;
			case 'A':
			case 'a': countA = countA + increment;
						if (countA > maxCompositionCount) {
							maxCompositionCount = countA;
							maxCompositionSymbol = symbolA;
						}
						break;
			case 'C':
			case 'c':	countC = countC + increment;
						if (countC > maxCompositionCount) {
							maxCompositionCount = countC;
							maxCompositionSymbol = symbolC;
						}
						break;
			case 'G':
			case 'g':	countG = countG + increment;
						if (countG > maxCompositionCount) {
							maxCompositionCount = countG;
							maxCompositionSymbol = symbolG;
						}
						break;
			case 'N':
			case 'n':	countN = countN + increment;
						if (countN > maxCompositionCount) {
							maxCompositionCount = countN;
							maxCompositionSymbol = symbolN;
						}
						break;
			case 'T':
			case 't':	countT = countT + increment;
						if (countT > maxCompositionCount) {
							maxCompositionCount = countT;
							maxCompositionSymbol = symbolT;
						}
						break;
			case 'X':
			case 'x':	countX = countX + increment;
						if (countX > maxCompositionCount) {
							maxCompositionCount = countX;
							maxCompositionSymbol = symbolX;
						}
						break;
			default:	countOther = countOther + increment;
						if (countOther > maxCompositionCount) {
							maxCompositionCount = countOther;
							maxCompositionSymbol = symbolOther;
						}
						break;
		}
		// The total moves by the same increment whichever counter was changed.
		countTotal += increment;
	}

	public final int getSymbolCount(final Object o) {
		// Uses the first character of the object's toString().
		return getSymbolCount(o.toString());
	}

	public final int getSymbolCount(final String symbol) {
		return getSymbolCount(symbol.charAt(0));
	}

	public final int getSymbolCount(final char symbol) {
		int count = 0;
		switch (symbol) {
			case '-':	count = getCountGap(); break;
			case 'A':
			case 'a':	count = getCountA(); break;
			case 'C':
			case 'c':	count = getCountC(); break;
			case 'G':
			case 'g':	count = getCountG(); break;
			case 'N':
			case 'n':	count = getCountN(); break;
			case 'T':
			case 't':	count = getCountT(); break;
			case 'X':
			case 'x':	count = getCountX(); break;
			// Any unlisted character returns the other bucket's count; for example, '?' returns
			// countOther.
			default:	count = getCountOther(); break;
		}
		return count;
	}

	/**
	 * @return the symbolA
	 */
	public static String getSymbolA() {
		return symbolA;
	}

	/**
	 * @return the symbolC
	 */
	public static String getSymbolC() {
		return symbolC;
	}

	/**
	 * @return the symbolG
	 */
	public static String getSymbolG() {
		return symbolG;
	}

	/**
	 * @return the symbolGap
	 */
	public static String getSymbolGap() {
		return symbolGap;
	}

	/**
	 * @return the symbolN
	 */
	public static String getSymbolN() {
		return symbolN;
	}

	/**
	 * @return the symbolOther
	 */
	public static String getSymbolOther() {
		return symbolOther;
	}

	/**
	 * @return the symbolT
	 */
	public static String getSymbolT() {
		return symbolT;
	}

	/**
	 * @return the symbolX
	 */
	public static String getSymbolX() {
		return symbolX;
	}

	/**
	 * @return the countA
	 */
	public final int getCountA() {
		return this.countA;
	}

	/**
	 * @return the countC
	 */
	public final int getCountC() {
		return this.countC;
	}

	/**
	 * @return the countG
	 */
	public final int getCountG() {
		return this.countG;
	}

	/**
	 * @return the countGap
	 */
	public final int getCountGap() {
		return this.countGap;
	}

	/**
	 * @return the countN
	 */
	public final int getCountN() {
		return this.countN;
	}


	/**
	 * @return the countOther
	 */
	public final int getCountOther() {
		return this.countOther;
	}


	/**
	 * @return the countReference
	 */
	public final int getCountReference() {
		return this.countReference;
	}


	/**
	 * @return the countT
	 */
	public final int getCountT() {
		return this.countT;
	}


	/**
	 * @return the countTotal
	 */
	public final int getCountTotal() {
		return this.countTotal;
	}


	/**
	 * @return the countX
	 */
	public final int getCountX() {
		return this.countX;
	}


	/**
	 * @return the maxCompositionCount
	 */
	public final int getMaxCompositionCount() {
		return this.maxCompositionCount;
	}


	/**
	 * @return the maxCompositionSymbol
	 */
	public final String getMaxCompositionSymbol() {
		return this.maxCompositionSymbol;
	}
}
