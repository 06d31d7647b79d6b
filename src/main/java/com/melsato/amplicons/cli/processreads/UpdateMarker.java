/*
 * Holds one mutable long value, given to the constructor or setter, that defaults to NEVER (-1)
 * when none is given.
 */
package com.melsato.amplicons.cli.processreads;

public class UpdateMarker {
    static final long NEVER = -1;
    
    long when;
    
    public UpdateMarker() {
        this(NEVER);
    }
    
    public UpdateMarker(long when) {
        this.when = when;
    }

    public final long getWhen() {
        return when;
    }

    public final void setWhen(long when) {
        this.when = when;
    }
}
