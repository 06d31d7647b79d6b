package com.melsato.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The splash screen's layout: header lines (the first one large), the splash image and a
 * progress component at the bottom.
 */
public class SplashContent extends JPanel {

    private static final long serialVersionUID = -2480417536190216385L;

    /**
     * @param headerLines title and further lines (version ...)
     * @param image       splash image, may be null
     * @param progress    progress component shown at the bottom, may be null
     */
    public SplashContent(final String[] headerLines, final Icon image, final Component progress) {
        // This gives a 6-pixel vertical gap between the header, the image and the progress
        // component.
        super(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));

        final JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        if (headerLines != null) {
            for (int i = 0; i < headerLines.length; i++) {
                // A null line gives an empty label row.
                final JLabel line = new JLabel(headerLines[i], SwingConstants.CENTER);
                line.setAlignmentX(CENTER_ALIGNMENT);
                final Font font = line.getFont();
                if (i == 0 && font != null) {
                    // The first line is bold at 1.5 times its size, so a 12 pt font becomes 18 pt.
                    line.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 1.5f));
                }
                header.add(line);
            }
        }
        add(header, BorderLayout.NORTH);

        if (image != null) {
            add(new JLabel(image, SwingConstants.CENTER), BorderLayout.CENTER);
        }
        if (progress != null) {
            add(progress, BorderLayout.SOUTH);
        }
    }

    /**
     * @return a centred label for progress text
     */
    public static JLabel createProgressLabel() {
        // A single space gives the label one line of height before any text arrives, so the layout
        // does not jump.
        final JLabel label = new JLabel(" ", SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        return label;
    }
}
