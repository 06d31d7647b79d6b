package com.melsato.analysis.wells;

/**
 * Outcome of the signal processing filters for one well of a PicoTiterPlate.
 */
public enum WellStatus {
    /** The read passed all filters. */
    PassedFilter
}
