package com.melsato.amplicons.project;

/**
 * <p/>
 * Receives notifications about whether this client holds ownership.
 * 
 */
public interface OwnershipControlCallback {
  /**
   * Called to notify that ownership has been acquired.
   */
  void notifyHasOwnership();

  /**
   * Called to notify that another client lost ownership.
   */
  void notifyOtherLostOwnership();

  /**
   * Called to notify that ownership could not be acquired.
   */
  void notifyDoesNotHaveOwnership();

}
