package com.melsato.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.melsato.xml.XMLUtilities;

/**
 * Static Swing helpers shared by the views. Its bundle ({@code com/melsato/ui/UIUtilities.properties})
 * is the common bundle reached through {@code ResourceFactory.get(UIUtilities.class)} and searched
 * last by every other class (keys {@code OK}, {@code Cancel}, {@code Close}).
 */
public final class UIUtilities {

    private static final Log LOG = LogFactory.getLog(UIUtilities.class);

    private static final String PROMPT_SUFFIX = ": ";
    private static final String ELLIPSIS = "...";

    /** Width of the buttons of the main window's global tool bar. */
    private static final int GLOBAL_BUTTON_WIDTH = 72;

    private UIUtilities() {
    }

    /**
     * Builds the {@link Action} property map of an action. Null values are left out, as is an
     * undefined mnemonic.
     *
     * @param name             {@link Action#NAME}
     * @param shortDescription {@link Action#SHORT_DESCRIPTION} (tool tip)
     * @param longDescription  {@link Action#LONG_DESCRIPTION}
     * @param icon             {@link Action#SMALL_ICON}
     * @param actionCommandKey {@link Action#ACTION_COMMAND_KEY}
     * @param accelerator      {@link Action#ACCELERATOR_KEY}
     * @param mnemonic         {@link Action#MNEMONIC_KEY}; {@link KeyEvent#VK_UNDEFINED} for none
     * @param selected         {@link Action#SELECTED_KEY}, the initial state of a toggle action
     * @return a new, modifiable map
     */
    public static Map<String, Object> fillActionProperties(final String name,
                                                           final String shortDescription,
                                                           final String longDescription,
                                                           final Icon icon,
                                                           final String actionCommandKey,
                                                           final KeyStroke accelerator,
                                                           final int mnemonic,
                                                           final boolean selected) {
        // Holds at most 8 entries. Capacity 12 at load factor 0.75 allows 9 before a rehash.
        final Map<String, Object> properties = new HashMap<String, Object>(12);
        putIfNotNull(properties, Action.NAME, name);
        putIfNotNull(properties, Action.SHORT_DESCRIPTION, shortDescription);
        putIfNotNull(properties, Action.LONG_DESCRIPTION, longDescription);
        putIfNotNull(properties, Action.SMALL_ICON, icon);
        putIfNotNull(properties, Action.ACTION_COMMAND_KEY, actionCommandKey);
        putIfNotNull(properties, Action.ACCELERATOR_KEY, accelerator);
        if (mnemonic != KeyEvent.VK_UNDEFINED) {
            properties.put(Action.MNEMONIC_KEY, Integer.valueOf(mnemonic));
        }
        // Always set, even when false, so a toggle button built from the action starts in a known
        // state.
        properties.put(Action.SELECTED_KEY, Boolean.valueOf(selected));
        return properties;
    }

