/*
 * Resolves read data group records for CLI commands by name through the project's group index, and
 * lists all groups from the project. It adds no options or key arguments of its own. Creating and
 * renaming are allowed only when no group is already indexed under the target name, so both checks
 * go through isExists.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.ReadDataGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReadDataGroupResolver extends AbstractRecordResolver<ReadDataGroup> {

	public ReadDataGroupResolver(final CliUtils cliUtils, final Context context) {
		super(cliUtils, context);
	}

	@Override
	public void buildArgSpec(ArgSpecBuilder builder) {}

	@Override
	public final Collection<String> getKeyArgs() {
		return Collections.emptyList();
	}

	@Override
	public final ReadDataGroup getRecord(final String commandName, final Map<String, String> options, final List<String> args,
			final String name, final CliFeedback feedback) {
		// Looks the name up in the context's indices; the outcome for an unknown or repeated name
		// is up to getOneReadDataGroup.
		final ReadDataGroup readDataGroup = this._cliUtils.getOneReadDataGroup(this._context.getIndices(), name);
		return readDataGroup;
	}

	@Override
	public final Collection<ReadDataGroup> getAllRecords(Map<String, String> options) {
		return this._context.getProject().getReadDataGroups();
	}

	@Override
	public final Collection<ReadDataGroup> getAllRecords() {
		return this._context.getProject().getReadDataGroups();
	}

	@Override
	public final boolean isExists(final String name) {
		final ProjectIndices indices = this._context.getIndices();
		final PrimaryPdrIndex<ReadDataGroup> index = indices.getReadDataGroupIndex();
		// True when the index holds at least one group under the name.
		return index.getAll(name).size() != 0 ? true : false;
	}

	@Override
	public final boolean isValidToCreate(final String name, final Map<String, String> options) {
		return !this.isExists(name);
	}


	@Override
	public final boolean isValidToRename(final ReadDataGroup record, final String newName) {
		return !this.isExists(newName);
	}

}
