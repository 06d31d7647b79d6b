package com.melsato.analysis.gui;

import com.melsato.Configuration;
import com.melsato.analysis.FileFormat;
import com.melsato.analysis.WriteTSVable;
import com.melsato.analysis.WriteTextable;
import com.melsato.collections.registry.FileFilterPlugin;
import com.melsato.collections.registry.FileFilterPluginRegistry;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modal dialog saving the data of an export target to a file, in one of the output formats of a
 * plugin registry. The target is written as {@link Writable} if it is one, else as
 * {@link WriteTSVable}, else as {@link WriteTextable}. Header lines, if set, are written first.
 */
public class SaveDialog {
    /**
     * Logger for write failures; the user also sees these failures in a message box.
     */
    private static final Log LOG = LogFactory.getLog(SaveDialog.class);
    private static final Resources RESOURCES = ResourceFactory.get(SaveDialog.class);

    /** Configuration item holding the directory of the last text export. */
    private static final String SAVE_DIR_KEY = "app.save.text.dir";

    /** The output format of a text export, written by the export target itself. */
    private static final class TextFormatPlugin extends FileFilterPlugin {
        private final FileFormat format;

        TextFormatPlugin(String typeName, String extension, FileFormat format) {
            // The preferred extension is also the only acceptable one, so stripExtension removes
            // exactly what withExtension adds.
            super(typeName, extension, new LinkedHashSet<String>(Collections.singletonList(extension)));
            this.format = format;
            setUsagePlurality(UsagePlurality.guiOnly);
        }

        @Override
        public void execute(Writer writer) {
            // The export target writes this output itself in write(File, FileFilterPlugin), so
            // this plugin only names a format and must never be executed.
            throw new UnsupportedOperationException(getTypeAsStr() + " output is written by the export target");
        }
    }

    private final Component parent;
    private final FileFilterPluginRegistry registry;
    private final String prompt;
    private final String suggestedFileName;
    private final Object exportTarget;
    private List<String> header = new ArrayList<String>();

    /**
     * @param parent parent of the dialog
     * @param registry the output formats offered
     * @param prompt the dialog title
     * @param suggestedFileName file name proposed, without extension
     * @param exportTarget what is saved: a Writable, WriteTSVable or WriteTextable
     */
    public SaveDialog(Component parent, FileFilterPluginRegistry registry, String prompt, String suggestedFileName,
            Object exportTarget) {
        this.parent = parent;
        this.registry = registry;
        this.prompt = prompt;
        this.suggestedFileName = suggestedFileName;
        this.exportTarget = exportTarget;
    }

    /**
     * @return a registry offering tab-separated and comma-separated text
     */
    public static FileFilterPluginRegistry createDefaultTextFileFilterPluginRegistry() {
        return new FileFilterPluginRegistry(Arrays.<FileFilterPlugin>asList(
                new TextFormatPlugin("TSV", ".tsv", FileFormat.TSV),
                new TextFormatPlugin("CSV", ".csv", FileFormat.CSV)));
    }

    /**
     * @return the text format of a plugin: CSV for comma-separated plugins, otherwise TSV
     */
    public static FileFormat getFileFormat(FileFilterPlugin plugin) {
        // Plugins from createDefaultTextFileFilterPluginRegistry carry their format. Others are
        // judged by extension, in any case, and a null plugin gives TSV.
        if (plugin instanceof TextFormatPlugin) {
            return ((TextFormatPlugin) plugin).format;
        }
        return plugin != null && ".csv".equalsIgnoreCase(plugin.getPreferredFileExtension()) ? FileFormat.CSV
                : FileFormat.TSV;
    }

    /**
     * @param lines lines written at the top of the file
     */
    public void setPrependHeader(List<String> lines) {
        // This is a copy, so later changes to the caller's list do not alter the header. Null
        // means no header.
        header = lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
    }

    /**
     * Sets the usual header: the comment, an empty line, the title (with the date), the location
     * lines and an empty line.
     *
     * @param locationLines lines separated by "\n"
     * @param withDate whether the date follows the title
     */
    public void createDefaultHeader(String comment, String title, String locationLines, boolean withDate) {
        List<String> lines = new ArrayList<String>();
        lines.add(comment);
        lines.add("");
        // Date.toString uses the fixed default pattern in the local time zone.
        lines.add(withDate ? title + ", " + new Date() : title);
        if (locationLines != null) {
            // String.split drops trailing empty strings, so "a\nb\n" gives two lines, not three.
            lines.addAll(Arrays.asList(locationLines.split("\n")));
        }
        lines.add("");
        setPrependHeader(lines);
    }

