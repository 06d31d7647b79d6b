package com.melsato.ui.about;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.action.ActionBarFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The modal "About" box: program title, version, copyright and the Java runtime in use.
 */
public class AboutDialog extends JDialog {

    private static final long serialVersionUID = 4725187620955003381L;

    /**
     * Common bundle, used here only for the OK button text.
     */
    private static final Resources COMMON = ResourceFactory.get(UIUtilities.class);

    private final String heading;

    /**
     * @param owner parent frame, may be null
     * @param title program title; also the heading of the box
     */
    public AboutDialog(final Frame owner, final String title) {
        super(owner, title, true);
        this.heading = title;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
    }

    /**
     * Shows the box and returns when the user closes it.
     *
     * @param versionLine e.g. "Version 1.0"
     * @param copyright   copyright notice
     */
    public void present(final String versionLine, final String copyright) {
        final JPanel text = new JPanel();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        final JLabel title = new JLabel(this.heading);
        if (title.getFont() != null) {
            // 1.3 times the label font's size, e.g. 12 pt becomes 15.6 pt.
            title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() * 1.3f));
        }
        text.add(title);
        text.add(new JLabel(versionLine));
        text.add(new JLabel(copyright));
        final JLabel environment = new JLabel(EnvironmentModel.getEnvironmentLine());
        environment.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        text.add(environment);

        final JPanel content = new JPanel(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // Without an owner, or when the owner has no icon images, the icon column is left out.
        final List<Image> icons = getOwner() != null ? getOwner().getIconImages() : null;
        if (icons != null && !icons.isEmpty()) {
            content.add(new JLabel(new ImageIcon(icons.get(0))), BorderLayout.WEST);
        }
        content.add(text, BorderLayout.CENTER);

        final Action close = new AbstractAction(COMMON.getString("OK")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        // As a Close bar, the single action becomes the root pane's default button and is also
        // bound to Escape, so Enter and Escape both close the box.
        for (final Component button : ActionBarFactory.create(ActionBarFactory.BarType.Close,
                new Action[] {close}, getRootPane())) {
            buttons.add(button);
        }
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        // pack sizes the dialog to its content before it is centred on the owner; setVisible then
        // blocks, as the dialog is modal, until the OK action or closing the window hides it.
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
