/*
 * Packages an array of primary project data records for Swing data transfer, such as drag and drop
 * or the clipboard. A receiver asks which flavors are offered and may check one with
 * isDataFlavorSupported. It then calls getTransferData, which returns the held array for the
 * record flavor or a string for the string flavor.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ProjectDataRecordTransferable implements Transferable {
	/**
	 * Under this flavor, getTransferData returns the PrimaryProjectDataRecord array itself rather
	 * than a single record, so receivers cast the result to that array type.
	 */
	public static final DataFlavor PROJECT_DATA_RECORD_FLAVOR = new DataFlavor(ProjectDataRecord.class, "ProjectDataRecord Object");
	private static DataFlavor[] supportedFlavors = {
		PROJECT_DATA_RECORD_FLAVOR,
		DataFlavor.stringFlavor
	};
	
	private PrimaryProjectDataRecord[] pdrs;
	
	public ProjectDataRecordTransferable (PrimaryProjectDataRecord[] pdrs) {
		this.pdrs = pdrs;
	}
	

	public final DataFlavor[] getTransferDataFlavors() {
		return supportedFlavors;
	}

	public final boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor supportedFlavor : supportedFlavors)
			if (flavor.equals(supportedFlavor))
				return true;
		return false;
	}

	/**
	 * Flavors are compared with DataFlavor.equals, so any flavor other than the two offered ends
	 * in UnsupportedFlavorException rather than a null result.
	 */
	public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(PROJECT_DATA_RECORD_FLAVOR))
			return pdrs;
		else if (flavor.equals(DataFlavor.stringFlavor))
			return pdrs.toString();
		else
			throw new UnsupportedFlavorException(flavor);
	}
}
