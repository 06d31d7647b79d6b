/*
 * Lays a form in the default layer of this layered pane and draws validation icons in the palette
 * layer above it. Each new result in the model, each resize of the form and each layout pass
 * rebuilds the icons from scratch. A rebuild first removes every label in the icon layer. It then
 * walks the form's component tree depth-first and places a label over the lower left corner of
 * each visible field whose message keys select at least one message. Preferred and minimum sizes
 * come from the form plus this pane's insets.
 */
package com.melsato.ui.builder;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationMessage;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.view.ValidationComponentUtils;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * Wraps a form and marks each field that has a validation message with a small error or warning
 * icon at its lower left corner. Fields are matched to messages by the message keys set with
 * {@link ValidationComponentUtils#setMessageKey(JComponent, Object)}; the icon's tool tip is the
 * message text. The marks follow every change of the result model.
 */
public class IconFeedbackPanel extends JLayeredPane {

    private static final long serialVersionUID = -4562319387052271542L;

    /**
     * Icons live in a layer above the form so they paint over the fields; updateFeedback clears
     * this whole layer, so anything else added to it would be removed too.
     */
    private static final Integer FEEDBACK_LAYER = JLayeredPane.PALETTE_LAYER;

    private final ValidationResultModel model;
    private final JComponent content;

    /**
     * @param model   validation result to show
     * @param content the form
     */
    public IconFeedbackPanel(final ValidationResultModel model, final JComponent content) {
        this.model = model;
        this.content = content;
        add(content, JLayeredPane.DEFAULT_LAYER);
        // Registered for the result property only, so every new result redraws the marks without
        // callers asking for it.
        model.addPropertyChangeListener(ValidationResultModel.PROPERTY_RESULT, new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                updateFeedback();
            }
        });
        // A resize moves the fields, and the icon positions are computed from field bounds, so
        // they must be recomputed.
        content.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                updateFeedback();
            }
        });
        // Marks a result that already exists when the panel is built.
        updateFeedback();
    }

    @Override
    public Dimension getPreferredSize() {
        // An explicitly set size wins; otherwise a form of 200x100 inside insets of 5 on every
        // side gives 210x110.
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        return addInsets(this.content.getPreferredSize());
    }

    @Override
    public Dimension getMinimumSize() {
        if (isMinimumSizeSet()) {
            return super.getMinimumSize();
        }
        return addInsets(this.content.getMinimumSize());
    }

    private Dimension addInsets(final Dimension size) {
        final Insets insets = getInsets();
        return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
    }

    @Override
    public void doLayout() {
        final Insets insets = getInsets();
        // Children of this layered pane are placed by hand here, so the form is stretched over the
        // whole area inside the insets.
        this.content.setBounds(insets.left, insets.top, getWidth() - insets.left - insets.right,
                getHeight() - insets.top - insets.bottom);
        // The form is laid out before the icons are placed, so they are computed from the fields'
        // current bounds.
        this.content.validate();
        updateFeedback();
    }

    private void updateFeedback() {
        // Clearing first means a field whose messages went away loses its icon on the next call.
        for (final Component c : getComponentsInLayer(FEEDBACK_LAYER.intValue())) {
            remove(c);
        }
        final ValidationResult result = this.model.getResult();
        // A null or message-free result leaves only the emptied layer.
        if (result != null && result.hasMessages()) {
            addFeedback(this.content, result);
        }
        repaint();
    }

    private void addFeedback(final Container container, final ValidationResult result) {
        for (final Component child : container.getComponents()) {
            // A hidden component and its whole subtree are skipped, so no icon marks a field that
            // cannot be seen.
            if (!child.isVisible()) {
                continue;
            }
            if (child instanceof JComponent) {
                final JComponent field = (JComponent) child;
                final Object[] keys = ValidationComponentUtils.getMessageKeys(field);
                if (keys != null && keys.length > 0) {
                    // The sub-result keeps only the messages filed under one of this field's keys.
                    final ValidationResult fieldResult = result.subResult(keys);
                    if (fieldResult.hasMessages()) {
                        addIcon(field, fieldResult);
                    }
                }
            }
            // A JComponent is also a Container, so a field that got an icon is still searched for
            // nested fields with their own keys.
            if (child instanceof Container) {
                addFeedback((Container) child, result);
            }
        }
    }

    private void addIcon(final JComponent field, final ValidationResult fieldResult) {
        final Severity severity = fieldResult.getSeverity();
        final Icon icon = ValidationResultViewFactory.getSmallIcon(severity);
        // A severity without a small icon gets no mark at all.
        if (icon == null) {
            return;
        }
        final JLabel label = new JLabel(icon);
        final StringBuilder tip = new StringBuilder();
        // All messages of the field are joined with line breaks into one tool tip.
        for (final ValidationMessage message : fieldResult.getMessages()) {
            if (tip.length() > 0) {
                tip.append('\n');
            }
            tip.append(message.formattedText());
        }
        label.setToolTipText(tip.toString());
        // The labels are children of this pane, not of the form, so the field's lower left corner
        // is converted from its parent's coordinates into this pane's.
        final Point corner = SwingUtilities.convertPoint(field.getParent(), field.getX(),
                field.getY() + field.getHeight(), this);
        final int w = icon.getIconWidth();
        final int h = icon.getIconHeight();
        // With an 8x8 icon and the corner at (20,50), the label spans x 16 to 23 and y 43 to 50,
        // centred on the field's left edge with its last row just below the field.
        label.setBounds(corner.x - w / 2, corner.y - h + 1, w, h);
        add(label, FEEDBACK_LAYER);
    }
}
