package com.melsato.analysis.gui.align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferedRandomAccessFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(byte[] content) throws IOException {
        File file = tmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    @Test
    public void readsLinesWithEveryLineEnd() throws IOException {
        char[] longLine = new char[70000]; // longer than the buffer
        Arrays.fill(longLine, 'x');
        String text = "first\n\nsecond\r\nthird\rfourth\r\n\r\n" + new String(longLine) + "\nvoil\u00e0\nlast";
        File file = write(text.getBytes(StandardCharsets.UTF_8));
        BufferedRandomAccessFile in = new BufferedRandomAccessFile(file, "r");
        try {
            assertEquals("first", in.getNextLine());
            assertEquals(6, in.getFilePointer());
            assertEquals("", in.getNextLine());
            assertEquals("second", in.getNextLine());
            assertEquals(15, in.getFilePointer());
            assertEquals("third", in.getNextLine());
            assertEquals("fourth", in.getNextLine());
            assertEquals("", in.getNextLine());
            assertEquals(new String(longLine), in.getNextLine());
            assertEquals("voil\u00e0", in.getNextLine());
            assertEquals("last", in.getNextLine());
            assertEquals(file.length(), in.getFilePointer());
            assertNull(in.getNextLine());
            assertNull(in.getNextLine());

            in.seek(7);
            assertEquals("second", in.getNextLine());
            in.seek(3);
            assertEquals('s', in.read());
            assertEquals("t", in.getNextLine());
        } finally {
            in.close();
        }
    }

    @Test
    public void lineEndingAtEndOfFileGivesNoExtraLine() throws IOException {
        BufferedRandomAccessFile in = new BufferedRandomAccessFile(write("a\r\nb\n".getBytes(StandardCharsets.US_ASCII)), "r");
        try {
            assertEquals("a", in.getNextLine());
            assertEquals("b", in.getNextLine());
            assertNull(in.getNextLine());
        } finally {
            in.close();
        }
    }

    @Test
    public void binaryReadsFollowSeeks() throws IOException {
        File file = tmp.newFile();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        for (int i = 0; i < 40000; i++) {
            out.writeInt(i);
        }
        out.writeLong(123456789012L);
        out.close();

        RandomAccessFile in = new BufferedRandomAccessFile(file, "r");
        try {
            assertEquals(160008, in.length());
            in.seek(4 * 30000);
            assertEquals(30000, in.readInt());
            assertEquals(30001, in.readInt());
            in.seek(4);
            assertEquals(1, in.readInt());
            assertEquals(4, in.skipBytes(4));
            assertEquals(3, in.readInt());
            assertEquals(16, in.getFilePointer());
            byte[] block = new byte[100000];
            in.seek(0);
            assertEquals(block.length, in.read(block));
            assertEquals(100000, in.getFilePointer());
            assertEquals(24999, ((block[99996] & 0xff) << 24) | ((block[99997] & 0xff) << 16)
                    | ((block[99998] & 0xff) << 8) | (block[99999] & 0xff));
            in.seek(160000);
            assertEquals(123456789012L, in.readLong());
            assertEquals(-1, in.read());
            assertEquals(-1, in.read(block, 0, 10));
        } finally {
            in.close();
        }
    }
}
