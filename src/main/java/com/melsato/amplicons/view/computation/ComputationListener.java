package com.melsato.amplicons.view.computation;

import com.melsato.amplicons.project.AmpliconProject;

/**
 * A {@code ComputationListener} may be used to be notified
 * of changes in the overall status of a computation.
 */
public interface ComputationListener {

    /**
     * This method is fired whenever a step is added or removed.
     */
    public void stepsChanged();

    /**
     * This method is fired whenever the status of the computation
     * has changed from running to not running or vice versa.
     * @param prj the relevant {@code AmpliconProject} used in the computation
     * @param isRunning true if the computation is running, false otherwise
     */
    public void runningStateChanged(AmpliconProject prj, boolean isRunning);
    
}
