package com.melsato.rochesynth;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The application's look and feel: a Synth look and feel described by
 * {@code SynthLookAndFeelRoche.xml} beside this class and painted by {@link RochePainter}.
 * <p>
 * Components pick a style by name, {@code setName("style:<Name>")}; the names bound are
 * RocheWorkingArea, RocheWorkingAreaStyle, RocheDialogBackgroundStyle, RocheDarkBackground,
 * RocheLightBackground, normalButton and tabbedPaneTabMain. Opacity is installed as a default
 * only, so a component's own {@code setOpaque} is always honoured. When the system property
 * {@value #FULL_TREE_CELL_BACKGROUND_PROPERTY} is true, tree cell renderers fill their whole
 * background.
 */
public class SynthLookAndFeelRoche extends SynthLookAndFeel {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(SynthLookAndFeelRoche.class);

    /** System property: whether tree cell renderers fill their background. */
    public static final String FULL_TREE_CELL_BACKGROUND_PROPERTY = "com.melsato.rochesynth.full.tree.cell.background";

    private static final String SYNTH_FILE = "SynthLookAndFeelRoche.xml";

    /**
     * Same value as RochePainter's outline colour, so table borders match the painted outlines.
     */
    private static final Color BORDER = new Color(0x8C9BAB);
    private static final Color FOCUS = new Color(0x3A6EA5);

    /**
     * Loads the Synth file.
     *
     * @throws ParseException when the Synth file is faulty
     * @throws IOException when the Synth file cannot be read
     */
    public SynthLookAndFeelRoche() throws ParseException, IOException {
        // The name resolves relative to this class's package.
        final InputStream in = SynthLookAndFeelRoche.class.getResourceAsStream(SYNTH_FILE);
        if (in == null) {
            // getResourceAsStream returns null instead of throwing, so a missing file becomes an
            // IOException here.
            throw new IOException("Missing resource " + SYNTH_FILE);
        }
        try {
            // The class argument is the base for resolving paths named inside the Synth file.
            load(in, SynthLookAndFeelRoche.class);
        } finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
    }

    /**
     * Makes this the look and feel of the application. A failure is logged and leaves the look and
     * feel as it was.
     */
    public static void init() {
        try {
            UIManager.setLookAndFeel(new SynthLookAndFeelRoche());
        } catch (final Exception e) {
            LOG.error("Cannot set the look and feel: " + e.getMessage(), e);
        }
    }

    /**
     * Looks up again the styles of the component and its children, e.g. after names changed, and
     * repaints them.
     *
     * @param root top of the components to update
     */
    public static void updateStyles(final Component root) {
        SynthLookAndFeel.updateStyles(root);
        root.repaint();
    }

    @Override
    public String getName() {
        return "Roche";
    }

    @Override
    public String getID() {
        return "Roche";
    }

    @Override
    public String getDescription() {
        return "Roche Synth look and feel";
    }

    /** Adds the defaults the application reads from UIManager directly. */
    @Override
    public UIDefaults getDefaults() {
        final UIDefaults defaults = super.getDefaults();
        // UIResource values mark these as look-and-feel defaults. Swing replaces them on a
        // look-and-feel change and never overwrites values a component set itself.
        defaults.put("Table.foreground", new ColorUIResource(Color.BLACK));
        defaults.put("Table.selectionForeground", new ColorUIResource(Color.WHITE));
        defaults.put("TableHeader.cellBorder", new BorderUIResource.LineBorderUIResource(BORDER));
        defaults.put("Table.focusCellHighlightBorder", new BorderUIResource.LineBorderUIResource(FOCUS));
        // The property is true only for "true", case ignored. It is read on each call, so set it
        // before installing this look and feel.
        defaults.put("Tree.rendererFillBackground", Boolean.getBoolean(FULL_TREE_CELL_BACKGROUND_PROPERTY));
        return defaults;
    }
}
