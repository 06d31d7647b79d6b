package com.melsato.analysis.gui.util;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import com.melsato.analysis.FileFormat;
import com.melsato.analysis.WriteTextable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks for a file name and writes a table there as CSV or tab-separated text, through a
 * {@link WriteTextable}. All of it happens in the constructor, while the modal file chooser is
 * shown; {@link #getSavedPath()} then gives the directory to remember.
 */
public class SaveTextDialog implements SaveDialogPath {
    private static final Log LOG = LogFactory.getLog(SaveTextDialog.class);

    public static final SaveFileFilter CSV_FILE_FILTER =
            new SaveFileFilter("Comma-separated text file (*.csv)", ".csv", FileFormat.CSV);
    public static final SaveFileFilter TSV_FILE_FILTER =
            new SaveFileFilter("Tab-separated text file (*.tsv)", ".tsv", FileFormat.TSV);

    private String savedPath;

    /**
     * @param parent        the frame the chooser is centred on
     * @param prompt        the chooser's title
     * @param withHeader    whether the writer is given a header (and so writes its header line)
     * @param title1        first header line
     * @param title2        second header line
     * @param comments      further header lines
     * @param suggestedName the name offered first, with or without extension
     * @param startDir      the directory shown first; may be null
     * @param filters       the formats offered; the first is selected. A filter that is not a
     *                      {@link SaveFileFilter} writes tab-separated text.
     * @param writer        writes the table; nothing is written when it is null
     */
    public SaveTextDialog(Frame parent, String prompt, boolean withHeader, String title1, String title2,
            String[] comments, String suggestedName, String startDir, List<FileFilter> filters,
            WriteTextable writer) {
        savedPath = SaveImageDialog.defaultDir(startDir);
        JFileChooser chooser = SaveImageDialog.makeChooser(prompt, suggestedName, startDir, filters);
        File file = SaveImageDialog.chooseFile(parent, chooser);
        // The chooser's directory is kept even when the user cancels, so the next dialog opens
        // where the user last browsed.
        savedPath = chooser.getCurrentDirectory().getAbsolutePath();
        if (file == null) {
            return;
        }
        if (writer == null) {
            LOG.warn("Nothing to write to " + file);
            return;
        }
        FileFilter filter = SaveImageDialog.filterFor(chooser, file);
        // The format comes from the filter that matches the chosen file. Any filter that is not a
        // SaveFileFilter gives tab-separated text.
        FileFormat format = filter instanceof SaveFileFilter
                ? ((SaveFileFilter) filter).getFileFormat() : FileFormat.TSV;
        // A null header tells the writer to write no header lines. Otherwise the two titles come
        // first, then the comments in order.
        List<String> header = null;
        if (withHeader) {
            header = new ArrayList<String>();
            header.add(title1);
            header.add(title2);
            if (comments != null) {
                header.addAll(Arrays.asList(comments));
            }
        }
        // The file is written as UTF-8, and try-with-resources closes it on success and on
        // failure.
        try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
            writer.write(pw, format, header);
            // PrintWriter swallows IOExceptions, so flushing and then checking checkError is the
            // only way a failed write shows up here.
            pw.flush();
            if (pw.checkError()) {
                throw new IOException("Write error");
            }
            // Only a successful write moves savedPath to the file's directory. On failure it stays
            // at the chooser's current directory.
            savedPath = file.getAbsoluteFile().getParent();
            LOG.info("Saved text " + file);
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions from the writer are caught too, so they end in the error dialog
            // instead of escaping the constructor.
            LOG.error("Could not save text " + file, e);
            SaveImageDialog.showError(parent, file, e);
        }
    }

    public String getSavedPath() {
        return savedPath;
    }
}
