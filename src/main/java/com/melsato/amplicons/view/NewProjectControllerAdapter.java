/*
 * Empty implementations of the listener callbacks, so a subclass such as the one in NewProject
 * overrides only the events it needs.
 */
package com.melsato.amplicons.view;

public abstract class NewProjectControllerAdapter implements NewProjectControllerListener {
    public void nameLocationLinkChanged(boolean locationLinkedWithName) {
    }

    public void locationInserted(int offset, String text) {
    }

    public void locationRemoved(int offset, int length) {
    }

    public void locationStatusChanged() {
    }
}
