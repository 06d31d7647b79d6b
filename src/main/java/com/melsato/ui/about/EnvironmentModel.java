package com.melsato.ui.about;

import com.melsato.config.AboutInfo;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Facts about the running program and its environment: the product version and the Java and
 * operating system it runs on. Also answers a version request on a program's command line.
 */
public final class EnvironmentModel {

    /** Command-line flags that ask for the version. */
    private static final Set<String> VERSION_FLAGS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("-version", "--version")));

    private EnvironmentModel() {
    }

    /**
     * Answers a version request: when the first argument is {@code -version} or {@code --version},
     * prints the title, version, copyright and runtime to standard output and returns true (the
     * caller then exits). Any other arguments are left alone. No display is needed.
     *
     * @param args     the program's arguments
     * @param appTitle the program's title
     * @return true when the version was printed
     */
    public static boolean checkForVersionRequest(final String[] args, final String appTitle) {
        // Only the first argument is checked. It is trimmed, and the match is case-sensitive.
        if (args == null || args.length == 0 || args[0] == null || !VERSION_FLAGS.contains(args[0].trim())) {
            return false;
        }
        final PrintStream out = System.out;
        out.println(appTitle);
        out.println(getVersionLine());
        out.println(AboutInfo.getCopyright());
        out.println(getEnvironmentLine());
        // Flushed so the text appears before the caller exits.
        out.flush();
        return true;
    }

    /**
     * @return e.g. "Version 1.0"
     */
    static String getVersionLine() {
        // The label and the number are joined by one space.
        return AboutInfo.getProductVersionLabel() + ' ' + AboutInfo.getProductVersion();
    }

    /**
     * @return the Java runtime and operating system, one line
     */
    static String getEnvironmentLine() {
        // Format "Java <version> (<vendor>), <os name> <os version> (<arch>)". A missing property
        // shows as "?", and a missing os.version shows as nothing.
        return "Java " + System.getProperty("java.version", "?") + " (" + System.getProperty("java.vendor", "?")
                + "), " + System.getProperty("os.name", "?") + ' ' + System.getProperty("os.version", "")
                + " (" + System.getProperty("os.arch", "?") + ")";
    }
}
