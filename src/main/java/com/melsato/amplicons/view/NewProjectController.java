package com.melsato.amplicons.view;

import com.melsato.analysis.ProjectFileSystemException;

import java.io.File;

/**
 * A controller for the New Project GUI.
 */
public interface NewProjectController {

    /**
     * Is the location text linked with the project name (perhaps using a button to link the two fields).
     *
     * @return true if the two fields are linked.
     */
    public boolean isLocationLinkedToName();

    /**
     * @param linked if true, the location will be linked with the name - changing one will cause the other
     *               to change until this link is switched off.
     */
    public void setLocationLinkedToName(boolean linked);

    public String getName();

    public String getLocation();

    public LocationStatus getLocationStatus();

    /**
     * Start and end offsets bound the part of the location text that follows the name while the
     * two are linked.
     */
    public int getBaseNameStart();

    public int getBaseNameEnd();

    /**
     * Notifies the controller of a name change in the GUI.
     */
    public void setName(String text);

    public void setAnnotation(String annotation);

    /**
     * Offset-based edits from the location document, given in location-text coordinates. Listeners
     * are told through locationInserted and locationRemoved.
     */
    public void locationInsert(int offset, String text);

    public void locationRemove(int offset, int length);

    /**
     * Sets the location from a chooser selection. When linked, the given file is treated as the
     * parent location.
     */
    public void setLocationFile(File locationFile);

    /**
     * @throws ProjectFileSystemException if the project could not be created.
     */
    public void commit() throws ProjectFileSystemException;

    /**
     * @param listener the listener to add.
     */
    public void addListener(NewProjectControllerListener listener);

    /**
     * @param listener the listener to remove.
     */
    public void removeListener(NewProjectControllerListener listener);

    /**
     * Anything other than VALID gets the red border and a tooltip explaining the problem.
     */
    public enum LocationStatus {
        VALID,
        PARENT_DOES_NOT_EXIST,
        PARENT_NOT_WRITABLE,
        IS_FILE,
        IS_NOT_EMPTY,
        IS_INSIDE_PROJECT
    }

}
