package com.melsato.ui.term;

import com.melsato.ui.builder.Builder;
import com.melsato.ui.builder.BuilderException;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the console panel of a {@link TermModel}: a text area showing the model's transcript,
 * followed by the line being typed. Only that input line can be edited; Enter submits it to the
 * model (pasted text is submitted line by line). {@link #get()} returns a {@link JPanel}.
 */
public class TermPanelBuilder implements Builder {

    private static final Log LOG = LogFactory.getLog(TermPanelBuilder.class);

    private static final int ROWS = 10;
    private static final int COLUMNS = 80;
    /** The view drops the oldest text beyond this many characters. */
    private static final int MAX_SHOWN_CHARS = 1000000;

    private final TermModel model;
    private JPanel panel;

    public TermPanelBuilder(TermModel model) {
        this.model = model;
    }

    /** The console panel; built on the first call (on the event dispatch thread). */
    @Override
    public JPanel get() throws BuilderException {
        if (panel == null) {
            // Built once; every later call returns the same panel and view.
            panel = new TermView(model).panel;
        }
        return panel;
    }

    /** The text area, its input filter and the link to the model. */
    private static final class TermView {
        private final TermModel model;
        private final JTextArea area = new JTextArea(ROWS, COLUMNS);
        private final AbstractDocument document;
        private final JPanel panel = new JPanel(new BorderLayout());
        /**
         * Set while a sync is queued, so a burst of model changes queues only one sync.
         */
        private final AtomicBoolean syncPending = new AtomicBoolean();
        /** Start of the editable input line in the document. */
        private int inputStart;
        /** Length of the model transcript already shown. */
        private int shown;
        /** True while the view itself puts model text into the document. */
        private boolean fromModel;

        TermView(TermModel model) {
            this.model = model;
            // Only the family changes; the area's default font size is kept.
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
            area.setLineWrap(false);
            document = (AbstractDocument) area.getDocument();
            // Every edit of the document, including typing and pasting, passes through this
            // filter.
            document.setDocumentFilter(new InputFilter());
            // Enter submits the input instead of inserting a newline.
            area.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "term-submit");
            area.getActionMap().put("term-submit", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    submitInput();
                }
            });
            panel.add(new JScrollPane(area), BorderLayout.CENTER);
            panel.setFocusable(true);
            // Focus given to the panel is passed on to the text area.
            panel.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    area.requestFocusInWindow();
                }
            });
            model.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    scheduleSync();
                }
            });
            // Shows whatever transcript the model already holds when the view is made.
            sync();
        }

        /** Model changes come from any thread; they are shown on the event dispatch thread. */
        private void scheduleSync() {
            // Later changes need no sync of their own, since one sync reads all text past what is
            // shown.
            if (syncPending.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        sync();
                    }
                });
            }
        }

        /** Inserts the new transcript text in front of the input line. */
        private void sync() {
            // Cleared before reading, so a change that arrives during the read queues another sync
            // and is not lost.
            syncPending.set(false);
            String text = model.getText(shown);
            if (text.isEmpty()) {
                return;
            }
            shown += text.length();
            // Read before the insert: only a user working in the input line is made to follow new
            // output.
            boolean caretInInput = area.getCaretPosition() >= inputStart;
            // Lets the filter pass this text into the read-only transcript.
            fromModel = true;
            try {
                document.insertString(inputStart, text, null);
                inputStart += text.length();
                // The limit counts only transcript text; the input line is never trimmed. With
                // inputStart at 1000200, the first 200 characters go.
                int excess = inputStart - MAX_SHOWN_CHARS;
                if (excess > 0) {
                    document.remove(0, excess);
                    inputStart -= excess;
                }
            } catch (BadLocationException e) {
                LOG.error(e.getMessage(), e);
            } finally {
                // Cleared even when the insert fails, so user edits are filtered again.
                fromModel = false;
            }
            if (caretInInput) {
                // If the insert left the caret in the transcript, it goes to the end of the input.
                if (area.getCaretPosition() < inputStart) {
                    area.setCaretPosition(document.getLength());
                }
                scrollToEnd();
            }
        }

        private void scrollToEnd() {
            try {
                // Null when the area has no layout yet; then nothing is scrolled.
                Rectangle2D end = area.modelToView2D(document.getLength());
                if (end != null) {
                    area.scrollRectToVisible(end.getBounds());
                }
            } catch (BadLocationException e) {
                LOG.debug(e.getMessage(), e);
            }
        }

        /** Enter: the whole input line goes to the model, wherever the caret is in it. */
        private void submitInput() {
            try {
                String line = document.getText(inputStart, document.getLength() - inputStart);
                // The input is emptied before any line reaches the model.
                fromModel = true;
                try {
                    document.remove(inputStart, line.length());
                } finally {
                    fromModel = false;
                }
                // With -1 trailing empty parts are kept: an empty input submits one empty line,
                // and "a\n" submits "a" and "".
                for (String part : line.split("\n", -1)) {
                    model.submitLine(part);
                }
            } catch (BadLocationException e) {
                LOG.error(e.getMessage(), e);
            }
        }

        /** Submits each complete line that typing or pasting put into the input. */
        private void submitCompletedLines(DocumentFilter.FilterBypass fb) throws BadLocationException {
            while (true) {
                // Each pass submits one line and removes it with its newline; pasting "ls\npwd\nx"
                // submits "ls" and "pwd" and leaves "x".
                String pending = document.getText(inputStart, document.getLength() - inputStart);
                int newline = pending.indexOf('\n');
                if (newline < 0) {
                    return;
                }
                // Removed through the bypass, since this runs inside a filter call and must not be
                // filtered again.
                fb.remove(inputStart, newline + 1);
                model.submitLine(pending.substring(0, newline));
            }
        }

        private void moveCaretToEndLater() {
            // Deferred until the edit now running has finished.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    area.setCaretPosition(document.getLength());
                }
            });
        }

        /** Keeps the transcript read-only; text typed into it goes to the end of the input. */
        private final class InputFilter extends DocumentFilter {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs)
                    throws BadLocationException {
                if (fromModel) {
                    fb.insertString(offset, text, attrs);
                    return;
                }
                // Text typed into the transcript goes to the end of the input line instead.
                boolean moved = offset < inputStart;
                fb.insertString(moved ? document.getLength() : offset, text, attrs);
                submitCompletedLines(fb);
                if (moved) {
                    moveCaretToEndLater();
                }
            }

            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                if (fromModel) {
                    fb.remove(offset, length);
                    return;
                }
                // Only the part inside the input is removed; with inputStart 100, remove(90, 20)
                // removes 100 to 110, and a removal wholly in the transcript does nothing.
                int start = Math.max(offset, inputStart);
                int end = offset + length;
                if (end > start) {
                    fb.remove(start, end - start);
                }
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                if (fromModel) {
                    fb.replace(offset, length, text, attrs);
                    return;
                }
                boolean moved = false;
                int start = offset;
                int removed = length;
                if (offset < inputStart && offset + length <= inputStart) {
                    // only transcript text selected: leave it, type at the end
                    start = document.getLength();
                    removed = 0;
                    moved = true;
                } else if (offset < inputStart) {
                    // A selection that starts in the transcript keeps that part; with inputStart
                    // 100, offset 95 and length 10, characters 100 to 105 are replaced.
                    removed = offset + length - inputStart;
                    start = inputStart;
                }
                fb.replace(start, removed, text, attrs);
                // The replacing text may hold newlines, as when pasting over a selection.
                submitCompletedLines(fb);
                if (moved) {
                    moveCaretToEndLater();
                }
            }
        }
    }
}
