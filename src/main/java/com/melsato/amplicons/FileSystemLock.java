/*
 * Grants reference-counted locks on files, keyed by canonical path in a static registry that is
 * guarded by its own monitor. The first request for a path creates a lock and either registers it
 * directly (claim) or starts an external holdlock program, registering the lock only if that
 * program reports OK on its first stderr line. Later requests for the same path share that one
 * instance and raise its count. Each release lowers the count, and the release that takes it below
 * one removes the entry and tells any external process to end. Every successful create or claim
 * must be paired with exactly one release.
 */
package com.melsato.amplicons;

import com.melsato.ExternalCommand;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemLock {
    /**
     * Supplies the HOLDLOCK_CMD resource name that getLockInternal turns into the holdlock
     * executable path.
     */
    private static final Resources RESOURCES = ResourceFactory.get(FileSystemLock.class);
    private static final Log log = LogFactory.getLog(FileSystemLock.class);
    /**
     * The first whitespace-separated token the holdlock program must print on stderr for the lock
     * to count as obtained.
     */
    private static final String HOLDLOCK_STATUS_OK = "OK";
    /**
     * Canonical path, or the absolute path if that fails; it is also the registry key.
     */
    private String path;
    /**
     * Cleared on the final release, and once it is false release logs an error and does nothing.
     */
    private boolean isValid;

    // external process that holds the lock on the file system
    private ExternalCommand lockExec;


    /**
     * Registry entry that pairs the one shared lock instance for a path with its number of
     * holders; it starts at 1 because it is created for the first grant.
     */
    private class FileSystemLockCounter {
        private FileSystemLock fileLock;
        private int count;

        public FileSystemLockCounter(FileSystemLock fileLock) {
            this.fileLock = fileLock;
            count = 1;
        }

        public FileSystemLock getFileSystemLock() {
            return fileLock;
        }

        public int incCount() {
            count = count + 1;
            return count;
        }

        public int decCount() {
            count = count - 1;
            return count;
        }

        public int getCount() {
            return count;
        }

        public void finalize() {
            fileLock = null;
        }

    }

    /**
     * Every read and change happens inside synchronized (lockCounts), so count updates and the
     * starting and stopping of the external process are serialized across threads.
     */
    private static final Hashtable<String, FileSystemLockCounter> lockCounts
            = new Hashtable<String, FileSystemLockCounter>();

    /**
     * Registers a lock without running the holdlock program, so it never returns null and the lock
     * has no external process to signal on release.
     */
    public static FileSystemLock claimFileSystemLock(File file) {
        return makeFileSystemLock(file, true);
    }

    /**
     * Returns null when the holdlock program does not report OK for a path not already held in
     * this JVM.
     */
    public static FileSystemLock createFileSystemLock(File file) {
        return makeFileSystemLock(file, false);
    }


    private static FileSystemLock makeFileSystemLock(File file, boolean claim) {

        String path;
        try {
            // The canonical form lets different spellings of one file, such as relative paths or
            // ones with '..', share a registry entry.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();

        }

        synchronized (lockCounts) {

            FileSystemLockCounter lockCounter = lockCounts.get(path);
            if (lockCounter != null) {  // Lock has already been granted, and actually exists
                lockCounter.incCount();
                return lockCounter.getFileSystemLock();
            } else {
                FileSystemLock newLock = new FileSystemLock(path);

                // When claim is true the || short-circuits, so getLockInternal never runs and
                // lockExec stays null.
                if (claim || newLock.getLockInternal()) { // force lock if its claimed
                    lockCounter = newLock.new FileSystemLockCounter(newLock);
                    lockCounts.put(path, lockCounter);
                    return newLock;
                }

                if (log.isDebugEnabled()) log.debug("Couldn't get filelock on path " + path);
                return null;
            }
        }
    }

    private FileSystemLock(String path) {
        this.path = path;
        this.isValid = true;
    }

    public void release() {

        synchronized (lockCounts) {
            if (!isValid) {
                log.error("Attempting to release lock that is no longer valid:" + this);
                return;
            }

            FileSystemLockCounter lockCounter = lockCounts.get(path);
            boolean doActualRelease = false;
            if (lockCounter == null) {
                log.error("Lock missing from registry... may end up with deadlock:" + this);
            } else {
                // Example: two creates on one path give a count of 2; the first release drops it
                // to 1 and does nothing more, and the second drops it to 0 and does the real
                // release.
                doActualRelease = (lockCounter.decCount() < 1);
                if (this != lockCounter.getFileSystemLock()) {
                    log.error("More than one lock exist for " + path);
                }

                if (doActualRelease) {
                    lockCounts.remove(path);
                    releaseLockInternal();
                }
            }
        }
    }

    private void releaseLockInternal() {
        // The lock is marked invalid first, so it counts as released even if signalling the
        // process below fails.
        isValid = false;
        if ((this.lockExec != null)) {
            BufferedWriter lockWaitingStream = this.lockExec.getCmdStdin();

            try {
                // signal the holdlock program to die (just a non-EOF character)
                lockWaitingStream.append('x');
                this.lockExec.close();
                this.lockExec.getExitValue();


            } catch (IOException e) {
                log.error("Trouble interacting with lock process during release: " + this + " " + e);
                return;
            }
        }
    }

    private boolean getLockInternal() {


        String holdLockCmdFilePath = ExternalCommand.resourceNameToFilePath(RESOURCES.getString("HOLDLOCK_CMD"));


        // The command object is kept in lockExec so releaseLockInternal can later write to its
        // stdin.
        this.lockExec = new ExternalCommand(new String[]{holdLockCmdFilePath, "--lockFile", this.path});

        lockExec.run();


        BufferedReader lockError = this.lockExec.getCmdStderr();

        boolean lockObtained = false;
        try {
            String statusLine = lockError.readLine();
            log.debug("statusline=" + statusLine);
            // Only the first token matters, so "OK extra text" passes; a null line at end of
            // stream becomes "" and counts as not obtained.
            String[] status = (statusLine == null ? "" : statusLine).split("\\s+", 2);
            lockObtained = status[0].equals(HOLDLOCK_STATUS_OK);

        } catch (IOException e) {
            log.error("Trouble initializing/testing lock for " + this.path);
        }
        if (lockObtained) {
            this.isValid = true;

        } else {
            // On failure the started command is closed here, because no registry entry will exist
            // to release it later.
            try {
                this.lockExec.close();
            } catch (Throwable t) {
                log.error("Error closing down external command: " + this + " " + t);
            }
        }
        return lockObtained;
    }

    public String toString() {
        return new StringBuilder().append("[FileSystemLock").append(" isValid=")
                .append(isValid).append(" path=").append(path).append("]")
                .toString();
    }

    /**
     * main provided for testing purposes
     */

    public static void main(String args[]) throws IOException {

        String lockFile = args[0];

        FileSystemLock lock = createFileSystemLock(new File(lockFile));
        if (lock == null) {
            System.out.println("Couldn't get lock on " + lockFile);
        } else {
            int times = 0;
            // Repeats release and re-create up to 30 times and stops early when a re-create
            // returns null; because of times++ the printed counts run from 1 to 30.
            while ((lock != null) && (times++ < 30)) {
                System.out.println("" + times + ": Got lock on " + lockFile);

                lock.release();

                lock = createFileSystemLock(new File(lockFile));
                if (lock == null) {
                    System.out.println("After releasing lock couldn't immediately get lock on " + lockFile);
                } else {
                    System.out.println("After releasing lock immediately get lock on " + lockFile);

                }

            }
        }
    }
}
