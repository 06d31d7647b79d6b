/*
 * Holds a chain of primary records running from the root in path[0] to the last element, plus a
 * context type. It caches up to four tail elements so callers can reach them without index
 * arithmetic. The constructor reads the array's length, so a null array throws, and shorter arrays
 * leave the deeper cached fields null.
 */
package com.melsato.amplicons.project;

public class ProjectDataRecordPath {
	
	PrimaryProjectDataRecord[] path;
	ProjectDataRecordType contextType;
	public final PrimaryProjectDataRecord[] getPath() {
		return path;
	}
	public final ProjectDataRecordType getContextType() {
		return contextType;
	}
	public final PrimaryProjectDataRecord getLast() {
		return last;
	}
	
	public final PrimaryProjectDataRecord getLastParent() {
		return lastParent;
	}
	public final PrimaryProjectDataRecord getLastParentParent() {
		return lastParentParent;
	}
	public final PrimaryProjectDataRecord getLastParentParentParent() {
		return lastParentParentParent;
	}

	PrimaryProjectDataRecord last = null;
	PrimaryProjectDataRecord lastParent = null;
	PrimaryProjectDataRecord lastParentParent = null;
	PrimaryProjectDataRecord lastParentParentParent = null;
	
	public ProjectDataRecordPath(
			PrimaryProjectDataRecord[] pathPdrs, 
			ProjectDataRecordType contextType) {
		
		this.contextType = contextType;
		// The caller's array is stored, not copied, so later writes to it show through getPath but
		// not in the cached tail fields.
		this.path = pathPdrs;

		// With three records, last is path[2], lastParent is path[1], lastParentParent is path[0],
		// and lastParentParentParent stays null.
		int length = path.length;
		if (length > 0) {
			last = path[path.length-1];
		}
		if (length > 1) {
			lastParent = path[path.length-2];
		}
		if (length > 2) {
			lastParentParent = path[path.length-3];
		}
		if (length > 3) {
			lastParentParentParent = path[path.length-4];
		}
	}
	
	 protected final boolean isRoot(PrimaryProjectDataRecord pdr) {
		return pdr instanceof AmpliconProjectDescription;
	}
	
	public final int getPathCount() {
		return path.length;
	}
	
	public static PrimaryProjectDataRecord[] getPrimaries(
			ProjectDataRecord[] pdrs) {
		// copy into a primary-typed array; arraycopy fails on non-primary records
		PrimaryProjectDataRecord[] primaryPdrs = 
				new PrimaryProjectDataRecord[pdrs.length];
		
		System.arraycopy(pdrs, 0, primaryPdrs, 0, pdrs.length);
		return primaryPdrs;
	}
	
	/**
	 * An empty path makes this throw ArrayIndexOutOfBoundsException.
	 */
	public final PrimaryProjectDataRecord getRoot() {
		return path[0];
	}
}
