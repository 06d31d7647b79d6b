/*
 * Builds a smaller read data table: name, annotation and active flag always, then OriginalPath and
 * Blueprint columns, each only when enabled and in that order. The path column is fixed at
 * construction, while the blueprint column is decided per dump by initializeState. That method
 * must run before getHeader and getRow so that both add the same columns.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReadData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ReadDataAuxTableBuilder extends AbstractTableBuilder<ReadData> {

	/**
	 * When true, the header and every row carry the raw original path as a single OriginalPath
	 * column.
	 */
	private final boolean _includeOriginalPaths;

	public ReadDataAuxTableBuilder(final CliUtils cliUtils, final boolean includeOriginalPaths) {
		super(cliUtils);
		this._includeOriginalPaths = includeOriginalPaths;
	}

	private boolean isBluePrintNeeded = false;

	@Override
	public void initializeState(final Iterator<ReadData> recordIterator) {

		this.isBluePrintNeeded = false;

		// Same rule as the full table: the first record with a blueprint enables the column, and
		// with no records the project setting decides.
		if (recordIterator != null && recordIterator.hasNext()) {

			while (true) {
				if (!recordIterator.hasNext()) {
					break;
				}
				final ReadData r = recordIterator.next();
				if (r.getSequenceBlueprint() != null) {
					this.isBluePrintNeeded = true;
					break;
				}
			}
		}
		else {
			this.isBluePrintNeeded = AmpliconProject.allowSequenceBlueprint();
		}
	}

	private boolean isBluePrintNeeded() {
		return this.isBluePrintNeeded;
	}

	@Override
	public String[] getHeader() {

		final List<String> headers = new ArrayList<String>(5);

		headers.add("Name");
		headers.add("Annotation");
		headers.add("Active");

		if (this._includeOriginalPaths) {
			headers.add("OriginalPath");
		}
		if (this.isBluePrintNeeded()) {
			headers.add("Blueprint");
		}
		return headers.toArray(new String[0]);
	}

	@Override
	public String[] getRow(final ReadData record) {
		final List<String> columns = new ArrayList<String>(5);
		columns.add(record.getName());
		columns.add(record.getAnnotation());
		columns.add(this._cliUtils.getBooleanOptionValue(record.isActive()));
		// Column order must match getHeader, with the path before the blueprint, or the cells
		// shift under the wrong headers.
		if (this._includeOriginalPaths) {
			columns.add(record.getOriginalPath());
		}
		if (this.isBluePrintNeeded()) {
			columns.add(this._cliUtils.getCanonical(record.getSequenceBlueprint()));
		}
		return columns.toArray(new String[0]);
	}
}
