package com.melsato;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Static string helpers.
 */
public final class StringUtilities {

    /**
     * Read once when the class loads; every wrapped line ends with the platform separator.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private StringUtilities() {
    }

    /**
     * Wraps s in single quotes: abc gives 'abc'. Null gives null.
     */
    public static String singleQuote(String s) {
        return s == null ? null : "'" + s + "'";
    }

    /**
     * Wraps s in double quotes: abc gives "abc". Null gives null.
     */
    public static String quote(String s) {
        return s == null ? null : "\"" + s + "\"";
    }

    /**
     * n copies of c; the empty string when n is 0 or less.
     */
    public static String makePadding(int n, char c) {
        // Also keeps a negative n from reaching the array allocation.
        if (n <= 0) {
            return "";
        }
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * Null-safe equality of two strings (same reference, e.g. interned, or equal content).
     */
    public static boolean internsEqual(String a, String b) {
        // a == b also covers both being null.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Null-safe equality of two strings.
     */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * How often c occurs in s; 0 for null.
     */
    public static int countMatches(CharSequence s, char c) {
        if (s == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0, n = s.length(); i < n; i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes s in lines of at most width characters, each ended by the line separator. A width of
     * 0 or less writes s on a single line. An empty s writes nothing.
     */
    public static void writeWrappedString(Writer w, CharSequence s, int width) throws IOException {
        final int length = s.length();
        // A width of 0 or less makes one step span the whole string. Math.max keeps the step
        // positive for an empty string. Example: length 10, width 4 writes lines of 4, 4 and 2.
        final int step = width <= 0 ? Math.max(length, 1) : width;
        for (int start = 0; start < length; start += step) {
            int end = Math.min(length, start + step);
            w.append(s, start, end);
            w.write(LINE_SEPARATOR);
        }
    }
}
