package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

/**
 * Wraps a {@link SequenceBlueprint.MIDLinkage} for a combo box, where it shows the user name.
 * 
 * Items are equal when they wrap the same constant (or both wrap null), so an editor can select
 * the item matching a cell value with a new instance.
 */
public final class SequenceBlueprintMIDLinkageItem {

    private final SequenceBlueprint.MIDLinkage midLinkage;

    /**
     * @param midLinkage the wrapped value; may be null
     */
    public SequenceBlueprintMIDLinkageItem(final SequenceBlueprint.MIDLinkage midLinkage) {
        this.midLinkage = midLinkage;
    }

    /**
     * @return the wrapped value; may be null
     */
    public SequenceBlueprint.MIDLinkage getMIDLinkage() {
        return midLinkage;
    }

    /** Returns the user name of the wrapped value, or "" for null. */
    @Override
    public String toString() {
        return midLinkage == null ? "" : midLinkage.getUserName();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof SequenceBlueprintMIDLinkageItem)) {
            return false;
        }
        return midLinkage == ((SequenceBlueprintMIDLinkageItem) other).midLinkage;
    }

    @Override
    public int hashCode() {
        return midLinkage == null ? 0 : midLinkage.hashCode();
    }
}
