package com.melsato;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers of the application: the user's home, the install directory, the enable and
 * diagnostic modes, and bean property names.
 * <p>
 * Enable modes switch on optional or experimental features. They are named in the system property
 * {@value #ENABLE_PROPERTY} as a comma separated list; an entry may carry a value after an equals
 * sign, e.g. {@code -Dcom.melsato.enable=LegacyProject,ExtraParams=/home/me/extra.properties}.
 * The diagnostic mode is switched on with {@code -Dcom.melsato.diagnostic=true}. Both are passed
 * on to child JVMs through {@link #getEnableJvmString()} and {@link #getDiagnosticJvmString()}.
 */
public final class Utilities {

    private static final Log LOG = LogFactory.getLog(Utilities.class);

    /** System property holding the enable modes. */
    public static final String ENABLE_PROPERTY = "com.melsato.enable";

    /** System property switching on the diagnostic mode. */
    public static final String DIAGNOSTIC_PROPERTY = "com.melsato.diagnostic";

    private Utilities() {
    }

    /**
     * @return the home directory of the user running the program
     */
    public static File getUserHome() {
        // Read on every call, so a changed user.home is picked up.
        return new File(System.getProperty("user.home"));
    }

    /**
     * The directory holding the jar file or the classes directory that the com.melsato classes
     * were loaded from, e.g. {@code target} for {@code target/gsamplicon-1.0-SNAPSHOT.jar} or for
     * {@code target/classes}. Its {@code lib} subdirectory holds the run-time files.
     *
     * @return the install (configuration) directory; the working directory if it cannot be found
     */
    public static File extractConfigDirectoryFromClassPath() {
        final File location = getCodeLocation();
        if (location != null) {
            // Made absolute first so a relative location still has a parent.
            final File parent = location.getAbsoluteFile().getParentFile();
            if (parent != null) {
                return parent;
            }
        }
        LOG.warn("Could not find where the classes were loaded from; using the working directory");
        return new File(System.getProperty("user.dir"));
    }

    private static File getCodeLocation() {
        try {
            final CodeSource source = Utilities.class.getProtectionDomain().getCodeSource();
            if (source != null && source.getLocation() != null) {
                // toURI decodes escapes such as %20, so paths with spaces work. new File(URI)
                // throws IllegalArgumentException for a URI that is not a plain file, which is
                // caught below.
                return new File(source.getLocation().toURI());
            }
        } catch (final URISyntaxException | IllegalArgumentException | SecurityException e) {
            LOG.debug("No usable code source: " + e);
        }
        return null;
    }

    /**
     * @return true when at least one enable mode is set
     */
    public static boolean isEnableMode() {
        // The property is parsed on every call, so changes to it take effect at once.
        return !getEnableModes().isEmpty();
    }

    /**
     * @param feature name of an enable mode, e.g. "LegacyProject"; compared ignoring case
     * @return true when the feature is among the enable modes
     */
    public static boolean isEnableMode(final String feature) {
        // Matches ignoring case; the first matching entry in property order wins.
        return findEnableMode(feature) != null;
    }

    /**
     * @param feature name of an enable mode, e.g. "ExtraParams"
     * @param defaultValue returned when the feature is not set or has no value
     * @return the value given to the feature as {@code feature=value}
     */
    public static String getEnableValue(final String feature, final String defaultValue) {
        final String key = findEnableMode(feature);
        if (key == null) {
            return defaultValue;
        }
        // "ExtraParams=" with nothing after it gives the empty string, not defaultValue.
        final String value = getEnableModes().get(key);
        return value == null ? defaultValue : value;
    }

    private static String findEnableMode(final String feature) {
        for (final String key : getEnableModes().keySet()) {
            // equalsIgnoreCase returns false for null, so a null feature is never found.
            if (key.equalsIgnoreCase(feature)) {
                return key;
            }
        }
        return null;
    }

    /**
     * @return the enable modes in the order given, each mapped to its value or null
     */
    private static Map<String, String> getEnableModes() {
        // Keeps the order given. A repeated key keeps its first position but takes the later
        // value. Keys differing only in case are stored separately.
        final Map<String, String> modes = new LinkedHashMap<String, String>();
        final String property = System.getProperty(ENABLE_PROPERTY, "");
        // An unset property splits into one empty entry, which is skipped, so there are no modes.
        for (final String entry : property.split(",")) {
            final String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            final int equals = trimmed.indexOf('=');
            if (equals < 0) {
                modes.put(trimmed, null);
            } else {
                modes.put(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
            }
        }
        return modes;
    }

    /**
     * @return the JVM argument that gives a child JVM the same enable modes
     */
    public static String getEnableJvmString() {
        // Passes the raw property text, so the child JVM parses exactly the same list; an unset
        // property gives an empty value.
        return "-D" + ENABLE_PROPERTY + "=" + System.getProperty(ENABLE_PROPERTY, "");
    }

    /**
     * @return true when the diagnostic mode is on
     */
    public static boolean isDiagnosticMode() {
        // parseBoolean ignores case; any value other than "true" counts as false.
        return Boolean.parseBoolean(System.getProperty(DIAGNOSTIC_PROPERTY, "false").trim());
    }

    /**
     * @return the JVM argument that puts a child JVM in the same diagnostic mode
     */
    public static String getDiagnosticJvmString() {
        // Passes the parsed result, so the child JVM always gets exactly true or false.
        return "-D" + DIAGNOSTIC_PROPERTY + "=" + isDiagnosticMode();
    }

    /**
     * The bean property name of an enum constant that names a property: the constant with a lower
     * case first letter, e.g. {@code InsertAvailable} gives {@code insertAvailable}.
     *
     * @param property constant named after the property
     * @return the bean property name
     */
    public static String beanName(final Enum<?> property) {
        final String name = property.name();
        // Only the first letter changes: URL gives uRL. Enum constant names are never empty, so
        // charAt(0) always exists.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Puts every entry of the map into the action, e.g. the map made by
     * {@code UIUtilities.fillActionProperties}.
     *
     * @param action the action to set up
     * @param properties action keys ({@link Action#NAME}, ...) and their values
     */
    public static void setActionProperties(final Action action, final Map<String, Object> properties) {
        for (final Map.Entry<String, Object> entry : properties.entrySet()) {
            // A key already set on the action is overwritten with the map's value.
            action.putValue(entry.getKey(), entry.getValue());
        }
    }
}
