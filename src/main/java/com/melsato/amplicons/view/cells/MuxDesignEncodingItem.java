package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.MuxDesign;

/**
 * Wraps a {@link MuxDesign.MuxDesignEncoding} for a combo box, where it shows the user name.
 * 
 * Items are equal when they wrap the same constant (or both wrap null), so an editor can select
 * the item matching a cell value with a new instance.
 */
public final class MuxDesignEncodingItem {

    private final MuxDesign.MuxDesignEncoding encoding;

    /**
     * @param encoding the wrapped value; may be null
     */
    public MuxDesignEncodingItem(final MuxDesign.MuxDesignEncoding encoding) {
        this.encoding = encoding;
    }

    /**
     * @return the wrapped value; may be null
     */
    public MuxDesign.MuxDesignEncoding getEncoding() {
        return encoding;
    }

    /** Returns the user name of the wrapped value, or "" for null. */
    @Override
    public String toString() {
        return encoding == null ? "" : encoding.getUserName();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof MuxDesignEncodingItem)) {
            return false;
        }
        return encoding == ((MuxDesignEncodingItem) other).encoding;
    }

    @Override
    public int hashCode() {
        return encoding == null ? 0 : encoding.hashCode();
    }
}
