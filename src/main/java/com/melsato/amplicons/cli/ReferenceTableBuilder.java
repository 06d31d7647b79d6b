/*
 * Describes how a reference sequence appears in a table: a three-column header, and rows giving
 * each record's name, annotation and sequence in that order.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.ReferenceSequence;

public final class ReferenceTableBuilder extends AbstractTableBuilder<ReferenceSequence> {

	public ReferenceTableBuilder(final CliUtils cliUtils) {
		super(cliUtils);
	}

	@Override
	public String[] getHeader() {
		return new String[] { "Name", "Annotation", "Sequence" };
	}

	@Override
	public String[] getRow(final ReferenceSequence record) {
		return new String[] {
				record.getName(),
				record.getAnnotation(),
				record.getSequence()
		};
	}
}
