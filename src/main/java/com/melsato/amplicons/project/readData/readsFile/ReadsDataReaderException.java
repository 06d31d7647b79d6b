/*
 * Checked exception for failures while opening or reading reads data.
 */
package com.melsato.amplicons.project.readData.readsFile;

public class ReadsDataReaderException extends Exception {

	public ReadsDataReaderException() {
	};

	public ReadsDataReaderException(String msg) {
		super(msg);
	};
}
