package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.Sample;

import java.util.Set;

/**
 * Base for panels that map samples onto a single list of MIDs (one MID per sample), as opposed to
 * the grid of primer 1 and primer 2 MIDs of {@link Mapping2DPanel}.
 */
public abstract class Mapping1DPanel extends MappingPanelImpl {

    /**
     * @param muxName name of the mux being mapped
     * @param preExistingSamples samples already in the project
     */
    public Mapping1DPanel(String muxName, Set<Sample> preExistingSamples) {
        // Adds no state of its own; both arguments go unchanged to the superclass.
        super(muxName, preExistingSamples);
    }
}
