package com.melsato.analysis.gui.util;

/**
 * A save dialog that reports the directory it worked in, so the caller can remember it.
 */
public interface SaveDialogPath {

    /** @return the directory of the saved file, or the start directory when nothing was saved */
    String getSavedPath();
}
