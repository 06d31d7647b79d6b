package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.SequenceBlueprint;

/**
 * Wraps a {@link SequenceBlueprint.ReadAdaptorOrder} for a combo box, where it shows the user name.
 * 
 * Items are equal when they wrap the same constant (or both wrap null), so an editor can select
 * the item matching a cell value with a new instance.
 */
public final class SequenceBlueprintReadAdaptorOrderItem {

    private final SequenceBlueprint.ReadAdaptorOrder readAdaptorOrder;

    /**
     * @param readAdaptorOrder the wrapped value; may be null
     */
    public SequenceBlueprintReadAdaptorOrderItem(final SequenceBlueprint.ReadAdaptorOrder readAdaptorOrder) {
        this.readAdaptorOrder = readAdaptorOrder;
    }

    /**
     * @return the wrapped value; may be null
     */
    public SequenceBlueprint.ReadAdaptorOrder getReadAdaptorOrder() {
        return readAdaptorOrder;
    }

    /** Returns the user name of the wrapped value, or "" for null. */
    @Override
    public String toString() {
        return readAdaptorOrder == null ? "" : readAdaptorOrder.getUserName();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof SequenceBlueprintReadAdaptorOrderItem)) {
            return false;
        }
        return readAdaptorOrder == ((SequenceBlueprintReadAdaptorOrderItem) other).readAdaptorOrder;
    }

    @Override
    public int hashCode() {
        return readAdaptorOrder == null ? 0 : readAdaptorOrder.hashCode();
    }
}
