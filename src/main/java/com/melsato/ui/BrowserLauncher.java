package com.melsato.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens a URL in the user's web browser.
 */
public final class BrowserLauncher {

    private static final Log LOG = LogFactory.getLog(BrowserLauncher.class);

    /** How long a launcher command may take to report a failure. */
    private static final long LAUNCH_WAIT_SECONDS = 5;

    private BrowserLauncher() {
    }

    /**
     * Opens the URL with the desktop's browser, else with the platform's opener command
     * ({@code open}, {@code rundll32}, {@code xdg-open} or the {@code BROWSER} variable).
     *
     * @param url the URL
     * @throws IOException when no browser could be started for it
     */
    public static void openURL(final String url) throws IOException {
        // Null or empty input fails before any process is started.
        if (url == null || url.isEmpty()) {
            throw new IOException("No URL to open");
        }
        // The opener commands are tried only when the desktop cannot browse or has failed.
        if (openWithDesktop(url)) {
            return;
        }
        final List<String[]> commands = launcherCommands(url);
        // Only the last start failure becomes the cause.
        IOException last = null;
        for (final String[] command : commands) {
            try {
                // A false result moves on to the next command without recording an exception.
                if (launch(command)) {
                    return;
                }
            } catch (IOException e) {
                last = e;
            }
        }
        final IOException failure = new IOException("No web browser could be started for " + url);
        if (last != null) {
            failure.initCause(last);
        }
        throw failure;
    }

    private static boolean openWithDesktop(final String url) {
        try {
            if (Desktop.isDesktopSupported()) {
                final Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(new URI(url));
                    return true;
                }
            }
        } catch (URISyntaxException e) {
            LOG.debug("Not a URI for the desktop: " + url, e);
        } catch (IOException e) {
            LOG.debug("Desktop browser failed for " + url, e);
        } catch (RuntimeException e) {
            // This covers exceptions such as HeadlessException or UnsupportedOperationException
            // from the desktop.
            LOG.debug("Desktop browser not available", e);
        }
        return false;
    }

    private static List<String[]> launcherCommands(final String url) {
        final List<String[]> commands = new ArrayList<String[]>();
        // Lower-cased with Locale.ROOT so the prefix tests do not depend on the default locale.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("mac")) {
            commands.add(new String[] {"open", url});
        } else if (os.startsWith("windows")) {
            commands.add(new String[] {"rundll32", "url.dll,FileProtocolHandler", url});
        } else {
            commands.add(new String[] {"xdg-open", url});
        }
        final String browser = System.getenv("BROWSER");
        if (browser != null && !browser.trim().isEmpty()) {
            // Entries are split on the platform's path separator. Each entry runs as one program
            // with the URL as its only argument, with no shell involved.
            for (final String candidate : browser.split(java.io.File.pathSeparator)) {
                if (!candidate.trim().isEmpty()) {
                    commands.add(new String[] {candidate.trim(), url});
                }
            }
        }
        return commands;
    }

    /**
     * @return false when the command ended at once with a failure status
     * @throws IOException when the command cannot be started
     */
    private static boolean launch(final String[] command) throws IOException {
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin means a command that reads input sees end of input at once.
        process.getOutputStream().close();
        try {
            // A command still running after the wait, or ending with status 0, counts as started.
            if (process.waitFor(LAUNCH_WAIT_SECONDS, TimeUnit.SECONDS)) {
                final int status = process.exitValue();
                if (status != 0) {
                    LOG.debug(command[0] + " ended with status " + status);
                    return false;
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and an interrupted wait counts as success.
            Thread.currentThread().interrupt();
        }
        return true;
    }
}
