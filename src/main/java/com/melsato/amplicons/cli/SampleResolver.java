/*
 * Resolves sample records for the command engine: a single key is looked up through the sample
 * index held in the context's indices, listings return every sample of the current project, and
 * presence in that index decides whether a name may be created or taken by a rename. It registers
 * no options and no key arguments of its own.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.Sample;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SampleResolver extends AbstractRecordResolver<Sample> {
	public SampleResolver(CliUtils cliUtils, Context context) {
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
	public Sample getRecord(String commandName, Map<String, String> options, List<String> args,
			String key, CliFeedback feedback) {
		Sample sample = _cliUtils.getOneSample(_context.getIndices(), key); 
		return sample;
	}
	@Override
	public final Collection<Sample> getAllRecords(Map<String, String> options) {
		return _context.getProject().getSamples();
	}
	@Override
	public Collection<Sample> getAllRecords() {
		return _context.getProject().getSamples();
	}
	@Override
	public final boolean isExists(String key) {
		ProjectIndices indices = _context.getIndices();
		PrimaryPdrIndex<Sample> index = indices.getSampleIndex();
		int size = index.getAll(key).size();
		return 0 != size;
	}
	@Override
	public final boolean isValidToCreate(String key, Map<String, String> options) {
		boolean exists = isExists(key);
		return !exists;
	}
	@Override
	public final boolean isValidToRename(Sample record, String newKey) {
		boolean exists = isExists(newKey);
		return !exists;
	}
	
}
