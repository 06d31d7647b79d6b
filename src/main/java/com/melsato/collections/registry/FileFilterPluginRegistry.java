package com.melsato.collections.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * The output formats one can choose from. Command-line lookups by type name see only the plugins
 * not marked {@link FileFilterPlugin.UsagePlurality#guiOnly}; the GUI list leaves out those marked
 * {@link FileFilterPlugin.UsagePlurality#cliOnly}.
 */
public class FileFilterPluginRegistry {

    private final List<FileFilterPlugin> plugins;

    public FileFilterPluginRegistry(List<FileFilterPlugin> plugins) {
        // The list is copied and then wrapped, so later changes to the caller's list do not reach
        // the registry and callers cannot change it through this class.
        this.plugins = Collections.unmodifiableList(new ArrayList<FileFilterPlugin>(plugins));
    }

    /**
     * True if a command-line plugin has this type name (ignoring case).
     */
    public boolean containsPluginWithTypeName(String typeName) {
        return getOutputType(typeName) != null;
    }

    /**
     * The type names of the command-line plugins, separated by ", ".
     */
    public String getRegisteredTypeNames() {
        StringBuilder sb = new StringBuilder();
        for (FileFilterPlugin plugin : plugins) {
            if (isForCli(plugin)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(plugin.getTypeAsStr());
            }
        }
        return sb.toString();
    }

    /**
     * The command-line plugin with this type name (ignoring case), or null.
     */
    public FileFilterPlugin getOutputType(String typeName) {
        if (typeName == null) {
            return null;
        }
        // Surrounding blanks are ignored, so " CSV " finds a plugin of type "csv".
        String wanted = typeName.trim();
        for (FileFilterPlugin plugin : plugins) {
            // When two command-line plugins share a type name, the first registered one wins.
            if (isForCli(plugin) && plugin.getTypeAsStr().equalsIgnoreCase(wanted)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * The registered plugin that is the filter chosen in a file chooser, or null (e.g. for the
     * chooser's "all files" filter).
     */
    public FileFilterPlugin getOutputType(FileFilter chosenFilter) {
        for (FileFilterPlugin plugin : plugins) {
            // This compares identity, not equals: the chooser hands back the very filter object it
            // was given, and the plugins are those filters.
            if (plugin == chosenFilter) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * The plugins a GUI file chooser offers, in registration order.
     */
    public List<FileFilterPlugin> getGuiPlugins() {
        // A new list on every call, so the caller may change it freely.
        List<FileFilterPlugin> result = new ArrayList<FileFilterPlugin>();
        for (FileFilterPlugin plugin : plugins) {
            if (plugin.getUsagePlurality() != FileFilterPlugin.UsagePlurality.cliOnly) {
                result.add(plugin);
            }
        }
        return result;
    }

    /**
     * Plugins that are neither cliOnly nor guiOnly pass both this test and the GUI test.
     */
    private static boolean isForCli(FileFilterPlugin plugin) {
        return plugin.getUsagePlurality() != FileFilterPlugin.UsagePlurality.guiOnly;
    }
}
