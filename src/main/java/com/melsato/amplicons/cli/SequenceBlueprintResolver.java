/*
 * Resolves sequence blueprint records for the command engine: a key is looked up through the
 * sequence blueprint index in the context's indices, listings return all blueprints of the current
 * project whatever options are given, and presence in that index decides whether a name may be
 * created or taken by a rename. It registers no options and no key arguments.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.SequenceBlueprint;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SequenceBlueprintResolver extends AbstractRecordResolver<SequenceBlueprint> {
	public SequenceBlueprintResolver(CliUtils cliUtils, Context context) {
		super(cliUtils, context);
	}
	@Override
	public void buildArgSpec(ArgSpecBuilder specBuilder) {

	}
	@Override
	public final Collection<String> getKeyArgs() {
		return Collections.emptyList();
	}
	@Override
	public final SequenceBlueprint getRecord(String commandName, Map<String, String> options, List<String> args,
			String key, CliFeedback feedback) {
		SequenceBlueprint record = _cliUtils.getOneSequenceBlueprint(_context.getIndices(), key);
		return record;
	}
	@Override
	public final Collection<SequenceBlueprint> getAllRecords(Map<String, String> options) {
		return _context.getProject().getSequenceBlueprints();
	}
	@Override
	public final Collection<SequenceBlueprint> getAllRecords() {
		return _context.getProject().getSequenceBlueprints();
	}
	@Override
	public final boolean isExists(String key) {
		ProjectIndices indices = _context.getIndices();
		PrimaryPdrIndex<SequenceBlueprint> index = indices.getSequenceBlueprintIndex();
		int size = index.getAll(key).size();
		return 0 != size;
	}
	@Override
	public final boolean isValidToCreate(String key, Map<String, String> options) {
		boolean exists = isExists(key);
		return !exists;
	}
	@Override
	public final boolean isValidToRename(SequenceBlueprint record, String newKey) {
		boolean exists = isExists(newKey);
		return !exists;
	}
	
	
}
