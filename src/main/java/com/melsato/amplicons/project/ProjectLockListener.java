/*
 * Callback interface told when read and write locks are taken and released.
 */
package com.melsato.amplicons.project;

public interface ProjectLockListener {

	public void readLockTaken();
	
	public void readLockReleased();
	
	public void writeLockTaken();
	
	public void writeLockReleased();
}
