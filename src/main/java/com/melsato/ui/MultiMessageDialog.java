package com.melsato.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The message of an option pane that lists several messages (warnings, errors): a header line,
 * an optional description and a scrolling list. A maximum size set on it bounds the whole
 * message, the list scrolling within.
 */
public class MultiMessageDialog extends JPanel {

    private static final long serialVersionUID = -7630151049316598147L;

    private static final int MIN_LIST_WIDTH = 300;

    public MultiMessageDialog() {
        // Leave an 8-pixel vertical gap between the header and the list.
        super(new BorderLayout(0, 8));
    }

    /**
     * Shows a message box listing the messages.
     *
     * @param parent      parent component, may be null
     * @param notice      header line
     * @param description text between header and list; may be empty
     * @param messages    the messages
     * @param title       window title
     * @param messageType a {@link JOptionPane} message type
     */
    public void showMessageDialog(final Component parent, final String notice, final String description,
                                  final String[] messages, final String title, final int messageType) {
        layoutMessages(notice, description, messages);
        // The option pane is modal and returns only when the box is closed.
        JOptionPane.showMessageDialog(parent, this, title, messageType);
    }

    /**
     * Shows a message box with a header and one (possibly long, possibly HTML) message.
     *
     * @param parent      parent component, may be null
     * @param header      header line
     * @param message     the message; HTML when it starts with {@code <html>}
     * @param title       window title
     * @param messageType a {@link JOptionPane} message type
     */
    public void showMessageDialog(final Component parent, final String header, final String message,
                                  final String title, final int messageType) {
        // Clearing first lets one instance serve successive dialogs.
        removeAll();
        add(createLabel(header, true), BorderLayout.NORTH);
        final JLabel text = new JLabel(message);
        text.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        text.setVerticalAlignment(JLabel.TOP);
        // The scroll pane lets a long message scroll when a maximum size bounds the panel.
        add(new JScrollPane(text), BorderLayout.CENTER);
        JOptionPane.showMessageDialog(parent, this, title, messageType);
    }

    /**
     * Asks a yes/no question about the listed messages.
     *
     * @param parent      parent component, may be null
     * @param question    header line, the question
     * @param description text between question and list; may be empty
     * @param messages    the messages
     * @param title       window title
     * @param messageType a {@link JOptionPane} message type
     * @return {@link JOptionPane#YES_OPTION}, {@link JOptionPane#NO_OPTION} or
     *         {@link JOptionPane#CLOSED_OPTION}
     */
    public int showConfirmDialog(final Component parent, final String question, final String description,
                                 final String[] messages, final String title, final int messageType) {
        layoutMessages(question, description, messages);
        return JOptionPane.showConfirmDialog(parent, this, title, JOptionPane.YES_NO_OPTION, messageType);
    }

    /**
     * The preferred size, kept within the maximum size when one was set.
     */
    @Override
    public Dimension getPreferredSize() {
        final Dimension preferred = super.getPreferredSize();
        if (isMaximumSizeSet()) {
            final Dimension max = getMaximumSize();
            // Each dimension is clipped on its own, so only the dimension too large shrinks.
            return new Dimension(Math.min(preferred.width, max.width), Math.min(preferred.height, max.height));
        }
        return preferred;
    }

    private void layoutMessages(final String header, final String description, final String[] messages) {
        removeAll();
        final JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(createLabel(header, true));
        if (description != null && !description.isEmpty()) {
            top.add(createLabel(description, false));
        }
        add(top, BorderLayout.NORTH);

        // A null array shows an empty list.
        final JList<String> list = new JList<String>(messages == null ? new String[0] : messages);
        // Visible rows stay between 3 and 12. For example, 1 message gives 3 rows, and 20 messages
        // give 12 with scrolling.
        list.setVisibleRowCount(Math.min(12, Math.max(3, messages == null ? 0 : messages.length)));
        final JScrollPane scroller = new JScrollPane(list);
        final Dimension listSize = scroller.getPreferredSize();
        // Only the width is raised to the minimum; the height stays as computed.
        if (listSize.width < MIN_LIST_WIDTH) {
            scroller.setPreferredSize(new Dimension(MIN_LIST_WIDTH, listSize.height));
        }
        add(scroller, BorderLayout.CENTER);
    }

    private static JLabel createLabel(final String text, final boolean bold) {
        final JLabel label = new JLabel(text == null ? "" : text);
        // In the vertical BoxLayout, the labels line up at the left only with left alignment.
        label.setAlignmentX(LEFT_ALIGNMENT);
        // The font may be null before the label is displayed.
        if (bold && label.getFont() != null) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        return label;
    }
}
