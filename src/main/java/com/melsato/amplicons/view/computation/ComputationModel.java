package com.melsato.amplicons.view.computation;

import java.util.Collection;
import java.util.List;

/**
 * A model for the computation view;
 * helps to keep the UI and the core computation methodology apart.
 */
public interface ComputationModel {

    /**
     * Gets the (fixed) number of steps of the computation.
     * @return how many steps are required to complete the computation.
     */
    public int getNumSteps();

    /**
     * An enumeration of all keys per step.
     * @return a list of all keys which correspond to computation steps
     */
    public List<String> getKeys();

    /**
     * Get the key for a respective step.
     * @param step the step number, being larger or equal to zero
     * and smaller than the number of steps
     * @return the key of the step
     */
    public String getKey(int step);
   
    /**
     * A description of a step with the corresponding key.
     * @param key that identifies a step
     * @return the description of the step
     */
    public String getDescription(String key);

    /**
     * A description when the progress bar is moving.
     * @param key that identifies a step
     * @return the description if this step is currently active
     * and the progress bar moves.
     */
    public String getProgressDescription(String key);

    /**
     * A description when this step has been finished.
     * @param key that identifies a step
     * @return the description if this step has been finished
     */
    public String getStateDescription(String key);

    /**
     * Gets whether a running computation exists.
     * @return true if and only if a computation is currently running
     */
    public boolean isComputationRunning();

    /**
     * Gets the warnings accumulated by the computation.
     * @return the warnings
     */
    public Collection<String> getWarnings();

    /**
     * Construct and start a new computation.
     * @param params the parameters of the computation
     */
    public void startComputation(ComputationParametersModel params);

    /**
     * Stop a running computation.
     */
    public void stopComputation();

    /**
     * Disconnect from available models to free resources.
     */
    public void dispose();

    /**
     * Register a listener.
     * @param listener a {@code ComputationListener}
     */
    public void addListener(ComputationListener listener);

    /**
     * Unregister a listener.
     * @param listener a (previously registered) {@code ComputationListener}
     */
    public void removeListener(ComputationListener listener);
}
