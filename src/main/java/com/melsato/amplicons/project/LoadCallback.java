package com.melsato.amplicons.project;

/**
 * The idea behind this class is to allow anyone who is loading a project to be asked workflow questions 
 * if loading a project spawns some application specific behaviour
 *
 */
public interface LoadCallback {
    
    /**
     * Called when detecting that the lock to a project was successfully taken, but
     * the project isn't able to be saved (except to another location on disk)
     */
    void warnReadOnly();
    
    
    /**
     * Called when a project has been loaded but the lock wasn't taken because someone else has the lock
     */
    void warnLockNotTaken();
    
    /**
     * Called when trying to load a project who is locked,
     * it offers an immediate realtime chance to change the 
     * failed lock situation and try again 
     * 
     * @param attempt which attempt this represents
     * @return whether to steal the lock
     */
    boolean trySteal(int attempt);
    
}
