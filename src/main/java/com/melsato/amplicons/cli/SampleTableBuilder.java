/*
 * Renders samples as a two-column table, each row giving the sample's name then its annotation in
 * the same order as the header.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.Sample;

public final class SampleTableBuilder extends AbstractTableBuilder<Sample> {
	public SampleTableBuilder(CliUtils cliUtils) {
		super(cliUtils);
	}
	@Override
	public String[] getHeader() {
		return new String[]{ "Name", "Annotation" };
	}

	@Override
	public String[] getRow(Sample record) {
		String[] row = new String[]{ record.getName(), record.getAnnotation() };
		return row;
	}
}
