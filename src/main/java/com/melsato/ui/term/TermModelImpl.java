/*
 * Keeps the transcript and the pending input in two buffers guarded by one lock. submitLine
 * appends a line to both buffers and wakes any waiting readers. read waits on the lock until input
 * exists or close has been called, then takes up to the requested number of characters from the
 * front. Listeners are called after the lock has been released, on the thread that made the
 * change.
 */
package com.melsato.ui.term;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Thread-safe {@link TermModel} kept in memory.
 */
public class TermModelImpl implements TermModel {

    /**
     * Only "\n" is appended, whatever the platform's line separator.
     */
    private static final String NEWLINE = "\n";

    private final Object lock = new Object();
    /** Everything written and echoed; guarded by lock. */
    private final StringBuilder transcript = new StringBuilder();
    /** Submitted input not read yet; guarded by lock. */
    private final StringBuilder input = new StringBuilder();
    /**
     * Guarded by lock; once set, submitLine drops lines, and read returns -1 once the input is
     * empty.
     */
    private boolean closed;

    /**
     * Copy-on-write lets fireChanged iterate without the lock while another thread adds listeners.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    /**
     * A single event instance is reused for every notification.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    public TermModelImpl() {
    }

    @Override
    public void write(CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }
        synchronized (lock) {
            transcript.append(text);
        }
        fireChanged();
    }

    @Override
    public void submitLine(String line) {
        String text = (line == null ? "" : line) + NEWLINE;
        synchronized (lock) {
            // After close, a submitted line is neither echoed nor queued, and no listener is
            // called.
            if (closed) {
                return;
            }
            transcript.append(text);
            input.append(text);
            lock.notifyAll();
        }
        fireChanged();
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        synchronized (lock) {
            // The loop checks again after each wake-up, because notifyAll wakes every waiting
            // reader and another one may take the input first.
            while (input.length() == 0) {
                // closed is checked only when no input is queued, so input submitted before close
                // is still delivered.
                if (closed) {
                    return -1;
                }
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so that callers up the stack can still see
                    // the interrupt.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while waiting for terminal input");
                }
            }
            // With "ab\n" queued and a length of 2, the read returns "ab" and leaves "\n" for the
            // next read.
            int count = Math.min(length, input.length());
            input.getChars(0, count, buffer, offset);
            input.delete(0, count);
            return count;
        }
    }

    @Override
    public boolean ready() {
        synchronized (lock) {
            return input.length() > 0;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
            // Wakes blocked readers so that they see closed and return -1.
            lock.notifyAll();
        }
    }

    @Override
    public String getText(int offset) {
        synchronized (lock) {
            // A negative offset is treated as 0, so the whole transcript is returned.
            return offset >= transcript.length() ? "" : transcript.substring(Math.max(0, offset));
        }
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    private void fireChanged() {
        for (ChangeListener listener : listeners) {
            listener.stateChanged(changeEvent);
        }
    }
}
