package com.melsato.collections.registry;

import com.melsato.Closure;

import java.io.File;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * An output format: a file chooser filter for its file extensions, and a closure that writes the
 * output to a Writer. Registered in a {@link FileFilterPluginRegistry}.
 */
public abstract class FileFilterPlugin extends FileFilter implements Closure<Writer> {

    /**
     * Which interfaces offer a plugin: the command line, the GUI, or both.
     */
    public enum UsagePlurality {
        cliOnly, guiOnly, bothCliAndGUI
    }

    private final String typeName;
    private final String preferredFileExtension;
    private final Set<String> acceptableFileExtensions;
    private UsagePlurality usagePlurality = UsagePlurality.bothCliAndGUI;
    private File targetOutputFile = null;

    /**
     * @param typeName the format name, e.g. "FASTA"; the command line selects plugins by it
     * @param preferredExtension the extension given to new files, with its dot, e.g. ".fna"
     * @param acceptableExtensions all extensions of the format, with their dots
     */
    protected FileFilterPlugin(String typeName, String preferredExtension, LinkedHashSet<String> acceptableExtensions) {
        this.typeName = typeName;
        this.preferredFileExtension = preferredExtension;
        // The copy keeps the caller's order, which getDescription lists, and the set cannot be
        // changed afterwards.
        this.acceptableFileExtensions = Collections.unmodifiableSet(new LinkedHashSet<String>(acceptableExtensions));
    }

    public final String getTypeAsStr() {
        return typeName;
    }

    public final String getPreferredFileExtension() {
        return preferredFileExtension;
    }

    public final Set<String> getAcceptableFileExtensions() {
        return acceptableFileExtensions;
    }

    public final UsagePlurality getUsagePlurality() {
        return usagePlurality;
    }

    public final void setUsagePlurality(UsagePlurality usagePlurality) {
        this.usagePlurality = usagePlurality;
    }

    /**
     * The file the output goes to, or null when it goes elsewhere (e.g. to the console).
     */
    public final File getTargetOutputFile() {
        return targetOutputFile;
    }

    public final void setTargetOutputFile(File targetOutputFile) {
        this.targetOutputFile = targetOutputFile;
    }

    /**
     * Accepts directories and files whose name ends with one of the acceptable extensions,
     * ignoring case.
     */
    @Override
    public boolean accept(File f) {
        // Directories are always accepted so that the file chooser can still navigate.
        if (f.isDirectory()) {
            return true;
        }
        // Both sides are lowercased with Locale.ROOT so that matching does not depend on the
        // default locale.
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String extension : acceptableFileExtensions) {
            // Extensions carry their dot, so ".fna" matches "reads.fna" but not "readsfna".
            if (name.endsWith(extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type name followed by the extensions, e.g. "FASTA (*.fna, *.fa)".
     */
    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder(typeName);
        sb.append(" (");
        boolean first = true;
        for (String extension : acceptableFileExtensions) {
            // The separator goes before every extension except the first. With no extensions the
            // result is e.g. "FASTA ()".
            if (!first) {
                sb.append(", ");
            }
            sb.append('*').append(extension);
            first = false;
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Writes the output of this format to the writer.
     */
    @Override
    public abstract void execute(Writer writer);

    @Override
    public String toString() {
        // This gives the type name alone, without the extension list that getDescription adds.
        return typeName;
    }
}
