package com.melsato.config;

/**
 * Version and copyright of the product, shown in the about box, the splash screen and the
 * headers of generated files.
 */
public final class AboutInfo {

    /**
     * The single place for the version shown in the about box, the splash screen and file headers.
     */
    private static final String PRODUCT_VERSION = "1.0";
    private static final String PRODUCT_VERSION_LABEL = "Version";
    private static final String COPYRIGHT = "Copyright (c) the gsamplicon authors";

    /**
     * This class is not instantiable; all its members are static.
     */
    private AboutInfo() {
    }

    /**
     * @return the product version, e.g. "1.0"
     */
    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    /**
     * @return the word shown before the version
     */
    public static String getProductVersionLabel() {
        return PRODUCT_VERSION_LABEL;
    }

    /**
     * @return the copyright line
     */
    public static String getCopyright() {
        return COPYRIGHT;
    }
}
