package com.melsato.ui;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A read-only HTML pane that reports activated links to {@link #hyperlink(String, Point)}.
 */
public abstract class HyperlinkPanel extends JEditorPane {

    private static final long serialVersionUID = -1180712869474385214L;

    /**
     * Last press or release point, used when a link is activated without a mouse event, e.g. from
     * the keyboard.
     */
    private Point lastMousePoint = new Point();

    public HyperlinkPanel() {
        setEditable(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                HyperlinkPanel.this.lastMousePoint = e.getPoint();
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                HyperlinkPanel.this.lastMousePoint = e.getPoint();
            }
        });
        addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(final HyperlinkEvent e) {
                // Entered and exited events are ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    final InputEvent input = e.getInputEvent();
                    // The stored point is copied, so a handler that changes its argument leaves
                    // the field untouched.
                    final Point point = input instanceof MouseEvent ? ((MouseEvent) input).getPoint()
                            : new Point(HyperlinkPanel.this.lastMousePoint);
                    // The href as written, relative links included, comes first. The resolved URL
                    // is used only without it, and an empty string when neither exists.
                    final String command = e.getDescription() != null ? e.getDescription()
                            : (e.getURL() != null ? e.getURL().toString() : "");
                    hyperlink(command, point);
                }
            }
        });
    }

    /**
     * Reacts on an activated link.
     *
     * @param command the link's href as written in the page
     * @param point   where the link was clicked, in this pane's coordinates
     */
    protected abstract void hyperlink(String command, Point point);
}
