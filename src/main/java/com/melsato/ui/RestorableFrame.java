package com.melsato.ui;

import com.melsato.Configuration;
import com.melsato.ui.builder.BuilderException;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owner of an application frame whose position, size and maximised state are kept in the user's
 * settings between runs. The frame is made on the first {@link #getFrame()}; it does nothing by
 * itself when the user closes it (a window listener decides), and {@link #close()} saves its
 * bounds and disposes it.
 * <p>
 * Bounds are stored as "x,y,width,height" under the bounds key, the extended state as an integer
 * under the state key. Without saved bounds (or when they no longer fit on any screen) the frame
 * takes the given fraction of the screen, centred.
 */
public abstract class RestorableFrame {

    private static final Log LOG = LogFactory.getLog(RestorableFrame.class);

    private final Configuration config;
    private final Image icon;
    private final String title;
    private final String boundsKey;
    private final String extendedStateKey;
    private final double defaultSizeFactor;

    private JFrame frame;
    /** Bounds of the frame in the normal (not maximised) state. */
    private Rectangle normalBounds;

    /**
     * @param config            settings holding the frame state; may be null (nothing kept)
     * @param icon              frame icon, may be null
     * @param title             frame title
     * @param boundsKey         settings key of the bounds
     * @param extendedStateKey  settings key of the extended (maximised) state
     * @param defaultSizeFactor fraction of the screen size used when no bounds are saved
     */
    protected RestorableFrame(final Configuration config, final Image icon, final String title,
                              final String boundsKey, final String extendedStateKey,
                              final double defaultSizeFactor) {
        this.config = config;
        this.icon = icon;
        this.title = title;
        this.boundsKey = boundsKey;
        this.extendedStateKey = extendedStateKey;
        this.defaultSizeFactor = defaultSizeFactor;
    }

    /**
     * @return the frame, made and placed on the first call
     * @throws BuilderException when no frame can be made (no display)
     */
    public JFrame getFrame() throws BuilderException {
        // If there is no display, the frame stays null, so a later call tries again.
        if (this.frame == null) {
            try {
                this.frame = createFrame();
            } catch (HeadlessException e) {
                throw new BuilderException("Cannot create the window '" + this.title + "': no display", e);
            }
        }
        return this.frame;
    }

    /**
     * Saves the frame's bounds and state, then disposes of it.
     */
    public void close() {
        if (this.frame == null) {
            return;
        }
        // The state is saved before dispose, while the frame still has its bounds. The field is
        // cleared so the next getFrame builds a new frame from the saved settings.
        saveState();
        this.frame.setVisible(false);
        this.frame.dispose();
        this.frame = null;
    }

    private JFrame createFrame() {
        final JFrame f = new JFrame(this.title);
        if (this.icon != null) {
            f.setIconImage(this.icon);
        }
        // Closing from the title bar does nothing by itself. The owner must call close() for the
        // state to be saved.
        f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        final Rectangle saved = parseBounds(getItem(this.boundsKey));
        // Bounds saved on a screen that is no longer attached fail isOnScreen and fall back to the
        // default.
        if (saved != null && isOnScreen(saved)) {
            f.setBounds(saved);
        } else {
            f.setBounds(defaultBounds());
        }
        // normalBounds is taken before maximising, so the restored size is what gets saved even
        // when the frame closes maximised.
        this.normalBounds = f.getBounds();

        final int state = parseState(getItem(this.extendedStateKey));
        // Either maximised bit restores the frame fully maximised. An iconified state is never
        // restored.
        if ((state & Frame.MAXIMIZED_BOTH) != 0) {
            f.setExtendedState(Frame.MAXIMIZED_BOTH);
        }

        f.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                rememberNormalBounds(f);
            }

            @Override
            public void componentMoved(final ComponentEvent e) {
                rememberNormalBounds(f);
            }
        });
        return f;
    }

    private void rememberNormalBounds(final JFrame f) {
        // Events fired while maximised are ignored, so the last normal bounds survive a maximise.
        if (f.getExtendedState() == Frame.NORMAL) {
            this.normalBounds = f.getBounds();
        }
    }

    private void saveState() {
        if (this.config == null) {
            return;
        }
        // This catches a last move or resize whose event has not arrived yet.
        rememberNormalBounds(this.frame);
        final Rectangle b = this.normalBounds != null ? this.normalBounds : this.frame.getBounds();
        try {
            // Stored as, for example, "100,50,1200,800".
            this.config.saveItem(this.boundsKey, b.x + "," + b.y + "," + b.width + "," + b.height);
            // The mask keeps iconified out of the saved value: MAXIMIZED_BOTH when maximised, 0
            // when normal.
            this.config.saveItem(this.extendedStateKey,
                    Integer.toString(this.frame.getExtendedState() & Frame.MAXIMIZED_BOTH));
        } catch (RuntimeException e) {
            LOG.warn("Cannot save the window state", e);
        }
    }

    private String getItem(final String key) {
        if (this.config == null || key == null) {
            return null;
        }
        try {
            return this.config.getItem(key);
        } catch (RuntimeException e) {
            LOG.warn("Cannot read setting " + key, e);
            return null;
        }
    }

    private Rectangle defaultBounds() {
        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // A factor outside (0, 1] falls back to 0.8. A 1920x1080 screen at 0.8 gives 1536x864 at
        // (192, 108).
        final double factor = this.defaultSizeFactor > 0 && this.defaultSizeFactor <= 1 ? this.defaultSizeFactor : 0.8d;
        final int width = (int) (screen.width * factor);
        final int height = (int) (screen.height * factor);
        return new Rectangle((screen.width - width) / 2, (screen.height - height) / 2, width, height);
    }

    private static boolean isOnScreen(final Rectangle bounds) {
        // The bounds count as on screen when some device shows at least 100x50 of them and their
        // top edge is not above that device's top.
        for (final GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            final GraphicsConfiguration gc = device.getDefaultConfiguration();
            final Rectangle visible = gc.getBounds().intersection(bounds);
            // At least a good part of the title bar must be reachable.
            if (visible.width >= 100 && visible.height >= 50 && bounds.y >= gc.getBounds().y) {
                return true;
            }
        }
        return false;
    }

    static Rectangle parseBounds(final String value) {
        if (value == null) {
            return null;
        }
        // Spaces around commas are allowed, as in " 10 , 20,300,200 ". Negative x and y are
        // accepted for screens left of or above the primary one. Width and height must be
        // positive.
        final String[] parts = value.trim().split("\\s*,\\s*");
        if (parts.length != 4) {
            return null;
        }
        try {
            final Rectangle r = new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            return r.width > 0 && r.height > 0 ? r : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parseState(final String value) {
        if (value == null) {
            return Frame.NORMAL;
        }
        try {
            // Any integer is accepted here; only its maximised bits are used later.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return Frame.NORMAL;
        }
    }
}
