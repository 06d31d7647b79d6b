package com.melsato.amplicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.ExternalCommand;

/**
 * The lock on a project file, held through the outside lock holder: shared and counted within this
 * program, refused to another process while held, and free again after the last release.
 */
public class FileSystemLockTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process other;

    /** Another process asks for the lock; returns the first word of its answer. */
    private String otherProcessTakes(File file) throws Exception {
        // The other process is the holdlock tool, pointed at the same lock file.
        other = new ProcessBuilder(ExternalCommand.resourceNameToFilePath("holdlock"),
                "--lockFile", file.getPath()).start();
        // Blocks until the other process writes a line to its error stream or ends.
        String line = new BufferedReader(new InputStreamReader(other.getErrorStream())).readLine();
        // If the process ends without a line, String.valueOf gives "null" and the split still
        // works.
        return String.valueOf(line).split("\\s+")[0];
    }

    @After
    public void releaseOther() throws Exception {
        if (other != null) {
            // Closing its input lets the other process end and let go of the lock; waits at most
            // 10 seconds.
            other.getOutputStream().close();
            other.waitFor(10, TimeUnit.SECONDS);
            other = null;
        }
    }

    @Test
    public void lockIsRefusedToAnotherHolderUntilTheLastRelease() throws Exception {
        File file = folder.newFile("projectLockFile");

        FileSystemLock first = FileSystemLock.createFileSystemLock(file);
        assertNotNull(first);
        // A second request in this program returns the same lock and counts it again.
        assertSame(first, FileSystemLock.createFileSystemLock(file));
        assertEquals("LOCKED", otherProcessTakes(file));
        first.release();
        // Still held: the lock was taken twice and released only once.
        assertEquals("LOCKED", otherProcessTakes(file));
        first.release();

        assertEquals("OK", otherProcessTakes(file));
        // Null while another process holds the lock.
        assertNull(FileSystemLock.createFileSystemLock(file));
        // The other process has to end before this program can take the lock again.
        releaseOther();

        FileSystemLock again = FileSystemLock.createFileSystemLock(file);
        assertNotNull(again);
        again.release();
    }
}
