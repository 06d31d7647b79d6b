/*
 * Swing file-chooser filter that shows only directories, with its description text read from the
 * class's resource bundle under a fixed key.
 */
package com.melsato.amplicons.view;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class RunDirectoryFileFilter extends FileFilter {

	private static final Resources RESOURCES = ResourceFactory.get(RunDirectoryFileFilter.class);

	public RunDirectoryFileFilter() {
		super();
	}

	@Override
	public final boolean accept(final File file) {
		return file.isDirectory();
	}

	@Override
	public final String getDescription() {
		return RESOURCES.getString("FILECHOOSER_454RUN_DESCRIPTION");
	}
}
