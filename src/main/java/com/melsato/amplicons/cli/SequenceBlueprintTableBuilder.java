/*
 * Renders sequence blueprints as an eleven-column table whose header and row arrays line up
 * position by position.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.SequenceBlueprint;

public final class SequenceBlueprintTableBuilder extends AbstractTableBuilder<SequenceBlueprint> {
	public SequenceBlueprintTableBuilder(CliUtils cliUtils) {
		super(cliUtils);
	}
	@Override
	public String[] getHeader() {
		return new String[] { "Name", "Annotation", "AdaptorPrimerLinkage", "ReadAdaptorOrder", "MidLinkage", "Tail1", "Tail2", "AdaptorA3p", "AdaptorB3p", "AdaptorAMid3p", "AdaptorBMid3p" };
	}

	@Override
	public String[] getRow(SequenceBlueprint record) {
		// The three enum fields go through getCanonical, the same names
		// SequenceBlueprintOptionsApplier matches against, so listed values can be typed back in
		// as options; the entries must stay in header order, which puts the tails before the
		// adaptor sequences.
		String[] row = new String[] {
				record.getName(),
				record.getAnnotation(),
				_cliUtils.getCanonical(record.getAdaptorPrimerLinkage()),
				_cliUtils.getCanonical(record.getReadAdaptorOrder()),
				_cliUtils.getCanonical(record.getMIDLinkage()),
				record.getUniversalTail1(),
				record.getUniversalTail2(),
				record.getAdaptorA3p(),
				record.getAdaptorB3p(),
				record.getAdaptorAMID3p(),
				record.getAdaptorBMID3p()
		};
		return row;
	}
}
