package com.melsato.roche;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The size units of the forms. Layout specifications may use, besides the ordinary JGoodies
 * sizes, the base gap {@code BRU}, multiples and fractions of it such as {@code (B*2)RU} and
 * {@code (B/2)RU}, and the header gap {@code HRU}. {@link #convert(String)} turns them into dialog
 * units, so the gaps scale with the font.
 */
public final class RocheMeasures {

    /** The base gap B, in dialog units. */
    public static final int BASE_DLU = 4;

    /** The header gap H, in dialog units. */
    public static final int HEADER_DLU = 10;

    /**
     * Word boundaries keep BRU and HRU from matching inside longer words. The bracketed form takes
     * a plain decimal factor, with optional spaces around the operator.
     */
    private static final Pattern UNIT = Pattern.compile("\\(B\\s*([*/])\\s*(\\d+)\\)RU|\\bBRU\\b|\\bHRU\\b");

    private RocheMeasures() {
    }

    /**
     * @param formSpec column or row specifications, e.g. {@code "(B*2)RU, pref, BRU, fill:default:grow"}
     * @return the same with the units replaced, e.g. {@code "8dlu, pref, 4dlu, fill:default:grow"}
     */
    public static String convert(final String formSpec) {
        final Matcher matcher = UNIT.matcher(formSpec);
        // appendReplacement in this form takes a StringBuffer.
        final StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            final String token = matcher.group();
            final double size;
            if ("BRU".equals(token)) {
                size = BASE_DLU;
            } else if ("HRU".equals(token)) {
                size = HEADER_DLU;
            } else {
                final int factor = Integer.parseInt(matcher.group(2));
                // For example, (B*2)RU gives 8 and (B/3)RU gives 4/3. A factor beyond int range
                // makes parseInt throw NumberFormatException.
                size = "*".equals(matcher.group(1)) ? BASE_DLU * (double) factor : BASE_DLU / (double) factor;
            }
            // The replacement never holds $ or a backslash, so it needs no quoting.
            matcher.appendReplacement(sb, format(size) + "dlu");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String format(final double size) {
        // Whole sizes lose the ".0", so 8.0 gives "8" and 4/3 gives "1.3333333333333333".
        if (size == Math.rint(size)) {
            return Long.toString((long) size);
        }
        return Double.toString(size);
    }
}
