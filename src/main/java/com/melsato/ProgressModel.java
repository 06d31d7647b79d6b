package com.melsato;

/**
 * Progress of one task.
 */
public interface ProgressModel {

    /**
     * The task begins; enableCancel tells whether the user may cancel it.
     */
    void start(boolean enableCancel);

    /**
     * Progress as a fraction from 0 to 1.
     */
    void setProgress(double fraction);

    /**
     * A short description of the current step.
     */
    void setText(String text);

    /**
     * The task ended.
     */
    void finish();
}
