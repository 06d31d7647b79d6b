/*
 * Finds Variant records for CLI commands. Variant names are looked up together with the option
 * named by _ofReferenceOption, which defaults to "-ofRef". Single lookups, filtered listings, and
 * create and rename checks all go to CliUtils with the variant index and a
 * ToHasReferenceSequenceVariant converter; the lookups also pass the reference sequence index.
 * Only isExists and the option-free getAllRecords read the index or project directly.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ToHasReferenceSequenceVariant;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.Variant;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VariantResolver extends AbstractRecordResolver<Variant> {

	/**
	 * Name of the reference option: it is declared in buildArgSpec, returned as the only key
	 * argument, and passed to every CliUtils lookup.
	 */
	private final String _ofReferenceOption;

	public VariantResolver(CliUtils cliUtils, Context context) {
		// The two-argument form fixes the option name to "-ofRef"; other callers can pick a
		// different name through the three-argument constructor.
		this(cliUtils, context, "-ofRef");
	}

	public VariantResolver(CliUtils cliUtils, Context context,
			String ofReferenceOption) {
		super(cliUtils, context);
		_ofReferenceOption = ofReferenceOption;
	}

	@Override
	public final void buildArgSpec(ArgSpecBuilder builder) {

		builder.addOption(_ofReferenceOption, ArgValidators.ANY);

	}

	@Override
	public final Collection<String> getKeyArgs() {

		// A fresh list is built per call, holding just the reference option name.
		Collection<String> keyArgs = new LinkedList<String>();

		keyArgs.add(_ofReferenceOption);

		return keyArgs;
	}

	@Override
	public final Variant getRecord(String commandName, Map<String, String> options,
			List<String> args, String name, CliFeedback feedback) {

		ProjectIndices indices = _context.getIndices();

		// "variant" is the record kind passed to CliUtils along with the command name and
		// feedback.
		return _cliUtils.getRecordByRefSeq(
				commandName, "variant", name, _ofReferenceOption,
				indices.getVariantIndex(), indices.getReferenceSequenceIndex(),
				feedback, new ToHasReferenceSequenceVariant(), options);

	}

	@Override
	public final Collection<Variant> getAllRecords(Map<String, String> options) {
		// Filters the project's variants by the reference option value; getAllRecords() without
		// options returns every variant unfiltered.
		return _cliUtils.getRecordsByRefSeq(_ofReferenceOption, _context
				.getIndices().getReferenceSequenceIndex(), _context
				.getProject().getVariants(),
				new ToHasReferenceSequenceVariant(), options);
	}

	@Override
	public final Collection<Variant> getAllRecords() {
		return _context.getProject().getVariants();
	}

	@Override
	public final boolean isExists(String name) {
		ProjectIndices indices = _context.getIndices();
		PrimaryPdrIndex<Variant> index = indices.getVariantIndex();
		// True when at least one variant has that name under any reference, since getAll here
		// ignores -ofRef.
		return index.getAll(name).size() != 0;
	}

	@Override
	public final boolean isValidToCreate(String name, Map<String, String> options) {
		// Creation and renaming are judged through the same converter and variant index, so both
		// checks use the reference of the record involved.
		return _cliUtils.isValidToCreate(new ToHasReferenceSequenceVariant(),
				_context.getIndices().getVariantIndex(), name, options);
	}

	@Override
	public final boolean isValidToRename(Variant record, String newName) {
		return _cliUtils.isValidToRename(new ToHasReferenceSequenceVariant(),
				_context.getIndices().getVariantIndex(), record, newName);
	}

}
