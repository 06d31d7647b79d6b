package com.melsato.analysis.wells;

/**
 * Outcome of the signal processing filters for one well of a PicoTiterPlate.
 */
public enum WellStatus {
    /** No bead in the well. */
    Empty,
    /** The read was removed by a filter. */
    FailedFilter,
    /** The read passed all filters. */
    PassedFilter
}
