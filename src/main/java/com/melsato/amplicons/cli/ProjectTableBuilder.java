/*
 * Supplies the header and the per-project cells of a three-column table of path, name and
 * annotation.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.AmpliconProjectDescription;

public final class ProjectTableBuilder extends AbstractTableBuilder<AmpliconProjectDescription> {

	public ProjectTableBuilder(CliUtils cliUtils) {
		super(cliUtils);
	}

	@Override
	public String[] getHeader() {
		return new String[] { "Path",
				"Name", "Annotation" };
	}

	@Override
	public String[] getRow(AmpliconProjectDescription record) {
		// The path is read from the described project itself rather than from the description.
		return new String[] { record.getAmpliconProject().getProjectDirPath(), record.getName(),
				record.getAnnotation() };
	}
}
