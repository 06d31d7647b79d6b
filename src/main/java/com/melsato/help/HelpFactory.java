package com.melsato.help;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the on-line help of a help set. The help set {@code id} is the HTML page
 * {@code com/melsato/help/<id>.html} on the class path, with any pages and images it links to
 * beside it. It is shown in a window of its own, whose title is the page's title.
 */
public final class HelpFactory {

    private static final Log LOG = LogFactory.getLog(HelpFactory.class);

    private HelpFactory() {
    }

    /**
     * @param owner frame the help window belongs to; may be null
     * @param helpSetId name of the help set, e.g. "amplicons"
     * @return the help, ready to be shown
     * @throws HelpException when the help set does not exist
     */
    public static Help getHelp(final Frame owner, final String helpSetId) throws HelpException {
        // The name is relative, so it is looked up beside this class, in com/melsato/help.
        final URL page = HelpFactory.class.getResource(helpSetId + ".html");
        if (page == null) {
            throw new HelpException("There is no help for '" + helpSetId + "'");
        }
        // The page is not read here, so errors in reading it only show up in show().
        return new Help(owner, page);
    }

    /**
     * The help window of one help set.
     */
    public static final class Help {

        /**
         * The fixed window size, in pixels (width 700, height 600).
         */
        private static final Dimension SIZE = new Dimension(700, 600);

        private final Frame owner;
        private final URL page;

        private Help(final Frame owner, final URL page) {
            this.owner = owner;
            this.page = page;
        }

        /**
         * Opens a window on the help's first page; links are followed inside it.
         *
         * @throws HelpException when the page cannot be read
         */
        public void show() throws HelpException {
            final JEditorPane pane = new JEditorPane();
            pane.setEditable(false);
            // The dialog is not modal, so the owner stays usable while the help is open.
            final JDialog dialog = new JDialog(owner, false);
            pane.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(final HyperlinkEvent e) {
                    // Only clicks are followed, not hover events. A link whose URL cannot be
                    // formed gives null and is ignored.
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                        try {
                            // If the page fails to load, the error is logged and the window keeps
                            // the current page.
                            pane.setPage(e.getURL());
                        } catch (final IOException ioe) {
                            LOG.error("Cannot show help page " + e.getURL() + ": " + ioe.getMessage(), ioe);
                        }
                    }
                }
            });
            // The title of the HTML page is known once the page has been loaded.
            pane.addPropertyChangeListener("page", evt -> {
                // A page without a title gives null, which is shown as an empty title.
                final Object title = pane.getDocument().getProperty(Document.TitleProperty);
                dialog.setTitle(title == null ? "" : title.toString());
            });
            try {
                // Both listeners are added before the first page is set, so its title and links
                // are caught too.
                pane.setPage(page);
            } catch (final IOException e) {
                // The dialog was never shown; it is disposed so that a failed open leaves no
                // window behind.
                dialog.dispose();
                throw new HelpException("Cannot read the help page " + page + ": " + e.getMessage(), e);
            }
            dialog.getContentPane().add(new JScrollPane(pane));
            dialog.setSize(SIZE);
            // With a null owner, the window is centred on the screen.
            dialog.setLocationRelativeTo(owner);
            dialog.setVisible(true);
        }
    }
}
