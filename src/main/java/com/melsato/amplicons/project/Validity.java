package com.melsato.amplicons.project;

/**
 * Mutable holder of a record's validity state and the reasons behind it.
 * 
 * A new instance is {@link State#Undetermined} with no reasons. It is not persisted.
 */
public final class Validity {

    /**
     * Validity states of a record.
     */
    public static enum State {
        Valid, Invalid, Undetermined
    }

    /**
     * Stays Undetermined until a check sets it; nothing here moves it back.
     */
    private State valid = State.Undetermined;

    /**
     * Reasons explaining the state; null when there are none.
     */
    private String[] reasons;

    public State getValid() {
        return valid;
    }

    public void setValid(State valid) {
        this.valid = valid;
    }

    /**
     * @return the reasons, or null when none were set
     */
    public String[] getReasons() {
        return reasons;
    }

    /**
     * The array is stored as given; pass null when there are no reasons.
     */
    public void setReasons(String[] reasons) {
        this.reasons = reasons;
    }
}
