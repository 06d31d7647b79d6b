/*
 * Implements "utility validateNames": it asks CliUtils whether the records in the project indices
 * have unique, non-empty names, and otherwise either repairs them or fails. Repair runs only when
 * -fix, -fixPrefix or -fixSuffix is given; the prefix defaults to "FIX_" and the suffix to "_".
 * The options overload of fix reads these values and hands them to the overload that walks the
 * indices.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.cli.engine.ToHasMIDGroupMIDSequence;
import com.melsato.amplicons.cli.engine.ToHasReferenceSequenceAmplicon;
import com.melsato.amplicons.cli.engine.ToHasReferenceSequenceVariant;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ProjectIndices;

import java.util.Map;

public final class ValidateNames extends AbstractProjectHandler {

	/**
	 * -fixPrefix and -fixSuffix are derived from this string, so renaming it renames all three
	 * options.
	 */
	private static final String OPT_FIX = "-fix";
	private static final String OPT_FIX_PREFIX = OPT_FIX + "Prefix";
	private static final String OPT_FIX_SUFFIX = OPT_FIX + "Suffix";
	
	/**
	 * Any one of the three options counts as a request, so giving only -fixPrefix or -fixSuffix
	 * turns on repair without the -fix flag.
	 */
	private static boolean isFixRequested(Map<String, String> options) {
		return
				options.containsKey(OPT_FIX) ||
				options.containsKey(OPT_FIX_PREFIX) ||
				options.containsKey(OPT_FIX_SUFFIX);
	}
	
	/**
	 * Most indices go through the plain name pass. Amplicons and variants instead go through
	 * makeNameRefsUniqueAndNonEmpty with a reference-sequence converter, and MID sequences through
	 * makeNameMIDGroupsUniqueAndNonEmpty with a MID-group converter.
	 */
	private static void fix(CliUtils cliUtils, String prefix, String suffix, ProjectIndices indices) {
		cliUtils.makeNamesUniqueAndNonEmpty(prefix, suffix, indices.getReadDataGroupIndex());
		cliUtils.makeNamesUniqueAndNonEmpty(prefix, suffix, indices.getReadDataIndex());
		cliUtils.makeNamesUniqueAndNonEmpty(prefix, suffix, indices.getReferenceSequenceIndex());
		cliUtils.makeNamesUniqueAndNonEmpty(prefix, suffix, indices.getSampleIndex());
		cliUtils.makeNamesUniqueAndNonEmpty(prefix, suffix, indices.getSequenceBlueprintIndex());

		cliUtils.makeNameRefsUniqueAndNonEmpty(new ToHasReferenceSequenceAmplicon(), prefix, suffix,

				indices.getAmpliconIndex()
				);

		cliUtils.makeNameRefsUniqueAndNonEmpty(new ToHasReferenceSequenceVariant(), prefix, suffix,

				indices.getVariantIndex()
				);

		cliUtils.makeNamesUniqueAndNonEmpty(prefix, suffix, indices.getMIDGroupIndex());
		cliUtils.makeNamesUniqueAndNonEmpty(prefix, suffix, indices.getMuxIndex());

		cliUtils.makeNameMIDGroupsUniqueAndNonEmpty(new ToHasMIDGroupMIDSequence(), prefix, suffix,

				indices.getMIDSequenceIndex()
				);

	}
	
	private static void fix(CliUtils cliUtils, Map<String, String> options, ProjectIndices indices) {
		// Defaults fill whichever value is missing; for example, giving only -fixSuffix _x yields
		// prefix "FIX_" and suffix "_x".
		String prefix = cliUtils.getOptional(options, OPT_FIX_PREFIX, "FIX_");
		String suffix = cliUtils.getOptional(options, OPT_FIX_SUFFIX, "_");
		fix(cliUtils, prefix, suffix, indices);
	}
	
	public ValidateNames(Context context) {
		super(context, "utility validateNames");
	}
	
	@Override
	protected ArgSpec getArgSpec() {
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();
		spec.addFlagOption(OPT_FIX);
		spec.addOption(OPT_FIX_PREFIX, ArgValidators.ANY);
		spec.addOption(OPT_FIX_SUFFIX, ArgValidators.ANY);
		return spec;
	}

	@Override
	protected HandlerResult execute(Map<String, String> options, AmpliconProject project, Command command) {

		// Validity is checked before anything else, so a project that already passes is left
		// untouched even when -fix is given.
		if (_cliUtils.areRecordsUniqueAndNonEmptyNamed(_context.getIndices())) {
			return new HandlerResultImpl();
		} else if (isFixRequested(options)) {
			fix(_cliUtils, options, _context.getIndices());
			// The indices are not checked again after the repair; the command succeeds once the
			// repair pass returns.
			return new HandlerResultImpl();
		} else {
			throw new CommandException("Records are not unique or contain empty names; check that no uniqueness constraints imposed by command line semantics are violated in the project");
		}

	}

}
