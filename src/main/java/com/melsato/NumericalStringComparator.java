package com.melsato;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders strings the way people read names with numbers: runs of ASCII digits compare by their
 * numeric value, so "Group 2" sorts before "Group 10"; other characters compare ignoring case.
 * Strings that are still equal (e.g. "a01" and "a1", or "A" and "a") are ordered by
 * {@link String#compareTo}, so only equal strings compare as 0. Null sorts before any string.
 */
public class NumericalStringComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    public NumericalStringComparator() {
    }

    @Override
    public int compare(String s1, String s2) {
        // Also covers both being null.
        if (s1 == s2) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        int natural = compareNaturally(s1, s2);
        // The tie-break makes only equal strings give 0. Example: "a01" and "a1" are naturally
        // equal; compareTo puts "a01" first because '0' < '1'.
        return natural != 0 ? natural : s1.compareTo(s2);
    }

    private static int compareNaturally(String s1, String s2) {
        final int n1 = s1.length();
        final int n2 = s2.length();
        int i = 0;
        int j = 0;
        while (i < n1 && j < n2) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (isDigit(c1) && isDigit(c2)) {
                int end1 = endOfDigits(s1, i);
                int end2 = endOfDigits(s2, j);
                // Leading zeros are skipped so that "007" and "7" compare as the same number.
                int start1 = skipZeros(s1, i, end1);
                int start2 = skipZeros(s2, j, end2);
                // Without leading zeros, the longer run is the larger number.
                int lengthDifference = (end1 - start1) - (end2 - start2);
                if (lengthDifference != 0) {
                    // Example: "10" against "9" gives lengths 2 and 1, so 10 sorts after 9. Runs
                    // of any length compare without parsing, so they cannot overflow.
                    return lengthDifference;
                }
                for (int k = 0; k < end1 - start1; k++) {
                    // Runs of equal length compare digit by digit from the left.
                    int d = s1.charAt(start1 + k) - s2.charAt(start2 + k);
                    if (d != 0) {
                        return d;
                    }
                }
                i = end1;
                j = end2;
            } else {
                // Upper case, then lower case, makes letters that differ only in case compare
                // equal.
                int d = fold(c1) - fold(c2);
                if (d != 0) {
                    return d;
                }
                i++;
                j++;
            }
        }
        // The string with characters left sorts after its prefix.
        return (n1 - i) - (n2 - j);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static int endOfDigits(String s, int from) {
        int end = from;
        while (end < s.length() && isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int skipZeros(String s, int from, int end) {
        int start = from;
        // Stopping at end - 1 keeps one digit, so "000" is read as "0", not as an empty run.
        while (start < end - 1 && s.charAt(start) == '0') {
            start++;
        }
        return start;
    }

    private static char fold(char c) {
        return Character.toLowerCase(Character.toUpperCase(c));
    }
}
