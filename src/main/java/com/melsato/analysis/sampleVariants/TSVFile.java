package com.melsato.analysis.sampleVariants;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TSVFile {

    private final static Log log = LogFactory.getLog(TSVFile.class);

    private static Pattern SPLIT_TAB_PATTERN = Pattern.compile("\t");

    /**
     * tp is the zero-based field index. For "a\tb\tc" with tp 1 the loop finds the tab at 1, then
     * the next tab at 3, and the result is "b". If tp is past the last field, indexOf returns -1
     * and an empty string is returned.
     */
    public static String getTokenAt(int tp, String line) {
        int startIndexOf = -1; // start from -1 because startindexOf + 1 = 0
        for (int ti = 0; ti < tp; ti++) {
            startIndexOf = line.indexOf("\t", startIndexOf + 1);
            if (startIndexOf < 0) { // line has fewer fields than requested
                return "";
            }
        }
        int stopIndexOf = line.indexOf("\t", startIndexOf + 1);
        if (stopIndexOf < 0) { // this is possible for end of line token
            return line.substring(startIndexOf + 1).trim();
        }
        return line.substring(startIndexOf + 1, stopIndexOf).trim();
    }

    /**
     * StringTokenizer merges adjacent tabs, so empty fields are dropped and later tokens shift to
     * lower indexes; "a\t\tb" gives two tokens.
     */
    public static String[] getLineTokensByTokenizer(final String line) {
        StringTokenizer st = new StringTokenizer(line, "\t");
        int tc = st.countTokens();
        String[] tokens = new String[tc];
        int index = 0;
        while (st.hasMoreElements()) {
            tokens[index] = (String) st.nextElement();
            index++;
        }
        return tokens;
    }

    /**
     * Splits the line at every tab character.
     */
    public static String[] getLineTokens(final String line) {
        // A limit of 0 keeps empty fields between tabs but drops trailing empty ones, so
        // "a\t\tb\t" gives "a", "", "b".
        return SPLIT_TAB_PATTERN.split(line, 0);
    }
}
