package com.melsato;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an outside program. {@link #run()} starts it and returns at once; the caller then talks to
 * it through {@link #getCmdStdin()}, {@link #getCmdStdout()} and {@link #getCmdStderr()}, calls
 * {@link #close()} and finally reads {@link #getExitValue()}.
 * <p>
 * When the program cannot be started, stdout is empty, stderr holds one line
 * {@code ERROR <reason>} and the exit value is {@value #START_FAILED_EXITVALUE}.
 */
public class ExternalCommand {

    private static final Log LOG = LogFactory.getLog(ExternalCommand.class);

    /** Exit value reported when the wait for the program was interrupted. */
    public static final int INTERRUPTED_EXITVALUE = -1234;

    /** Exit value reported when the program could not be started (as a POSIX shell does). */
    public static final int START_FAILED_EXITVALUE = 127;

    /** System property naming the directory of the outside programs. */
    public static final String TOOLS_DIR_PROPERTY = "com.melsato.toolsDir";

    private String[] command;
    private File workingDir;
    /**
     * Directories are inserted at the head, so the list is in PATH order.
     */
    private final List<File> pathPrepends = new LinkedList<File>();

    private Process process;
    private BufferedWriter stdin;
    private BufferedReader stdout;
    private BufferedReader stderr;
    /**
     * Null until the exit value is known.
     */
    private Integer exitValue;

    public ExternalCommand() {
    }

    /**
     * @param command the program followed by its arguments
     */
    public ExternalCommand(final String[] command) {
        this(command, null);
    }

    /**
     * @param command the program followed by its arguments
     * @param workingDir directory the program runs in; null for the current one
     */
    public ExternalCommand(final String[] command, final File workingDir) {
        setCommand(command);
        this.workingDir = workingDir;
    }

    /**
     * @param command the program followed by its arguments
     */
    public void setCommand(final String[] command) {
        // Copied so later changes to the caller's array do not alter the command.
        this.command = command == null ? null : command.clone();
    }

    /**
     * Puts a directory first on the program's PATH; the directory added last comes first.
     *
     * @param dir the directory
     */
    public void addPathPrepend(final File dir) {
        if (dir != null) {
            // Adding A then B gives the PATH "B, A, old PATH".
            pathPrepends.add(0, dir);
        }
    }

    /**
     * Turns the value of a {@code *_CMD} resource (the file name of a program) into the absolute
     * path of that program in the tools directory. The tools directory is the system property
     * {@value #TOOLS_DIR_PROPERTY} when set, otherwise the {@code stubs} directory beside the
     * install directory ({@link Utilities#extractConfigDirectoryFromClassPath()}).
     *
     * @param resourceValue the program's file name
     * @return the absolute path of the program
     */
    public static String resourceNameToFilePath(final String resourceValue) {
        final String property = System.getProperty(TOOLS_DIR_PROPERTY);
        final File toolsDir;
        // A blank property is ignored, and surrounding spaces are trimmed.
        if (property != null && !property.trim().isEmpty()) {
            toolsDir = new File(property.trim());
        } else {
            final File configDir = Utilities.extractConfigDirectoryFromClassPath().getAbsoluteFile();
            final File parent = configDir.getParentFile();
            // A config directory X/conf gives the tools directory X/stubs. A config directory
            // without a parent gets stubs inside it.
            toolsDir = new File(parent == null ? configDir : parent, "stubs");
        }
        return new File(toolsDir, resourceValue).getAbsolutePath();
    }

    /**
     * Starts the program and returns without waiting for it.
     */
    public void run() {
        // Cleared so that getExitValue waits for this run rather than returning a stored earlier
        // result.
        exitValue = null;
        try {
            if (command == null || command.length == 0 || command[0] == null) {
                // Thrown inside the try, so a missing program gets the same result as any other
                // start failure.
                throw new IOException("No program given: " + (command == null ? null : Arrays.asList(command)));
            }
            final ProcessBuilder builder = new ProcessBuilder(command);
            if (workingDir != null) {
                builder.directory(workingDir);
            }
            if (!pathPrepends.isEmpty()) {
                // The builder's environment is a copy of this process's environment, so changes
                // reach only the child.
                final Map<String, String> environment = builder.environment();
                final StringBuilder path = new StringBuilder();
                for (final File dir : pathPrepends) {
                    path.append(dir.getAbsolutePath()).append(File.pathSeparator);
                }
                final String oldPath = environment.get("PATH");
                if (oldPath != null) {
                    path.append(oldPath);
                } else {
                    // Without an existing PATH the trailing separator is dropped, e.g. "A:B:"
                    // becomes "A:B". An empty entry would add the current directory on POSIX
                    // systems.
                    path.setLength(path.length() - File.pathSeparator.length());
                }
                environment.put("PATH", path.toString());
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Starting " + Arrays.asList(command) + (workingDir == null ? "" : " in " + workingDir));
            }
            process = builder.start();
            // The streams use the platform default charset.
            stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        } catch (final IOException | SecurityException | IllegalArgumentException e) {
            LOG.error("Could not start " + (command == null ? null : Arrays.asList(command)) + ": " + e.getMessage());
            process = null;
            exitValue = START_FAILED_EXITVALUE;
            // Writes to the program's input are discarded.
            stdin = new BufferedWriter(Writer.nullWriter());
            stdout = new BufferedReader(new StringReader(""));
            // An exception without a message gives the line "ERROR null".
            stderr = new BufferedReader(new StringReader("ERROR " + e.getMessage() + "\n"));
        }
    }

    /**
     * @return the program's standard input; null before {@link #run()}
     */
    public BufferedWriter getCmdStdin() {
        return stdin;
    }

    /**
     * @return the program's standard output; null before {@link #run()}
     */
    public BufferedReader getCmdStdout() {
        return stdout;
    }

    /**
     * @return the program's standard error; null before {@link #run()}
     */
    public BufferedReader getCmdStderr() {
        return stderr;
    }

    /**
     * Flushes and closes the program's standard input (so it sees the end of its input), then
     * closes its standard output and standard error. Does not wait for the program to end and
     * never throws; failures are logged.
     */
    public void close() {
        if (stdin != null) {
            try {
                // Flushed separately, so a flush failure, e.g. after the program has exited, is
                // logged and the close still happens.
                stdin.flush();
            } catch (final IOException e) {
                LOG.debug("Could not flush the input of the program: " + e.getMessage());
            }
            // Closing the input is what lets the program see the end of its input.
            quietClose(stdin);
        }
        quietClose(stdout);
        quietClose(stderr);
    }

    /**
     * Waits for a thread that reads one of the program's streams to end. An interruption does not
     * stop the wait; the interrupt flag is set again afterwards.
     */
    public static void joinUninterruptibly(final Thread thread) {
        boolean interrupted = false;
        // Joins again after every interruption until the thread has really ended.
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            // The flag is restored so that callers further up still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private static void quietClose(final java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (final IOException e) {
            LOG.debug("Could not close a stream of the program: " + e.getMessage());
        }
    }

    /**
     * Waits for the program to end.
     *
     * @return its exit value; {@link #INTERRUPTED_EXITVALUE} when the waiting thread is interrupted
     *         (the interruption is consumed); {@link #START_FAILED_EXITVALUE} when it never started
     * @throws IllegalStateException when called before {@link #run()}
     */
    public int getExitValue() {
        // The value is stored after a completed wait and after a start failure, but not after an
        // interruption, so a later call waits again.
        if (exitValue != null) {
            return exitValue;
        }
        if (process == null) {
            throw new IllegalStateException("The command has not been run");
        }
        try {
            // This can block for ever if the program fills an output pipe nobody reads. Drain
            // stdout and stderr, e.g. on other threads, before waiting.
            exitValue = process.waitFor();
            return exitValue;
        } catch (final InterruptedException e) {
            LOG.debug("Interrupted while waiting for " + Arrays.asList(command));
            return INTERRUPTED_EXITVALUE;
        }
    }
}
