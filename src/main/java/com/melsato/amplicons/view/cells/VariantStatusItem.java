package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.Variant;

/**
 * Wraps a {@link Variant.VariantStatus} for a combo box, where it shows the user name.
 * 
 * Items are equal when they wrap the same constant (or both wrap null), so an editor can select
 * the item matching a cell value with a new instance.
 */
public final class VariantStatusItem {

    private final Variant.VariantStatus status;

    /**
     * @param status the wrapped value; may be null
     */
    public VariantStatusItem(final Variant.VariantStatus status) {
        this.status = status;
    }

    /**
     * @return the wrapped value; may be null
     */
    public Variant.VariantStatus getStatus() {
        return status;
    }

    /** Returns the user name of the wrapped value, or "" for null. */
    @Override
    public String toString() {
        return status == null ? "" : status.getUserName();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof VariantStatusItem)) {
            return false;
        }
        return status == ((VariantStatusItem) other).status;
    }

    @Override
    public int hashCode() {
        return status == null ? 0 : status.hashCode();
    }
}
