/*
 * Supplies the header and one row per Variant for CLI table output. getRow returns values in the
 * same order as getHeader, so both arrays must change together. The reference and status values
 * are rendered through CliUtils.getCanonical, while the name, annotation and pattern are shown as
 * stored.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.Variant;

public final class VariantTableBuilder extends AbstractTableBuilder<Variant> {

	public VariantTableBuilder(CliUtils cliUtils) {
		super(cliUtils);
	}

	@Override
	public String[] getHeader() {
		return new String[] {

				"Name",
				"Annotation",
				"Reference",
				"Pattern",
				"Status"

		};
	}

	@Override
	public String[] getRow(Variant record) {
		return new String[] {

				record.getName(),
				record.getAnnotation(),
				_cliUtils.getCanonical(record.getReferenceSeq()),
				record.getActions(),
				_cliUtils.getCanonical(record.getGlobalStatus())

		};
	}

}
