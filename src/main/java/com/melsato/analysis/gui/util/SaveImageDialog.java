package com.melsato.analysis.gui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import com.melsato.analysis.FileFormat;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks for a file name and saves a picture of a component there as PNG. All of it happens in the
 * constructor, while the modal file chooser is shown; {@link #getSavedPath()} then gives the
 * directory to remember.
 */
public class SaveImageDialog implements SaveDialogPath {
    private static final Log LOG = LogFactory.getLog(SaveImageDialog.class);
    private static final Resources RESOURCES = ResourceFactory.get(SaveImageDialog.class);

    public static final SaveFileFilter PNG_FILE_FILTER =
            new SaveFileFilter("PNG image file (*.png)", ".png", FileFormat.PNG);

    private String savedPath;

    /**
     * @param parent            the component the chooser is centred on
     * @param prompt            the chooser's title
     * @param suggestedFileName the name offered first, with or without extension
     * @param startDir          the directory shown first; may be null
     * @param filters           the formats offered; the first is selected
     * @param imageSource       the component pictured, at its current size
     */
    public SaveImageDialog(Component parent, String prompt, String suggestedFileName, String startDir,
            List<SaveFileFilter> filters, Component imageSource) {
        // Set before the chooser opens, so getSavedPath has a value. A null startDir falls back to
        // the user's home.
        savedPath = defaultDir(startDir);
        JFileChooser chooser = makeChooser(prompt, suggestedFileName, startDir, filters);
        File file = chooseFile(parent, chooser);
        // Taken even on cancel, so the directory the user browsed to is remembered.
        savedPath = chooser.getCurrentDirectory().getAbsolutePath();
        if (file == null) {
            return;
        }
        try {
            BufferedImage image = snapshot(imageSource);
            // ImageIO.write returns false, without throwing, when no writer handles the format.
            // That case is turned into an error here.
            if (!ImageIO.write(image, "png", file)) {
                throw new IOException("No PNG writer available");
            }
            // After a successful write, the remembered directory is the file's parent. This can
            // differ from the chooser's directory when the typed name held a path.
            savedPath = file.getAbsoluteFile().getParent();
            LOG.info("Saved image " + file);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a failure while painting is shown to the user
            // instead of escaping the constructor.
            LOG.error("Could not save image " + file, e);
            showError(parent, file, e);
        }
    }

    public String getSavedPath() {
        return savedPath;
    }

    /**
     * Paints c, at its current size (or its preferred size when it has none), into an image.
     */
    static BufferedImage snapshot(Component c) {
        Dimension size = c.getSize();
        // A component that was never laid out has zero size. Here it is resized to its preferred
        // size.
        if (size.width <= 0 || size.height <= 0) {
            size = c.getPreferredSize();
            c.setSize(size);
        }
        // An off-screen component gets no layout from a window, so the tree is laid out by hand.
        if (!c.isDisplayable()) {
            layoutTree(c);
        }
        // Math.max(1, ...) is needed because BufferedImage rejects a zero width or height.
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            Color bg = c.getBackground();
            // the image has no alpha: a (partly) transparent background is filled opaque
            g.setColor(bg == null ? Color.WHITE : new Color(bg.getRGB() | 0xff000000));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            if (c instanceof JComponent) {
                // print paints without the screen buffer, and components can tell a snapshot
                // from screen painting by isPaintingForPrint()
                ((JComponent) c).print(g);
            } else {
                c.paint(g);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /** Lays out a component that is not on screen, so its children have their sizes. */
    private static void layoutTree(Component c) {
        if (c instanceof Container) {
            Container container = (Container) c;
            // The parent is laid out first, so each child has its bounds before laying out its own
            // children.
            container.doLayout();
            for (Component child : container.getComponents()) {
                layoutTree(child);
            }
        }
    }

    static String defaultDir(String startDir) {
        return startDir != null ? startDir : System.getProperty("user.home");
    }

    static JFileChooser makeChooser(String prompt, String suggestedName, String startDir,
            List<? extends FileFilter> filters) {
        JFileChooser chooser = new JFileChooser(defaultDir(startDir));
        chooser.setDialogTitle(prompt);
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        // Only the offered formats are listed, with no accept-all entry.
        chooser.setAcceptAllFileFilterUsed(false);
        for (FileFilter f : filters) {
            chooser.addChoosableFileFilter(f);
        }
        if (!filters.isEmpty()) {
            // With no filters, nothing is selected, and no extension is ever added.
            chooser.setFileFilter(filters.get(0));
        }
        if (suggestedName != null && suggestedName.length() > 0) {
            // Resolved against the start directory, so the suggested name appears in the name
            // field.
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), suggestedName));
        }
        return chooser;
    }

    /**
     * Shows the chooser until the user picks a file (confirming any overwrite) or cancels. The
     * chosen file gets the selected filter's extension when it has none of the offered ones.
     *
     * @return the file, or null when cancelled
     */
    static File chooseFile(Component parent, JFileChooser chooser) {
        // Loops so that declining to overwrite shows the chooser again instead of cancelling.
        while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = withExtension(chooser);
            if (file == null) {
                // Approving with no selected file shows the chooser again.
                continue;
            }
            // Checked after the extension is added, so "plot" is tested as "plot.png".
            if (!file.exists()) {
                return file;
            }
            String question = MessageFormat.format(RESOURCES.getString("FILE_EXISTS_REPLACE"), file.getName());
            int answer = JOptionPane.showConfirmDialog(parent, question, chooser.getDialogTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                return file;
            }
        }
        return null;
    }

    /**
     * @return the filter of chooser matching the file's extension, else the selected filter
     */
    static FileFilter filterFor(JFileChooser chooser, File file) {
        // A typed extension of another offered format wins over the selected filter, so "a.png"
        // stays PNG whichever filter is selected.
        for (FileFilter f : chooser.getChoosableFileFilters()) {
            if (f instanceof SaveFileFilter && ((SaveFileFilter) f).hasExtension(file.getName())) {
                return f;
            }
        }
        return chooser.getFileFilter();
    }

    private static File withExtension(JFileChooser chooser) {
        File file = chooser.getSelectedFile();
        if (file == null) {
            return null;
        }
        FileFilter filter = filterFor(chooser, file);
        if (filter instanceof SaveFileFilter && !((SaveFileFilter) filter).hasExtension(file.getName())) {
            // Appends to the full path, so "out" becomes "out.png". "out.PNG" is left as it is,
            // because matching ignores case.
            file = new File(file.getPath() + ((SaveFileFilter) filter).getExtension());
        }
        return file;
    }

    static void showError(Component parent, File file, Exception e) {
        String message = MessageFormat.format(RESOURCES.getString("SAVE_FAILED"), file.getPath(),
                e.getMessage() == null ? e.toString() : e.getMessage());
        JOptionPane.showMessageDialog(parent, message, RESOURCES.getString("SAVE_FAILED_TITLE"),
                JOptionPane.ERROR_MESSAGE);
    }
}
