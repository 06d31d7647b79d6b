/*
 * Passes a Swing file chooser only directories and files whose lower-cased name ends with a dot
 * and one of the SFF read file type's suffixes, and labels the filter with a localized string.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.readData.readsFile.ReadsFileType;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts SFF read files, and directories so the user can navigate.
 */
public class SffFileFilter extends FileFilter {

	private static final Resources RESOURCES = ResourceFactory.get(SffFileFilter.class);

	@Override
	public final boolean accept(final File file) {
		if (file.isDirectory()) {
			return true;
		}
		// The root locale keeps lower-casing the same under every default locale, so the suffix
		// test does not vary by language settings.
		final String name = file.getName().toLowerCase(Locale.ROOT);
		for (String suffix : ReadsFileType.SFF.getSuffix()) {
			if (name.endsWith("." + suffix)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getDescription() {
		return RESOURCES.getString("FILECHOOSER_SFF_DESCRIPTION");
	}
}
