package com.melsato.analysis.gui.align;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A RandomAccessFile that reads through a buffer. All reading methods, {@link #seek(long)} and
 * {@link #getFilePointer()} work on the same logical position, so they can be mixed freely.
 * Writes go straight to the file and drop the buffer.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
    /**
     * Each refill reads up to 64 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private final byte[] buffer = new byte[BUFFER_SIZE];
    /** File offset of buffer[0]. */
    private long bufferStart;
    /** Number of valid bytes in the buffer. */
    private int bufferLength;
    /** Logical file position. */
    private long position;

    public BufferedRandomAccessFile(File file, String mode) throws IOException {
        super(file, mode);
    }

    /**
     * @return the number of buffered bytes at the position, filling the buffer if needed; 0 at end
     *         of file
     */
    private int available() throws IOException {
        // Refill only when the position lies outside [bufferStart, bufferStart + bufferLength). A
        // bufferLength of 0 always forces a refill.
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            super.seek(position);
            // At end of file read returns -1, which is stored as length 0, so this returns 0.
            int n = super.read(buffer, 0, buffer.length);
            bufferStart = position;
            bufferLength = Math.max(0, n);
        }
        // For example, bufferStart 1000, bufferLength 500 and position 1200 give 300.
        return (int) (bufferStart + bufferLength - position);
    }

    @Override
    public int read() throws IOException {
        if (available() <= 0) {
            return -1;
        }
        // The mask returns bytes 0x80 to 0xFF as 128 to 255, so only -1 means end of file.
        return buffer[(int) (position++ - bufferStart)] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int total = 0;
        while (total < len) {
            int n = available();
            if (n <= 0) {
                break;
            }
            n = Math.min(n, len - total);
            System.arraycopy(buffer, (int) (position - bufferStart), b, off + total, n);
            position += n;
            total += n;
        }
        // Returns -1 only when nothing was read; a short count means the file ended.
        return total == 0 ? -1 : total;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads the next line. A line ends with "\n", "\r" or "\r\n"; the end is not part of the
     * result. The bytes are decoded as UTF-8.
     *
     * @return the line, "" for an empty line, or null at the end of the file
     */
    public String getNextLine() throws IOException {
        ByteArrayOutputStream line = null;
        while (true) {
            int n = available();
            if (n <= 0) {
                // End of file: the last line may lack its end.
                return line == null ? null : line.toString(StandardCharsets.UTF_8);
            }
            if (line == null) {
                line = new ByteArrayOutputStream(128);
            }
            int start = (int) (position - bufferStart);
            int end = start + n;
            for (int i = start; i < end; i++) {
                byte c = buffer[i];
                if (c == '\n' || c == '\r') {
                    // Copies the bytes before the terminator; the terminator itself is skipped.
                    line.write(buffer, start, i - start);
                    position += i - start + 1;
                    // available() may refill the buffer when '\r' was its last byte, so the index
                    // is recomputed from position.
                    if (c == '\r' && available() > 0 && buffer[(int) (position - bufferStart)] == '\n') {
                        position++;
                    }
                    return line.toString(StandardCharsets.UTF_8);
                }
            }
            // No terminator in this buffer: keep the bytes and refill.
            line.write(buffer, start, n);
            position += n;
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        if (pos < 0) {
            throw new IOException("Negative seek offset " + pos);
        }
        // Only the logical position moves. The file pointer is set on the next refill or write,
        // and reads past the end report end of file.
        position = pos;
    }

    @Override
    public long getFilePointer() throws IOException {
        return position;
    }

    @Override
    public int skipBytes(int n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        // Clamped to the end of the file: length 100, position 90 and n 20 skip 10.
        long skipped = Math.min((long) n, Math.max(0L, length() - position));
        position += skipped;
        return (int) skipped;
    }

    @Override
    public void write(int b) throws IOException {
        // Buffered reads leave the file pointer ahead of position, so it is synced before writing.
        super.seek(position);
        super.write(b);
        afterWrite(1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.seek(position);
        super.write(b, off, len);
        afterWrite(len);
    }

    private void afterWrite(int written) {
        position += written;
        // The buffer may hold old bytes of the written range, so it is dropped.
        bufferLength = 0;
    }

    @Override
    public void setLength(long newLength) throws IOException {
        super.setLength(newLength);
        bufferLength = 0;
        // Keeps the position within the shortened file.
        position = Math.min(position, newLength);
    }
}
