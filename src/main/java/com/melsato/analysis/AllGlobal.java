package com.melsato.analysis;

import com.melsato.MultiProgressModel;
import com.melsato.ui.ModalModeModel;
import com.melsato.ui.StatusAreaPanel;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.border.Border;

/**
 * Application-wide state of the analysis views: the main frame and its shared models, set while
 * the main frame is built, plus shared fonts, borders and number formats.
 */
public final class AllGlobal {
    /** The main application frame; parent of dialogs. */
    public static JFrame mainFrame;

    /** Progress of long tasks, shown in the status area. */
    public static MultiProgressModel progressModel;

    /** Blocks the main frame while a task runs in modal mode. */
    public static ModalModeModel modalModeModel;

    /** The status area: row 0 is the project name, row 1 its location. */
    public static StatusAreaPanel statusPanel;

    /** The main tabbed pane. */
    public static TabManager tabManager;

    /** History of the visited tabs and project views, for the Back action. */
    public static final NavigationHistory<String> NAVIGATION_HISTORY = new NavigationHistory<String>();

    /** Height of the top part of split views; set to a quarter of the screen height at start-up. */
    public static int SPLIT_TOP = 200;

    /**
     * The other fonts derive from this one, so they keep its family; BOLD_FONT and ITALIC_FONT
     * keep size 12, and SMALLEST_FONT keeps the plain style at size 9.
     */
    public static final Font NORMAL_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
    public static final Font BOLD_FONT = NORMAL_FONT.deriveFont(Font.BOLD);
    public static final Font ITALIC_FONT = NORMAL_FONT.deriveFont(Font.ITALIC);
    public static final Font SMALLEST_FONT = NORMAL_FONT.deriveFont(9f);

    public static final Border DARK_BORDER = BorderFactory.createLineBorder(Color.DARK_GRAY);

    /** Whole numbers. */
    public static final DecimalFormat DFMT_0 = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
    /** Two decimals. */
    public static final DecimalFormat DFMT_2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Only static members are used; no instance is made.
     */
    private AllGlobal() {
    }
}
