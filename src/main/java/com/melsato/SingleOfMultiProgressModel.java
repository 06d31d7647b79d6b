package com.melsato;

/**
 * A {@link ProgressModel} for one task of a {@link MultiProgressModel}: every call is passed on
 * with the task's key.
 */
public class SingleOfMultiProgressModel implements ProgressModel {

    private final MultiProgressModel multi;
    /**
     * Fixed for the lifetime of this object, so every call goes to the same task.
     */
    private final Object key;

    public SingleOfMultiProgressModel(MultiProgressModel multi, Object key) {
        this.multi = multi;
        this.key = key;
    }

    @Override
    public void start(boolean enableCancel) {
        multi.start(key, enableCancel);
    }

    @Override
    public void setProgress(double fraction) {
        multi.setProgress(key, fraction);
    }

    @Override
    public void setText(String text) {
        multi.setText(key, text);
    }

    @Override
    public void finish() {
        // ProgressModel has no cancel, so ending through this class always reports finish, never
        // cancel.
        multi.finish(key);
    }
}
