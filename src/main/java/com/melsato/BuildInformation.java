package com.melsato;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Identifies the build that is running.
 */
public final class BuildInformation {

    private static String buildNumber;

    private BuildInformation() {
    }

    /**
     * The build is identified by the time its jar file (or classes directory) was written, as
     * {@code yyyyMMdd.HHmm}, so every rebuild gets a new number.
     *
     * @return the build number, or "unknown" when the code location cannot be found
     */
    public static synchronized String getBuildNumber() {
        if (buildNumber == null) {
            // Set before the attempt, so any failure leaves "unknown" and the lookup is not tried
            // again.
            buildNumber = "unknown";
            try {
                final CodeSource source = BuildInformation.class.getProtectionDomain().getCodeSource();
                if (source != null && source.getLocation() != null) {
                    // Non-file locations, such as an entry in a nested archive, make new File
                    // throw IllegalArgumentException. That is caught below.
                    final File location = new File(source.getLocation().toURI());
                    if (location.exists()) {
                        // Formatted in the default time zone, so the same jar can show different
                        // numbers on machines in different zones.
                        buildNumber = new SimpleDateFormat("yyyyMMdd.HHmm").format(new Date(location.lastModified()));
                    }
                }
            } catch (final URISyntaxException | IllegalArgumentException | SecurityException e) {
                // keeps "unknown"
            }
        }
        return buildNumber;
    }
}
