package com.melsato.analysis.gui.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * A panel with a title line above a content area. The content area has a thin line border, which
 * {@link #removeBorder()} takes away.
 */
public class TitledPanel extends MarginPanel {
    /**
     * One border instance is shared by every panel. removeBorder only unsets it on this panel's
     * content area.
     */
    private static final Border CONTENT_BORDER = BorderFactory.createLineBorder(Color.GRAY);

    private final boolean scrollable;
    /**
     * A single space keeps the label's height when there is no title. setTitle maps null or empty
     * to it and getTitle maps it back to "", so a title of exactly " " reads back as "".
     */
    private final JLabel titleLabel = new JLabel(" ");
    private final JPanel contentArea = new JPanel(new BorderLayout());

    /**
     * @param scrollable put the content into a scroll pane
     * @param margin     the empty margin around title and content
     */
    public TitledPanel(boolean scrollable, Insets margin) {
        super(margin);
        this.scrollable = scrollable;
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        contentArea.setOpaque(false);
        contentArea.setBorder(CONTENT_BORDER);
        add(titleLabel, BorderLayout.NORTH);
        add(contentArea, BorderLayout.CENTER);
    }

    public void setTitle(String title) {
        titleLabel.setText(title == null || title.length() == 0 ? " " : title);
    }

    public String getTitle() {
        String t = titleLabel.getText();
        return " ".equals(t) ? "" : t;
    }

    /**
     * Replaces the content shown below the title.
     */
    public void setContent(JComponent content) {
        contentArea.removeAll();
        if (content != null) {
            // With scrollable set, every call wraps the content in a new scroll pane. removeAll
            // has already dropped the previous one.
            contentArea.add(scrollable ? new JScrollPane(content) : content, BorderLayout.CENTER);
        }
        // The content can change after the panel is shown, so it is laid out and painted again.
        contentArea.revalidate();
        contentArea.repaint();
    }

    /**
     * Removes the line around the content area.
     */
    public void removeBorder() {
        contentArea.setBorder(null);
    }
}
