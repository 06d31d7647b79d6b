/*
 * Declares four warning hooks for an implementer to supply, on top of those inherited from
 * OwnershipControlCallback.
 */
package com.melsato.amplicons.project;

public interface SaveCallback extends OwnershipControlCallback {

	void warnUserCannotSave();

	void warnInvalidSetup();

	void warnInUse();

	void warnNotSaved();

}
