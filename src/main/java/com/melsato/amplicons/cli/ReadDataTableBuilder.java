/*
 * Builds a read data table whose first columns are the original path split into directory and file
 * name, followed by read group and symlink flag, with the name last. It keeps no state.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.ReadData;
import com.melsato.analysis.gui.util.FileUtil;

import java.io.File;

public final class ReadDataTableBuilder extends AbstractTableBuilder<ReadData> {


	public ReadDataTableBuilder(final CliUtils cliUtils) {
		super(cliUtils);
	}

	@Override
	public String[] getHeader() {
		return new String[] {
			"SffDir",
			"SffName",
			"ReadGroup",
			"SymLink",
			"Name"
		};
	}

	@Override
	public String[] getRow(final ReadData r) {
		final String originalPath = r.getOriginalPath();
		// A null path becomes an empty File, giving a null directory cell and an empty name cell.
		final File originalFile = new File(originalPath == null ? "" : originalPath);
		// SymLink tests the project's current data file, not the original path shown in the first
		// columns.
		final File currentFile = r.getAmpliconProject().getSffFile(r);
		final boolean symLink = FileUtil.isSymbolicLink(currentFile);
		return new String[] {
			originalFile.getParent(),
			originalFile.getName(),
			r.getReadDataGroup().getName(),
			this._cliUtils.getBooleanOptionValue(symLink),
			r.getName()
		};
	}
}
