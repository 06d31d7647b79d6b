package com.melsato.ui.term;

import java.io.IOException;

import javax.swing.event.ChangeListener;

/**
 * Model of a text console: a transcript of everything written to it, and a queue of input lines
 * submitted by the user and read by a consumer thread. Safe for use from several threads: the
 * consumer blocks in {@link #read(char[], int, int)} and writes output while the event dispatch
 * thread submits lines and shows the transcript.
 */
public interface TermModel {

    /** Appends output to the transcript. */
    void write(CharSequence text);

    /**
     * Hands a line of input to the reader and echoes it to the transcript. A line separator is
     * added; the line must not contain one.
     */
    void submitLine(String line);

    /**
     * Reads submitted input, blocking until some is available.
     *
     * @return the number of characters read, or -1 once the model is closed and all input read
     * @throws java.io.InterruptedIOException when the waiting thread is interrupted
     */
    int read(char[] buffer, int offset, int length) throws IOException;

    /** Whether {@link #read(char[], int, int)} would not block. */
    boolean ready();

    /** Ends the input: a reader gets the input still queued and then end of stream. */
    void close();

    /** The transcript from the offset on (empty when the offset is at or past its end). */
    String getText(int offset);

    /**
     * Listeners are told of every change of the transcript, on the thread that made it.
     */
    void addChangeListener(ChangeListener listener);
}
