/*
 * Lifecycle states for a reads file; ReadsFileImpl starts in Active.
 */
package com.melsato.amplicons.project.readData.readsFile;

public enum ReadsFileStatus {
	Active, Inactive, Deleted;
}
