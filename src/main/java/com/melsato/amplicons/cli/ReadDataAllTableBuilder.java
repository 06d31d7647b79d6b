/*
 * Builds the full tab table of read data records: name, annotation, read group, symlink flag,
 * active flag, and the original path split into directory and file name. A Blueprint column is
 * inserted when it is needed. initializeState must run before getHeader and getRow, because it
 * sets the flag both use to choose between the eight-column and seven-column layouts. A header
 * built in one state and rows built in another would not line up.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReadData;
import com.melsato.analysis.gui.util.FileUtil;

import java.io.File;
import java.util.Iterator;

public final class ReadDataAllTableBuilder extends AbstractTableBuilder<ReadData> {

	/**
	 * Set only by initializeState; chooses whether the header and every row carry the Blueprint
	 * column.
	 */
	private boolean isBluePrintNeeded = false;

	public ReadDataAllTableBuilder(final CliUtils cliUtils) {
		super(cliUtils);
	}

	@Override
	public void initializeState(final Iterator<ReadData> recordIterator) {

		this.isBluePrintNeeded = false;

		// When records are given, the flag becomes true at the first record that has a blueprint,
		// and the scan stops there; if none has one it stays false. A null or empty iterator
		// leaves the choice to the project-wide setting instead. The scan consumes the iterator it
		// is given.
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
		if (this.isBluePrintNeeded()) {
			return new String[] {
				"Name",
				"Annotation",
				"ReadGroup",
				"SymLink",
				"Blueprint",
				"Active",
				"SffDir",
				"SffName"
			};
		}
		else {
			return new String[] {
				"Name",
				"Annotation",
				"ReadGroup",
				"SymLink",
				"Active",
				"SffDir",
				"SffName"
			};
		}
	}

	@Override
	public String[] getRow(final ReadData record) {

		final String originalPath = record.getOriginalPath();
		// A null original path becomes an empty File, so getParent gives null and getName an empty
		// string instead of throwing.
		final File originalFile = new File(originalPath == null ? "" : originalPath);
		// SymLink reflects the file the project would save next for this record, not the original
		// path shown in the last two columns.
		final File currentRealOrVirtualFile = record.getAmpliconProject().getNextSaveSffFile(record);
		final boolean symLink = FileUtil.isSymbolicLink(currentRealOrVirtualFile);

		if (this.isBluePrintNeeded()) {
			return new String[] {
				record.getName(),
				record.getAnnotation(),
				record.getReadDataGroup().getName(),
				this._cliUtils.getBooleanOptionValue(symLink),
				this._cliUtils.getCanonical(record.getSequenceBlueprint()),
				this._cliUtils.getBooleanOptionValue(record.isActive()),
				originalFile.getParent(),
				originalFile.getName()
			};
		}
		else {
			return new String[] {
				record.getName(),
				record.getAnnotation(),
				record.getReadDataGroup().getName(),
				this._cliUtils.getBooleanOptionValue(symLink),
				this._cliUtils.getBooleanOptionValue(record.isActive()),
				originalFile.getParent(),
				originalFile.getName()
			};
		}
	}
}
