/*
 * Resolves reference sequence records for CLI commands by name through the project's reference
 * index, and lists all references from the project. It declares no options or key arguments.
 * Create and rename are allowed only when the target name is not yet indexed. getRecord and the
 * no-argument getAllRecords are not final, so a subclass may change lookup and listing.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.ReferenceSequence;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReferenceResolver extends AbstractRecordResolver<ReferenceSequence> {


	public ReferenceResolver(final CliUtils cliUtils, final Context context) {
		super(cliUtils, context);
	}


	@Override
	public void buildArgSpec(ArgSpecBuilder builder) {}

	@Override
	public final Collection<String> getKeyArgs() {
		return Collections.emptyList();
	}


	@Override
	public ReferenceSequence getRecord(final String commandName, final Map<String, String> options, final List<String> args,
			final String name, final CliFeedback feedback) {
		// The outcome for an unknown or repeated name is up to getOneReferenceSequence.
		final ReferenceSequence referenceSequence = this._cliUtils.getOneReferenceSequence(this._context.getIndices(), name);
		return referenceSequence;
	}

	@Override
	public final Collection<ReferenceSequence> getAllRecords(final Map<String, String> options) {
		return this._context.getProject().getReferenceSequences();
	}


	@Override
	public Collection<ReferenceSequence> getAllRecords() {
		return this._context.getProject().getReferenceSequences();
	}


	@Override
	public final boolean isExists(final String name) {
		final ProjectIndices indices = this._context.getIndices();
		final PrimaryPdrIndex<ReferenceSequence> index = indices.getReferenceSequenceIndex();
		// True when any reference is indexed under the name.
		return index.getAll(name).size() != 0 ? true : false;
	}

	@Override
	public final boolean isValidToCreate(final String name, final Map<String, String> options) {
		return !this.isExists(name);
	}


	@Override
	public final boolean isValidToRename(final ReferenceSequence record, final String newName) {
		return !this.isExists(newName);
	}
}
