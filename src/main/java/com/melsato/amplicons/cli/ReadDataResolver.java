/*
 * Resolves read data records for CLI commands and lists all of them from the project. Unlike group
 * and reference lookup, each name is first converted by getReadDataLookupName with the context.
 * The index is then queried with that lookup name, both when fetching one record and when checking
 * existence. Create and rename are allowed only when the converted name is not yet indexed.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.ReadData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReadDataResolver extends AbstractRecordResolver<ReadData> {


	public ReadDataResolver(final CliUtils cliUtils, final Context context) {
		super(cliUtils, context);
	}


	@Override
	public void buildArgSpec(final ArgSpecBuilder builder) {

	}

	@Override
	public final Collection<String> getKeyArgs() {
		return Collections.emptyList();
	}

	@Override
	public final ReadData getRecord(final String commandName, final Map<String, String> options, final List<String> args,
			final String name, final CliFeedback feedback) {
		// getRecord and isExists apply the same name conversion, so both query the index with the
		// same key for a given name.
		final String lookupName = this._cliUtils.getReadDataLookupName(this._context, name);
		final ReadData readData = this._cliUtils.getOneReadData(this._context.getIndices(), lookupName);
		return readData;
	}


	@Override
	public final Collection<ReadData> getAllRecords(final Map<String, String> options) {
		return this._context.getProject().getReadDatas();
	}

	@Override
	public final Collection<ReadData> getAllRecords() {
		return this._context.getProject().getReadDatas();
	}


	@Override
	public final boolean isExists(final String name) {
		final String lookupName = this._cliUtils.getReadDataLookupName(this._context, name);
		final ProjectIndices indices = this._context.getIndices();
		final PrimaryPdrIndex<ReadData> index = indices.getReadDataIndex();
		// True when one or more records are indexed under the converted name.
		return index.getAll(lookupName).size() != 0 ? true : false;
	}

	@Override
	public final boolean isValidToCreate(final String name, final Map<String, String> options) {
		return !this.isExists(name);
	}


	@Override
	public final boolean isValidToRename(final ReadData record, final String newName) {
		return !this.isExists(newName);
	}


}