    private static void putIfNotNull(final Map<String, Object> map, final String key, final Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * @return the frame that holds the source of the event (following pop-up menus to their
     *         invoker), else the frame of the focused window, else null
     */
    public static Frame getFrame(final ActionEvent event) {
        Object source = event == null ? null : event.getSource();
        // Walks outward from the event source. A pop-up menu is not a child of the frame, so its
        // invoker is followed instead of its parent.
        while (source instanceof Component) {
            final Component component = (Component) source;
            if (component instanceof Frame) {
                return (Frame) component;
            }
            if (component instanceof JPopupMenu) {
                source = ((JPopupMenu) component).getInvoker();
            } else {
                final Container parent = component.getParent();
                // A window without a parent continues to its owner, so a dialog leads to the frame
                // that owns it.
                source = parent != null ? parent
                        : (component instanceof Window ? ((Window) component).getOwner() : null);
            }
        }
        // Fallback when the source is not a component or its chain holds no frame.
        final Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        for (Window w = active; w != null; w = w.getOwner()) {
            if (w instanceof Frame) {
                return (Frame) w;
            }
        }
        return null;
    }

    /**
     * Gives a button of the main window's vertical tool bar its look: text centred under the
     * icon, a common width and no focus painting.
     *
     * @return the same button
     */
    public static JButton adjustRocheGlobalButton(final JButton button) {
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setMargin(new Insets(2, 2, 2, 2));
        button.setFocusPainted(false);
        final Dimension size = button.getPreferredSize();
        // Width is at least 72 and height is kept. A 50-pixel button becomes 72, a 90-pixel one
        // stays 90. The minimum is set too, so layouts cannot shrink it.
        final Dimension fixed = new Dimension(Math.max(size.width, GLOBAL_BUTTON_WIDTH), size.height);
        button.setPreferredSize(fixed);
        button.setMinimumSize(fixed);
        return button;
    }

    /**
     * Gives a small tool bar button its look: icon only (the name stays as tool tip when the
     * action has no description) and a narrow margin.
     *
     * @return the same button
     */
    public static JButton adjustRocheSmallButton(final JButton button) {
        // Buttons without an icon keep their text, else they would be blank.
        if (button.getIcon() != null) {
            // An existing tool tip is never replaced.
            if (button.getToolTipText() == null && button.getText() != null && !button.getText().isEmpty()) {
                button.setToolTipText(button.getText());
            }
            // Keeps the action's NAME from putting the text back when the action's properties
            // change later.
            button.setHideActionText(true);
            button.setText(null);
        }
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setFocusPainted(false);
        return button;
    }

    /**
     * Binds the action's accelerator on the whole window of the root pane.
     */
    public static void assignAccelerator(final JRootPane rootPane, final Action action) {
        if (rootPane == null || action == null) {
            return;
        }
        final Object accelerator = action.getValue(Action.ACCELERATOR_KEY);
        if (!(accelerator instanceof KeyStroke)) {
            LOG.warn("Action without accelerator: " + action.getValue(Action.NAME));
            return;
        }
        // Without a name, the action object itself is the key. Two actions with the same name
        // share a key, so the later one wins.
        Object key = action.getValue(Action.NAME);
        if (key == null || "".equals(key)) {
            key = action;
        }
        // WHEN_IN_FOCUSED_WINDOW makes the key work wherever the focus is inside the window.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) accelerator, key);
        rootPane.getActionMap().put(key, action);
    }

    /**
     * Scrolls the table's viewport so that the cell is in the middle of the visible area (as far
     * as the table size allows).
     */
    public static void scrollToCenter(final JTable table, final int row, final int column) {
        if (table == null || !(table.getParent() instanceof JViewport)) {
            return;
        }
        // An out-of-range cell leaves the view where it is.
        if (row < 0 || row >= table.getRowCount() || column < 0 || column >= table.getColumnCount()) {
            return;
        }
        final JViewport viewport = (JViewport) table.getParent();
        final Rectangle cell = table.getCellRect(row, column, true);
        final Rectangle view = viewport.getViewRect();
        final Dimension extent = viewport.getExtentSize();
        final Dimension size = table.getSize();

        // Centres the cell. A cell at x 400, 100 wide, in a 300-wide view gives 400 + 50 - 150 =
        // 300.
        int x = cell.x + cell.width / 2 - extent.width / 2;
        int y = cell.y + cell.height / 2 - extent.height / 2;
        // Clamped to 0 .. size - extent. When the table is smaller than the view, this gives 0.
        x = Math.max(0, Math.min(x, size.width - extent.width));
        y = Math.max(0, Math.min(y, size.height - extent.height));
        // The horizontal position is kept when the cell is already visible across.
        if (cell.x >= view.x && cell.x + cell.width <= view.x + view.width) {
            x = view.x;
        }
        viewport.setViewPosition(new java.awt.Point(x, y));
    }

    /**
     * @return the label followed by ": " (unchanged when it already ends with a colon)
     */
    public static String toPrompt(final String label) {
        if (label == null) {
            // Null gives the suffix alone.
            return PROMPT_SUFFIX;
        }
        final String trimmed = label.trim();
        // The label is trimmed first, so "Name " gives "Name: " and "Name:" gives "Name: ".
        if (trimmed.endsWith(":")) {
            return trimmed + ' ';
        }
        return trimmed + PROMPT_SUFFIX;
    }

    /**
     * @return the text followed by "..." (unchanged when it already ends so)
     */
    public static String toEllipsis(final String text) {
        if (text == null) {
            return ELLIPSIS;
        }
        // The single ellipsis character also counts as already ending so.
        return text.endsWith(ELLIPSIS) || text.endsWith("\u2026") ? text : text + ELLIPSIS;
    }

    /**
     * Turns plain text into HTML for tool tips and labels, escaped as {@link XMLUtilities#toHTML}
     * does. Text that is already HTML is returned as it is.
     */
    public static String toHTML(final String text) {
        // Case-insensitive check of the first six characters. Leading blanks before "<html>" are
        // not recognised.
        if (text != null && text.regionMatches(true, 0, "<html>", 0, 6)) {
            return text;
        }
        return "<html>" + XMLUtilities.toHTML(text) + "</html>";
    }

    /**
     * @return the colour as an HTML value, {@code #rrggbb}
     */
    public static String toHTMLval(final Color color) {
        if (color == null) {
            return "#000000";
        }
        // Alpha is dropped. Color(255, 128, 0) gives "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Reports an error that stops the application, before any main window exists: it is logged,
     * and shown in a message box when a display is available (else written to standard error).
     *
     * @param e       the cause
     * @param title   title of the message box
     * @param message text for the user; the cause's message is appended
     */
    public static void presentExceptionError(final Throwable e, final String title, final String message) {
        LOG.error(message, e);
        // Empty when there is no cause or the cause has no message; then only the message is
        // shown.
        final String detail = e == null || e.getMessage() == null ? "" : e.getMessage();
        final String text = detail.isEmpty() ? message : message + "\n" + detail;
        // A message box cannot be created without a display.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + text);
            return;
        }
        final Runnable show = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
            }
        };
        // invokeAndWait must not be called on the event dispatch thread, so the box is shown
        // directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                // Waits for the user to close the box, so the caller does not stop the application
                // first.
                SwingUtilities.invokeAndWait(show);
            } catch (InterruptedException ie) {
                // Keeps the interrupt status for the caller. The box may not have been shown.
                Thread.currentThread().interrupt();
            } catch (java.lang.reflect.InvocationTargetException ite) {
                LOG.error("Cannot show the error message", ite.getCause());
                // The box could not be shown, so the text still reaches standard error.
                System.err.println(title + ": " + text);
            }
        }
    }
}
