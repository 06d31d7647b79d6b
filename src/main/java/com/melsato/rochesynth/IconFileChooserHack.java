package com.melsato.rochesynth;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * A file chooser that shows the system's icons for files and folders, which the Synth look and
 * feel does not supply. An icon given by the chooser's own {@link FileView} comes first.
 */
public class IconFileChooserHack extends JFileChooser {

    private static final long serialVersionUID = 1L;

    public IconFileChooserHack() {
        super();
    }

    /**
     * @param currentDirectory the folder shown first; null for the user's default folder
     */
    public IconFileChooserHack(final File currentDirectory) {
        super(currentDirectory);
    }

    /**
     * @param currentDirectoryPath the folder shown first; null for the user's default folder
     */
    public IconFileChooserHack(final String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    @Override
    public Icon getIcon(final File f) {
        // A null file gets no icon at all.
        if (f == null) {
            return null;
        }
        final FileView view = getFileView();
        Icon icon = view == null ? null : view.getIcon(f);
        if (icon == null) {
            // Fall back to the platform's own icon for the file or folder.
            icon = FileSystemView.getFileSystemView().getSystemIcon(f);
        }
        // When neither source gives an icon, the look and feel's icon is used.
        return icon != null ? icon : super.getIcon(f);
    }
}
