/*
 * Reads file formats, each with name suffixes that ReadsFileImpl.init matches using endsWith.
 */
package com.melsato.amplicons.project.readData.readsFile;

public enum ReadsFileType {

	SFF("sff"), SRF(".srf"), FASTA(".fna", "fasta"), UNKNOWN("Unknown");

	private String[] suffix;

	private ReadsFileType(String... suffix) {
		this.suffix = suffix;
	}

	public String[] getSuffix() {
		return suffix;
	}

}
