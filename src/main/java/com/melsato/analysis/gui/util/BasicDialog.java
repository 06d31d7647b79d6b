package com.melsato.analysis.gui.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

/**
 * A dialog around a content component with a row of buttons below it. {@link #addOK} runs its
 * action, marks the dialog as confirmed and closes it; {@link #addCancel} and the window's close
 * button (or Escape) close it unconfirmed; {@link #addButton} runs its action and closes it
 * unconfirmed. {@link #showIt} shows the dialog and, for a modal dialog, returns once it is
 * closed; {@link #isClickedOK()} then tells how it was closed.
 */
public class BasicDialog extends JDialog {
    private static final Resources RESOURCES = ResourceFactory.get(BasicDialog.class);

    /** {@link #showIt} placement: at the mouse pointer (0: centred on the owner). */
    public static final int PLACE_AT_MOUSE = 1;

    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private boolean clickedOK = false;

    /**
     * @param owner   the owning frame or dialog; may be null
     * @param title   the dialog title
     * @param content the component shown above the buttons
     * @param modal   whether the dialog blocks input to other windows while shown
     */
    public BasicDialog(Window owner, String title, JComponent content, boolean modal) {
        // A modal dialog blocks every window of the application, not only its owner.
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        // The close button disposes the dialog without touching the OK flag, so it stays false
        // unless set.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        if (content != null) {
            main.add(content, BorderLayout.CENTER);
        }
        main.add(buttons, BorderLayout.SOUTH);
        setContentPane(main);

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "basicDialogCancel");
        getRootPane().getActionMap().put("basicDialogCancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Escape clears the flag even after setClickedOK(true).
                clickedOK = false;
                takeDown();
            }
        });
    }

    /**
     * Adds the OK button, which is also the default button.
     *
     * @param okAction run before the dialog closes; may be null. Its name, if any, labels the
     *                 button.
     * @return the button
     */
    public JButton addOK(final Action okAction) {
        JButton button = makeButton(okAction, RESOURCES.getString("OK"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The action runs first; if it throws, the dialog stays open and the flag is
                // unchanged.
                if (okAction != null) {
                    okAction.actionPerformed(e);
                }
                clickedOK = true;
                takeDown();
            }
        });
        buttons.add(button);
        // Enter presses this button while the dialog has focus.
        getRootPane().setDefaultButton(button);
        return button;
    }

    /**
     * Adds a Cancel button, which closes the dialog unconfirmed.
     */
    public JButton addCancel() {
        JButton button = new JButton(RESOURCES.getString("Cancel"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clickedOK = false;
                takeDown();
            }
        });
        buttons.add(button);
        return button;
    }

    /**
     * Adds a button that runs action and then closes the dialog unconfirmed.
     */
    public JButton addButton(final Action action) {
        // The action is required here: it is called without a null check.
        JButton button = makeButton(action, null);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                action.actionPerformed(e);
                clickedOK = false;
                takeDown();
            }
        });
        buttons.add(button);
        return button;
    }

    private static JButton makeButton(Action action, String defaultText) {
        JButton button = new JButton(defaultText);
        if (action != null) {
            Object name = action.getValue(Action.NAME);
            if (name != null) {
                button.setText(name.toString());
            }
            Object icon = action.getValue(Action.SMALL_ICON);
            // Only an Icon value is used; anything else is ignored.
            if (icon instanceof Icon) {
                button.setIcon((Icon) icon);
            }
            Object tip = action.getValue(Action.SHORT_DESCRIPTION);
            if (tip != null) {
                button.setToolTipText(tip.toString());
            }
        }
        return button;
    }

    /**
     * Sizes and shows the dialog. A modal dialog returns only after it is closed.
     *
     * @param placement 0 to centre the dialog on the owner, or {@link #PLACE_AT_MOUSE}
     */
    public void showIt(int placement) {
        // Packing first gives the size that placement relies on.
        pack();
        if (placement == PLACE_AT_MOUSE) {
            placeAtMouse();
        } else {
            // A null owner centres the dialog on the screen.
            setLocationRelativeTo(getOwner());
        }
        setVisible(true);
    }

    private void placeAtMouse() {
        PointerInfo pointer = MouseInfo.getPointerInfo();
        // getPointerInfo returns null when there is no mouse.
        if (pointer == null) {
            setLocationRelativeTo(getOwner());
            return;
        }
        Point p = pointer.getLocation();
        GraphicsConfiguration gc = pointer.getDevice().getDefaultConfiguration();
        Rectangle screen = gc.getBounds();
        Dimension size = getSize();
        // Centred on the pointer but kept on the pointer's screen. With screen x 0 and width 1920,
        // dialog width 400 and pointer 1900, x is min(1700, 1520) = 1520.
        int x = Math.max(screen.x, Math.min(p.x - size.width / 2, screen.x + screen.width - size.width));
        int y = Math.max(screen.y, Math.min(p.y - size.height / 2, screen.y + screen.height - size.height));
        setLocation(x, y);
    }

    public boolean isClickedOK() {
        return clickedOK;
    }

    public void setClickedOK(boolean clickedOK) {
        this.clickedOK = clickedOK;
    }

    /**
     * Hides and disposes of the dialog without touching the OK flag.
     */
    public void takeDown() {
        // Leaves clickedOK as it is; disposing makes a modal showIt return.
        setVisible(false);
        dispose();
    }
}
