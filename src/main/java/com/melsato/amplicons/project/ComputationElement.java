package com.melsato.amplicons.project;

/**
 * Classes implementing this interface can participate in Computation runs.
 * Note that there is no guarantee that objects of a Class that implements
 * this interface will actually be used in a Computation.
 *
 */
public interface ComputationElement {
    /**
     * Is this a "valid" object for running through a computation.
     * <p/>
     * Objects which are not valid for computation generally cannot be
     * part of a "finished" computation (i.e. one for which a consensus
     * exists) OR else cannot be of interest to the current computation
     * run.
     * @return the validity of the data for the purposes of a computation run,
     * usually (but not necessarily) at that particular state.
     */
    public boolean isValidForComputation();
}
