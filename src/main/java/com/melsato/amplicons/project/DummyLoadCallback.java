package com.melsato.amplicons.project;

/**
 * Callback for non-interactive loads: warnings are ignored and a locked project is never taken
 * over.
 */
public final class DummyLoadCallback implements LoadCallback {

    @Override
    public void warnReadOnly() {
        // do nothing
    }

    @Override
    public void warnLockNotTaken() {
        // do nothing        
    }

    @Override
    public boolean trySteal(int tryNum) {
        // never steal the lock
        return false;
    }

}
