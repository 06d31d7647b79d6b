package com.melsato.analysis.gui.util;

import java.awt.Color;

/**
 * The colours of the application's views and editors.
 */
public final class Colors454 {

    // Corporate palette
    public static final Color ROCHECOLOR01_BRIGHT_GRAY = new Color(230, 230, 230);
    /**
     * Color objects are immutable, so every view can share these constants without copying them.
     */
    public static final Color ROCHECOLOR02_BLACK = new Color(0, 0, 0);
    public static final Color ROCHECOLOR03_MIDDLEGRAY = new Color(150, 150, 150);
    public static final Color ROCHECOLOR14_ROCHEBLUE = new Color(0, 102, 204);

    // Tables
    public static final Color TABLE_DATA_BG = Color.WHITE;
    public static final Color TABLE_DATA_FG = Color.BLACK;
    public static final Color TABLE_DATA_SELECT = new Color(184, 207, 229);
    /**
     * The header gray sits a few steps below white (236 against 255), so the header stands apart
     * from the white data rows.
     */
    public static final Color TABLE_HEADER = new Color(236, 236, 236);
    public static final Color ROCHE_TABLE_HEADER = new Color(214, 224, 240);

    /** Background of the panels the views sit on. */
    public static final Color WORKING_AREA = new Color(244, 244, 244);

    /** Text of a label that reports a problem. */
    public static final Color ERROR_LABEL = new Color(204, 0, 0);

    /** Highlight of the nucleotide at the caret in sequence editors. */
    public static final Color CURRENT_NUC_COLOR = new Color(255, 230, 120);

    // Amplicon range editor highlights
    public static final Color AMPRANGE_SEQ = new Color(210, 235, 255);
    /**
     * A primer base that matches is tinted green, and one that does not is tinted red. Both are
     * drawn over the AMPRANGE_SEQ blue.
     */
    public static final Color AMPRANGE_PRIMER_MATCH = new Color(200, 240, 200);
    public static final Color AMPRANGE_PRIMER_MISMATCH = new Color(255, 200, 200);

    // Alignment table
    public static final Color AMP_FILTER = new Color(255, 240, 200);
    public static final Color AMP_REFERENCE_DARK = new Color(60, 60, 120);

    // Variant action list editor: match, replace, insert, delete
    public static final Color VARACT_MATCH = new Color(220, 220, 220);
    /**
     * VARACT_MATCH is a neutral gray, while replace, insert and delete each get their own hue.
     * That way only changed positions stand out.
     */
    public static final Color VARACT_REPLACE = new Color(255, 220, 150);
    public static final Color VARACT_INSERT = new Color(170, 230, 170);
    public static final Color VARACT_DELETE = new Color(255, 170, 170);

    /**
     * Line colours of the bases in flow order T, A, C, G, then N (index 4) and read depth
     * (index 5).
     */
    public static final Color[] BASE_LINE_COLORS = {
        new Color(204, 0, 0),     // T
        new Color(0, 153, 0),     // A
        new Color(0, 0, 204),     // C
        new Color(0, 0, 0),       // G
        new Color(255, 140, 0),   // N
        new Color(128, 0, 128),   // read depth
    };

    /** Lighter fill colours of the flowgram bars, in the order of {@link #BASE_LINE_COLORS}. */
    public static final Color[] BASE_BAR_COLORS = {
        new Color(255, 153, 153), // T
        new Color(153, 220, 153), // A
        new Color(153, 153, 255), // C
        new Color(153, 153, 153), // G
        new Color(255, 200, 140), // N
        new Color(200, 150, 200), // read depth
    };

    /**
     * The class holds only constants and is never instantiated.
     */
    private Colors454() {
    }
}
