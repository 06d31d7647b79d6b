package com.melsato.ui;

import com.melsato.ui.action.ActionBarFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A dialog showing one form above a button bar, OK and Cancel by default. After a modal
 * {@code setVisible(true)} returns, {@link #isCommitted()} tells whether the user pressed OK.
 * <p>
 * Subclasses may offer other buttons by overriding {@link #getButtonBarElements()}, typically
 * with {@link ActionBarFactory} and the {@link #closeAction}; the bar is built when the form is
 * added (or at the latest when the dialog is shown), never during construction.
 */
public class StandardDialog extends JDialog {

    private static final long serialVersionUID = 5102986356442411208L;

    /**
     * Button texts come from the common bundle keys "OK", "Cancel" and "Close". A missing key
     * shows the key itself.
     */
    private static final Resources COMMON = ResourceFactory.get(UIUtilities.class);

    /** The button bar's components, built by {@link #getButtonBarElements()}. */
    protected Component[] buttonBarElements;

    /** Closes the dialog without committing. */
    protected Action closeAction;

    private final Action okAction;
    private final Action cancelAction;
    private final JPanel formArea = new JPanel(new BorderLayout());
    private final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    private boolean buttonBarBuilt;
    private boolean committed;
    private Component initialFocus;

    /**
     * @param owner parent frame, may be null
     * @param title dialog title
     * @param modal whether setVisible(true) blocks until the dialog closes
     */
    public StandardDialog(final Frame owner, final String title, final boolean modal) {
        super(owner, title, modal);
        // The actions exist before any button bar is built, so an overriding getButtonBarElements
        // can use them. The bar is not built here because subclass fields are not yet set while
        // this constructor runs.
        this.okAction = finishAction("OK", true);
        this.cancelAction = finishAction("Cancel", false);
        this.closeAction = finishAction("Close", false);

        // Closing through the window frame disposes without setting committed, so it counts as not
        // committed.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(final WindowEvent e) {
                // requestFocusInWindow only takes effect once the window is displayable, hence the
                // request waits for windowOpened.
                if (StandardDialog.this.initialFocus != null) {
                    StandardDialog.this.initialFocus.requestFocusInWindow();
                }
            }
        });

        final JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(this.formArea, BorderLayout.CENTER);
        content.add(this.buttonBar, BorderLayout.SOUTH);
        setContentPane(content);
    }

    /**
     * Places the form in the dialog.
     *
     * @param form         the form
     * @param initialFocus component to get the focus when the dialog opens; null for the default
     */
    public void addForm(final JComponent form, final Component initialFocus) {
        // This replaces any earlier form. The button bar is still built only once, on the first
        // addForm or show.
        this.formArea.removeAll();
        this.formArea.add(form, BorderLayout.CENTER);
        this.initialFocus = initialFocus;
        buildButtonBar();
    }

    /**
     * @return true when the dialog was closed with OK
     */
    public boolean isCommitted() {
        return this.committed;
    }

    /**
     * Enables or disables the OK button.
     */
    public void setOkEnabled(final boolean enabled) {
        this.okAction.setEnabled(enabled);
    }

    /**
     * @return the components of the button bar; OK and Cancel by default. Overrides should cache
     *         the result in {@link #buttonBarElements}.
     */
    public Component[] getButtonBarElements() {
        if (this.buttonBarElements == null) {
            this.buttonBarElements = ActionBarFactory.create(ActionBarFactory.BarType.OkCancel,
                    new Action[] {this.okAction, this.cancelAction}, getRootPane());
        }
        return this.buttonBarElements;
    }

    /**
     * Showing the dialog sizes it to its content (within the screen) and centres it on its owner.
     */
    @Override
    public void setVisible(final boolean visible) {
        // This runs only on the hidden-to-shown transition. committed is reset so a reused dialog
        // starts uncommitted. pack comes before fitOnScreen, which caps the packed size, and
        // centring comes last so it uses the final size.
        if (visible && !isVisible()) {
            buildButtonBar();
            this.committed = false;
            pack();
            fitOnScreen();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }

    private void buildButtonBar() {
        if (this.buttonBarBuilt) {
            return;
        }
        // The flag is set before the overridable getButtonBarElements is called, so a reentrant
        // call cannot add the elements twice.
        this.buttonBarBuilt = true;
        final Component[] elements = getButtonBarElements();
        if (elements != null) {
            for (final Component element : elements) {
                this.buttonBar.add(element);
            }
        }
    }

    private void fitOnScreen() {
        final GraphicsConfiguration gc = getGraphicsConfiguration();
        if (gc == null) {
            return;
        }
        final Rectangle screen = gc.getBounds();
        final Dimension size = getSize();
        // This only ever shrinks. On a 1920x1080 screen the dialog is capped at 1728x972.
        final int width = Math.min(size.width, screen.width * 9 / 10);
        final int height = Math.min(size.height, screen.height * 9 / 10);
        if (width != size.width || height != size.height) {
            setSize(width, height);
        }
    }

    /** Action named by the common bundle's key that closes the dialog, committing or not. */
    private Action finishAction(final String key, final boolean commit) {
        return new AbstractAction(COMMON.getString(key)) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                finish(commit);
            }
        };
    }

    private void finish(final boolean commit) {
        // committed is set before setVisible(false), so it is already correct when a modal
        // setVisible(true) returns.
        this.committed = commit;
        setVisible(false);
        dispose();
    }
}
