package com.melsato.ui;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;

/**
 * User-visible text, icons, images and raw files of one class, obtained through
 * {@link ResourceFactory#get(Class)}. Lookups never fail with null text or images: a missing key
 * gives the key itself and a missing image a blank placeholder, each with a logged warning.
 */
public interface Resources {

    /**
     * @param key resource key
     * @return the text for the key, or the key itself when no bundle in the lookup chain holds it
     */
    String getString(String key);

    /**
     * @param name logical image name (a file {@code com/melsato/ui/images/<name>.png})
     * @return an {@link javax.swing.ImageIcon}; a blank 16x16 icon when the image is missing
     */
    Icon getIcon(String name);

    /**
     * @param name logical image name (a file {@code com/melsato/ui/images/<name>.png})
     * @return the image; a blank 16x16 image when it is missing
     */
    Image getImage(String name);

    /**
     * @param fileName file name relative to the owning class (or one of its superclasses)
     * @return the file's URL, or null (with a warning) when it cannot be found
     */
    URL getResource(String fileName);
}
