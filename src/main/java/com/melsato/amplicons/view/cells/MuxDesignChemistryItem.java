package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.MuxDesign;

/**
 * Wraps a {@link MuxDesign.MuxDesignChemistry} for a combo box, where it shows the user name.
 * 
 * Items are equal when they wrap the same constant (or both wrap null), so an editor can select
 * the item matching a cell value with a new instance.
 */
public final class MuxDesignChemistryItem {

    private final MuxDesign.MuxDesignChemistry chemistry;

    /**
     * @param chemistry the wrapped value; may be null
     */
    public MuxDesignChemistryItem(final MuxDesign.MuxDesignChemistry chemistry) {
        this.chemistry = chemistry;
    }

    /**
     * @return the wrapped value; may be null
     */
    public MuxDesign.MuxDesignChemistry getChemistry() {
        return chemistry;
    }

    /** Returns the user name of the wrapped value, or "" for null. */
    @Override
    public String toString() {
        return chemistry == null ? "" : chemistry.getUserName();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof MuxDesignChemistryItem)) {
            return false;
        }
        return chemistry == ((MuxDesignChemistryItem) other).chemistry;
    }

    @Override
    public int hashCode() {
        return chemistry == null ? 0 : chemistry.hashCode();
    }
}
