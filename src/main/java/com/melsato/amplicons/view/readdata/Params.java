/*
 * Holds the per-resource import flags edited in the import form: import defaults to true, link
 * defaults to false, and the name is always absent.
 */
package com.melsato.amplicons.view.readdata;

import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.amplicons.project.ReadDataImportParameters;

public class Params implements ReadDataImportParameters {

	private boolean shouldImport = true;
	private boolean shouldLink;

	public boolean getShouldLink() {
		return shouldLink;
	}

	public Optional<String> getName() {		
		return new NoneImpl<String>();
	}

	public boolean getShouldImport() {
		return shouldImport;
	}

	/**
	 * The setters are package-private, so only classes in this package can change the flags.
	 */
	void setShouldImport(boolean shouldImport) {
		this.shouldImport = shouldImport;
	}

	void setShouldLink(boolean shouldLink) {
		this.shouldLink = shouldLink;
	}
	
}
