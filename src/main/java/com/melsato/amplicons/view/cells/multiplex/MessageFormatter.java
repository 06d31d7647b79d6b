/*
 * Renders a description and a list of DiagnosticMessages as read-only HTML in a transparent,
 * borderless editor pane. updateMessage picks a bulleted list or a two-column table according to
 * the bulletedList flag. Both builders color Warning entries yellow and Error entries red. The
 * pane reports its own stored maximum size to layout managers.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.DiagnosticMessage;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;

public class MessageFormatter extends JEditorPane {
    /**
     * getMaximumSize returns this value, so layout managers see 450 by 300 until it is replaced.
     */
    private Dimension maximumSize = new Dimension(450, 300);
    /**
     * Read on each updateMessage call, so changing it affects only the next update.
     */
    private boolean bulletedList = true;

    public MessageFormatter() {
        // The text/html content type makes setText parse the built strings as HTML.
        super("text/html", "");
        setEditable(false);
        setBorder(BorderFactory.createEmptyBorder());
        setOpaque(false);
        setPreferredSize(new Dimension(200, 100));
    }

    public final void updateMessage(String messageDescription, DiagnosticMessage[] messages) {
        // With no messages, only the description is shown, padded by four line breaks, and the
        // caret is left where it was.
        if (messages.length == 0) {
            final String message = messageDescription + "<br><br><br><br>"; // Blank space after the description.
            setText(message);
            return;
        }

        final String message = bulletedList
                               ? getBulletedMessage(messageDescription, messages)
                               : getTabledMessage(messageDescription, messages);
        setText(message);
        // Moves the caret to the start so a scrolling parent shows the top of the new text.
        setCaretPosition(0);
    }

    public static String getBulletedMessage(String messageDescription, DiagnosticMessage[] messages) {
        // The capacity estimate assumes about 256 characters per message plus the description.
        final StringBuilder message = new StringBuilder(messages.length * 256 + messageDescription.length()); // Estimated capacity.
        message.append(messageDescription).append("<br>");
        message.append("<ul>");
        for (DiagnosticMessage messageLine : messages) {
            // Warnings get a yellow item background, errors red, and any other level none.
            if (messageLine.getLevel() == DiagnosticMessage.Level.Warning) {
                message.append("<li bgcolor=\"ffff88\">");
            } else if (messageLine.getLevel() == DiagnosticMessage.Level.Error) {
                message.append("<li bgcolor=\"ff8888\">");
            } else {
                message.append("<li>");
            }
            message.append(messageLine.getMessage());
            message.append("</li>");
        }
        message.append("</ul>");
        return message.toString();
    }

    public static String getTabledMessage(String messageDescription, DiagnosticMessage[] messages) {
        final StringBuilder message = new StringBuilder(messages.length * 256 + messageDescription.length()); // Estimated capacity.
        message.append(messageDescription).append("<br>");
        message.append("<table border=\"0\" cellspacing=\"2\" cellpadding=\"2\">");
        for (DiagnosticMessage messageLine : messages) {
            if (messageLine.getLevel() == DiagnosticMessage.Level.Warning) {
                message.append("<tr>");
                message.append("<td bgcolor=\"ffff88\">");
                // The first cell holds a colored " > " marker for warnings and errors, or blank
                // spaces for other levels; the message text goes in the second cell.
                message.append( " > " );
                message.append("</td><td>");
            } else if (messageLine.getLevel() == DiagnosticMessage.Level.Error) {
                message.append("<tr>");
                message.append("<td bgcolor=\"ff8888\">");
                message.append( " > " );
                message.append("</td><td>");
            } else {
                message.append("<tr>");
                message.append("<td>");
                message.append( "  " );
                message.append("</td><td>");
            }
            message.append(messageLine.getMessage());
            message.append("</td></tr>");
        }
        message.append("</table>");
        return message.toString();
    }

    public final boolean isBulletedList() {
        return bulletedList;
    }

    public final void setBulletedList(boolean bulletedList) {
        this.bulletedList = bulletedList;
    }

    public final Dimension getMaximumSize() {
        return maximumSize;
    }

    public final void setMaximumSize(Dimension maximumSize) {
        this.maximumSize = maximumSize;
    }
}
