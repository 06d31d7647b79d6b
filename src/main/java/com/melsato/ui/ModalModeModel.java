package com.melsato.ui;

/**
 * Blocks the user interface while the long task identified by a key runs. Modal mode ends when
 * that task is reported finished, under the same key, to the application's progress model.
 */
public interface ModalModeModel {

    /**
     * @param mode how to block
     * @param key  the task's key in the progress model
     */
    void goModal(ModalMode mode, Object key);
}