    /**
     * Shows the dialog and, when the user approves, writes the file. Errors are shown to the user.
     */
    public void showDialog() {
        final List<FileFilterPlugin> plugins = registry.getGuiPlugins();
        final JFileChooser chooser = new JFileChooser(getStartDirectory());
        chooser.setDialogTitle(prompt);
        // The all-files filter is offered only when there are no formats. Otherwise a format is
        // always selected and withExtension has an extension to add.
        chooser.setAcceptAllFileFilterUsed(plugins.isEmpty());
        for (FileFilterPlugin plugin : plugins) {
            chooser.addChoosableFileFilter(plugin);
        }
        if (!plugins.isEmpty()) {
            chooser.setFileFilter(plugins.get(0));
        }
        // For example, "result" becomes "result.tsv" in the start directory when TSV is selected.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), withExtension(suggestedFileName, chooser)));
        // Changing the format changes the extension of the proposed name.
        chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // This is null when no file is selected; the suggested name is then used.
                File selected = chooser.getSelectedFile();
                // For example, "result.tsv" becomes "result", and the new format's extension is
                // then appended.
                String name = selected == null ? suggestedFileName : stripExtension(selected.getName(), plugins);
                chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), withExtension(name, chooser)));
            }
        });
        // The chooser reopens after the user declines to overwrite. Cancel or closing the chooser
        // ends the loop without writing.
        while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // Only a name without any dot gets the extension, so "data.v2" is kept as typed.
            if (file.getName().indexOf('.') < 0) {
                file = new File(file.getParentFile(), withExtension(file.getName(), chooser));
            }
            if (file.exists() && JOptionPane.showConfirmDialog(parent,
                    MessageFormat.format(RESOURCES.getString("SAVE_OVERWRITE"), file.getName()), prompt,
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                continue;
            }
            // The format follows the chosen filter, not the extension the user typed.
            FileFilterPlugin plugin = registry.getOutputType(chooser.getFileFilter());
            // RuntimeException is caught too, so a failure inside the export target is reported
            // instead of escaping the event thread.
            try {
                write(file, plugin);
                // The directory is remembered only after a successful write, and only when a
                // configuration exists.
                if (Configuration.getSingleton() != null) {
                    Configuration.getSingleton().saveItem(SAVE_DIR_KEY, file.getParent());
                }
            } catch (IOException | RuntimeException e) {
                LOG.error("Cannot write " + file, e);
                JOptionPane.showMessageDialog(parent,
                        MessageFormat.format(RESOURCES.getString("SAVE_ERROR"), file.getPath(), e.getMessage()),
                        prompt, JOptionPane.ERROR_MESSAGE);
            }
            // There is one attempt per dialog; after an error the chooser is not shown again.
            return;
        }
    }

    private static File getStartDirectory() {
        // Falls back to the home directory when there is no configuration or stored item, or the
        // stored path is no longer a directory.
        String dir = Configuration.getSingleton() == null ? null : Configuration.getSingleton().getItem(SAVE_DIR_KEY);
        return dir != null && new File(dir).isDirectory() ? new File(dir) : new File(System.getProperty("user.home"));
    }

    private static String withExtension(String name, JFileChooser chooser) {
        if (chooser.getFileFilter() instanceof FileFilterPlugin) {
            // The extension includes its dot, for example ".csv".
            return name + ((FileFilterPlugin) chooser.getFileFilter()).getPreferredFileExtension();
        }
        return name;
    }

    private static String stripExtension(String name, List<FileFilterPlugin> plugins) {
        for (FileFilterPlugin plugin : plugins) {
            for (String extension : plugin.getAcceptableFileExtensions()) {
                // The match ignores case and the first matching plugin wins, so "Out.CSV" gives
                // "Out".
                if (name.toLowerCase().endsWith(extension.toLowerCase())) {
                    return name.substring(0, name.length() - extension.length());
                }
            }
        }
        return name;
    }

    /**
     * Writes the header lines and then the export target to file.
     */
    void write(File file, final FileFilterPlugin plugin) throws IOException {
        // The plugin is null when no output format matched the chosen filter.
        if (plugin != null) {
            plugin.setTargetOutputFile(file);
        }
        // Always UTF-8, whatever the platform default. An existing file is truncated.
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        try {
            for (String line : header) {
                writer.println(line);
            }
            if (exportTarget instanceof Writable) {
                ((Writable) exportTarget).write(new Writable.InjectableParameters() {
                    @Override
                    public FileFilterPlugin getPluginType() {
                        return plugin;
                    }

                    @Override
                    public PrintWriter getPrintWriter() {
                        return writer;
                    }
                });
            } else if (exportTarget instanceof WriteTSVable) {
                ((WriteTSVable) exportTarget).writeTSV(writer);
            } else if (exportTarget instanceof WriteTextable) {
                // The header lines are out already; an empty list asks for the column names only.
                ((WriteTextable) exportTarget).write(writer, getFileFormat(plugin), new ArrayList<String>());
            } else {
                throw new IOException("Cannot export " + exportTarget);
            }
            // PrintWriter swallows IOExceptions; checkError flushes and reports them, so a failed
            // write still reaches the user.
            if (writer.checkError()) {
                throw new IOException("Error writing " + file);
            }
        } finally {
            // Closed even when the target throws, though a partly written file is left behind.
            writer.close();
        }
    }
}
