package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

/**
 * Wraps a {@link SequenceBlueprint.AdaptorPrimerLinkage} for a combo box, where it shows the user name.
 * 
 * Items are equal when they wrap the same constant (or both wrap null), so an editor can select
 * the item matching a cell value with a new instance.
 */
public final class SequenceBlueprintAdaptorPrimerLinkageItem {

    private final SequenceBlueprint.AdaptorPrimerLinkage adaptorPrimerLinkage;

    /**
     * @param adaptorPrimerLinkage the wrapped value; may be null
     */
    public SequenceBlueprintAdaptorPrimerLinkageItem(final SequenceBlueprint.AdaptorPrimerLinkage adaptorPrimerLinkage) {
        this.adaptorPrimerLinkage = adaptorPrimerLinkage;
    }

    /**
     * @return the wrapped value; may be null
     */
    public SequenceBlueprint.AdaptorPrimerLinkage getAdaptorPrimerLinkage() {
        return adaptorPrimerLinkage;
    }

    /** Returns the user name of the wrapped value, or "" for null. */
    @Override
    public String toString() {
        return adaptorPrimerLinkage == null ? "" : adaptorPrimerLinkage.getUserName();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof SequenceBlueprintAdaptorPrimerLinkageItem)) {
            return false;
        }
        return adaptorPrimerLinkage == ((SequenceBlueprintAdaptorPrimerLinkageItem) other).adaptorPrimerLinkage;
    }

    @Override
    public int hashCode() {
        return adaptorPrimerLinkage == null ? 0 : adaptorPrimerLinkage.hashCode();
    }
}
