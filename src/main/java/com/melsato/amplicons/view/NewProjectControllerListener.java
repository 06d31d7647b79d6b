/*
 * Notified of link-state changes, of location text inserted or removed at offsets, and of
 * location-status changes.
 */
package com.melsato.amplicons.view;

public interface NewProjectControllerListener {

    void nameLocationLinkChanged(boolean linkedToName);

    void locationInserted(int offset, String s);

    void locationRemoved(int offset, int length);

    void locationStatusChanged();
}
