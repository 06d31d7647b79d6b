/*
 * Builds a table of read data name, read group, symlink flag, and the directory and file name of
 * its data file; it keeps no state, so no initialization is needed.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReadData;
import com.melsato.analysis.gui.util.FileUtil;

import java.io.File;

public final class ReadDataCloneTableBuilder extends AbstractTableBuilder<ReadData> {


	public ReadDataCloneTableBuilder(final CliUtils cliUtils) {
		super(cliUtils);
	}

	@Override
	public String[] getHeader() {
		return new String[] {
			"Name",
			"ReadGroup",
			"SymLink",
			"SffDir",
			"SffName"
		};
	}

	@Override
	public String[] getRow(final ReadData r) {

		final String originalPath = r.getOriginalPath();
		// Made absolute so that getParent yields a directory even for a relative stored path; a
		// null path stays null.
		final File originalFile = originalPath == null ? null : new File(originalPath).getAbsoluteFile();
		final AmpliconProject project = r.getAmpliconProject();

		final File currentFile = project.getSffFile(r).getAbsoluteFile();
		final boolean symLink = FileUtil.isSymbolicLink(currentFile);

		// A file that is a symbolic link is reported by its original path when one is recorded;
		// otherwise the project's current file is shown. For example, a link with no original path
		// shows the link itself.
		final File file = (symLink && originalFile != null) ? originalFile : currentFile;
		return new String[] {
			r.getName(),
			r.getReadDataGroup().getName(),
			this._cliUtils.getBooleanOptionValue(symLink),
			file.getParent(),
			file.getName()
		};
	}



}
