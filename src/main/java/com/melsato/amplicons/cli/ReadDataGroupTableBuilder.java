/*
 * Builds a two-column table of read data group name and annotation; it keeps no state to
 * initialize.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.ReadDataGroup;

public final class ReadDataGroupTableBuilder extends AbstractTableBuilder<ReadDataGroup> {


	public ReadDataGroupTableBuilder(final CliUtils cliUtils) {
		super(cliUtils);
	}

	@Override
	public String[] getHeader() {
		return new String[] {
			"Name",
			"Annotation"
		};
	}

	@Override
	public String[] getRow(final ReadDataGroup r) {
		return new String[] {
			r.getName(),
			r.getAnnotation()
		};
	}

}
