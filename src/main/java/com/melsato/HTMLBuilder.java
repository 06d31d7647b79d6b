package com.melsato;

/**
 * Builds the small HTML documents shown as tool tips: optional text before and after a two column
 * table of labels and values.
 */
public final class HTMLBuilder {

    private HTMLBuilder() {
    }

    /**
     * Labels, values and the surrounding fragments are HTML already and are copied unchanged.
     *
     * @param preHTML fragment before the table; may be null
     * @param labelValueRows rows of {label, value}; no table is written when there are none
     * @param postHTML fragment after the table; may be null
     * @return the document, starting with {@code <html>}
     */
    public static String toString(final String preHTML, final String[][] labelValueRows, final String postHTML) {
        final StringBuilder sb = new StringBuilder("<html>");
        if (preHTML != null) {
            sb.append(preHTML);
        }
        if (labelValueRows != null && labelValueRows.length > 0) {
            // The table is written only when there are rows; an empty array leaves just the pre
            // and post fragments.
            sb.append("<table cellspacing=\"0\" cellpadding=\"1\">");
            for (final String[] row : labelValueRows) {
                sb.append("<tr><td valign=\"top\"><b>");
                // A row with fewer than two entries, or with null entries, gets empty cells
                // instead of an exception.
                sb.append(row.length > 0 && row[0] != null ? row[0] : "");
                // The colon follows every label, even an empty one.
                sb.append(":</b></td><td valign=\"top\">");
                sb.append(row.length > 1 && row[1] != null ? row[1] : "");
                sb.append("</td></tr>");
            }
            sb.append("</table>");
        }
        if (postHTML != null) {
            sb.append(postHTML);
        }
        return sb.append("</html>").toString();
    }
}
