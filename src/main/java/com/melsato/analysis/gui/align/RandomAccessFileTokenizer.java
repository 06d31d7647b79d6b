/*
 * Adapts a RandomAccessFile into an InputStream so a StreamTokenizer can read tokens from it while
 * the file can still be repositioned. The inner adapter forwards reads, skips and close to that
 * one file. The outer class owns the adapter and a tokenizer built on it, and passes syntax setup,
 * token reading and token fields through to the tokenizer. Seeking moves the file pointer the
 * tokenizer reads from, so the next nextToken call continues from the new position.
 */
package com.melsato.analysis.gui.align;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;

/**
 * StreamTokenizer over a RandomAccessFile, with seeking.
 */
public class RandomAccessFileTokenizer {


    private StreamTokenizer tokenizer;
    /**
     * The same adapter the tokenizer reads from, kept so that seek and remainingBytes can reach
     * the underlying file.
     */
    private RandomFileInputStreamAdapter stream;

    /**
     * InputStream view of the file in which each read advances the file's own pointer, so position
     * and remaining length are measured from the file itself.
     */
    private class RandomFileInputStreamAdapter extends InputStream {
        private RandomAccessFile randomFile;

        public RandomFileInputStreamAdapter(final RandomAccessFile randomFile) {
            this.randomFile = randomFile;
        }

        public void seek(long position) throws IOException {
            this.randomFile.seek(position);
        }

        /**
         * Total length minus the current pointer, so bytes the tokenizer has already read are not
         * counted.
         */
        public long remainingBytes() throws IOException {
            return this.randomFile.length() - this.randomFile.getFilePointer();
        }

        /**
         * RandomAccessFile.skipBytes takes an int, so distances above Integer.MAX_VALUE are
         * skipped in chunks of that size; for example, 3,000,000,000 becomes one chunk of
         * 2,147,483,647 and then 852,516,353. A chunk that skips 0 bytes, as at end of file, stops
         * the loop, and the remainder is not attempted. The result is the sum of what skipBytes
         * reported.
         */
        public long skip(long distance) throws IOException {
            long totalSkipped = 0;
            // Starts at -1 so that when no chunk is needed, the final partial skip below still
            // runs.
            long lastSkipped = -1;

            int maxIndividualSkip = Integer.MAX_VALUE;
            for (; distance > maxIndividualSkip;
                        distance -= maxIndividualSkip) {
                lastSkipped = this.randomFile.skipBytes(maxIndividualSkip);
                if (lastSkipped == 0) {
                    break;
                }
                totalSkipped += lastSkipped;
            }

            if (lastSkipped != 0 && distance > 0){ // still some left to go, and skipping is working
                totalSkipped += this.randomFile.skipBytes((int)distance);
            }

            return totalSkipped;
        }

        public int read() throws IOException {
            return this.randomFile.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return this.randomFile.read(b, off, len);
        }

        public void close() throws IOException {
            this.randomFile.close();
        }

        /**
         * Only drops the file reference; the file stays open unless close was called.
         */
        public void finalize() {
            this.randomFile = null;
        }

    }


    public RandomAccessFileTokenizer(RandomAccessFile randomFile) {
        this.stream = new RandomFileInputStreamAdapter(randomFile);
        // The tokenizer starts with StreamTokenizer's default syntax; callers change it through
        // the wrapper methods below.
        this.tokenizer = new StreamTokenizer(stream);
    }

    public final long remainingBytes() throws IOException {
        return this.stream.remainingBytes();
    }

    /**
     * Releases the tokenizer and the adapter's file reference; any Throwable from Object.finalize
     * is ignored.
     */
    public final void finalize() {
        this.tokenizer = null;
        this.stream.finalize();
        try {
            super.finalize();
        }
        catch(Throwable t) {

        }
    }

    //
    // Wrappers for StreamTokenizer
    //

    public final void seek(long position) throws IOException {
        // Any lookahead the tokenizer holds is not cleared by the seek.
        this.stream.seek(position);
    }

    public final void commentChar(int ch) {
        this.tokenizer.commentChar(ch);
    }

    public final void eolIsSignificant(boolean flag) {
        this.tokenizer.eolIsSignificant(flag);
    }

    /**
     * Equality and hash code are those of the wrapped tokenizer object, not of this wrapper.
     */
    public final boolean equals(Object obj) {
        return this.tokenizer.equals(obj);
    }

    public final int hashCode() {
        return this.tokenizer.hashCode();
    }

    public final void lowerCaseMode(boolean fl) {
        this.tokenizer.lowerCaseMode(fl);
    }

    /**
     * Returns the token type and updates the values read by getTtype and getSval; after pushBack,
     * the next call returns the same token again.
     */
    public final int nextToken() throws IOException {
        return this.tokenizer.nextToken();
    }

    public final void ordinaryChar(int ch) {
        this.tokenizer.ordinaryChar(ch);
    }

    public final void ordinaryChars(int low, int hi) {
        this.tokenizer.ordinaryChars(low, hi);
    }

    public final void parseNumbers() {
        this.tokenizer.parseNumbers();
    }

    public final void pushBack() {
        this.tokenizer.pushBack();
    }

    public final void quoteChar(int ch) {
        this.tokenizer.quoteChar(ch);
    }

    public final void resetSyntax() {
        this.tokenizer.resetSyntax();
    }

    public final void slashSlashComments(boolean flag) {
        this.tokenizer.slashSlashComments(flag);
    }

    public final void slashStarComments(boolean flag) {
        this.tokenizer.slashStarComments(flag);
    }

    /**
     * StreamTokenizer's description of the current token and its line number.
     */
    public final String toString() {
        return this.tokenizer.toString();
    }

    public final void whitespaceChars(int low, int hi) {
        this.tokenizer.whitespaceChars(low, hi);
    }

    public final void wordChars(int low, int hi) {
        this.tokenizer.wordChars(low, hi);
    }

    //
    // Access methods for StreamTokenizer
    //

    public final String getSval() {
        // Meaningful only after nextToken returned a word or a quoted string.
        return this.tokenizer.sval;
    }

    /**
     * One of StreamTokenizer's TT_ constants, or the character itself for ordinary and quote
     * characters.
     */
    public final int getTtype() {
        return this.tokenizer.ttype;
    }

}
