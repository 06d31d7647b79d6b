package com.melsato.ui;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser for folders that are documents (project folders). Such folders are the ones its
 * {@link javax.swing.filechooser.FileView} reports as not traversable; they are chosen like
 * files. Approving an ordinary folder opens it instead of choosing it. A start folder that no
 * longer exists falls back to its nearest existing parent (or the user's home folder).
 */
public class FffFileChooser extends JFileChooser {

    private static final long serialVersionUID = -8717095946418452760L;

    /**
     * @param currentDirectoryPath start folder; may be null
     */
    public FffFileChooser(final String currentDirectoryPath) {
        super(existingFolder(currentDirectoryPath));
    }

    private static File existingFolder(final String path) {
        // A blank path is treated like null.
        File folder = path == null || path.trim().isEmpty() ? null : new File(path);
        // Climb to the nearest existing folder. If none exists, null makes JFileChooser start in
        // the user's default folder.
        while (folder != null && !folder.isDirectory()) {
            folder = folder.getParentFile();
        }
        return folder;
    }

    /**
     * Opens an ordinary (traversable) folder instead of approving it; approves anything else.
     */
    @Override
    public void approveSelection() {
        final File selected = getSelectedFile();
        // Files and project folders (not traversable) are approved. In DIRECTORIES_ONLY mode,
        // ordinary folders are approved as well.
        if (selected != null && selected.isDirectory() && isTraversable(selected)
                && getFileSelectionMode() != DIRECTORIES_ONLY) {
            setCurrentDirectory(selected);
            // The selection is cleared so the opened folder is not left as the chosen name.
            setSelectedFile(null);
            return;
        }
        super.approveSelection();
    }
}
