/*
 * Keeps a Swing text document in step with a NewProjectController's location. User edits are not
 * applied directly but forwarded to the controller, and the text changes only when the controller
 * reports an insertion or removal back through its listener. The constructor seeds the text with
 * the controller's current location before it registers that listener.
 */
package com.melsato.amplicons.view;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LocationDocument extends DefaultStyledDocument {
    /**
     * Applies changes reported by the controller through the superclass methods, bypassing this
     * class's overrides, which would forward them to the controller again and loop.
     */
    private final class MyControllerListener implements
            NewProjectControllerListener {
        @Override
        public void locationInserted(int offset, String s) {
            try {
                LOG.debug("");
                LocationDocument.super.insertString(offset, s, null);
            } catch (BadLocationException badLocationException) {
                // BadLocationException is checked and the listener methods do not declare it, so
                // it is rethrown unchecked.
                throw new RuntimeException(badLocationException);
            }
        }

        @Override
        public void locationRemoved(int offset, int length) {
            try {
                LOG.debug("");
                LocationDocument.super.remove(offset, length);
            } catch (BadLocationException badLocationException) {
                throw new RuntimeException(badLocationException);
            }
        }

        /**
         * Status and name-link changes leave the text unchanged, so these do nothing.
         */
        @Override
        public void locationStatusChanged() {
        }

        @Override
        public void nameLocationLinkChanged(boolean locationLinkWithName) {
        }
    }

    private static final long serialVersionUID = 1515144951630526853L;
    private static final Log LOG = LogFactory.getLog(LocationDocument.class);
    private final NewProjectController _controller;

    public LocationDocument(NewProjectController controller) {
        _controller = controller;
        try {
            // Uses super so the initial text is written directly rather than sent to the
            // controller as a user edit.
            super.insertString(0, controller.getLocation(), null);
            controller.addListener(new MyControllerListener());
        } catch (BadLocationException badLocationException) {
            throw new RuntimeException(badLocationException);
        }
    }

    @Override
    public void insertString(int offset, String s, AttributeSet attributeSet)
            throws BadLocationException {
        _controller.locationInsert(offset, s);
    }

    @Override
    public void remove(int offset, int length) {
        _controller.locationRemove(offset, length);
    }
}
