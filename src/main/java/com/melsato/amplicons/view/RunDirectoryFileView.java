/*
 * Changes how a JFileChooser shows run directories, as judged by the supplied predicate. While the
 * chooser's active filter is the given run-directory filter, those directories get the given icon
 * and cannot be opened. Under any other filter the view returns null everywhere, which leaves
 * icons and navigation to the chooser's defaults. The mode flag is set at construction and updated
 * by a listener on filter-change events.
 */
package com.melsato.amplicons.view;

import com.melsato.Predicate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RunDirectoryFileView extends FileView {

	private final class ChooserListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			if (event.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)) {
				RunDirectoryFileView.LOG.debug("File filter changed");
				// Compares by reference, so only that exact filter instance turns traversal off.
				_allowRunDirectoryTraversal = event.getNewValue() != _runDirectoryFilter;
			}
		}
	}

	private static final Log LOG = LogFactory.getLog(RunDirectoryFileView.class);

	private final FileFilter _runDirectoryFilter;
	private final Icon _runDirectoryIcon;
	private final Predicate<File> _isRunDirectory;
	private boolean _allowRunDirectoryTraversal;

	public RunDirectoryFileView(final JFileChooser chooser, final FileFilter runDirectoryFilter, final Icon runDirectoryIcon,
			final Predicate<File> isRunDirectory) {
		super();
		this._runDirectoryFilter = runDirectoryFilter;
		this._runDirectoryIcon = runDirectoryIcon;
		this._isRunDirectory = isRunDirectory;
		chooser.addPropertyChangeListener(new ChooserListener());
		_allowRunDirectoryTraversal = chooser.getFileFilter() != _runDirectoryFilter;
	}

	@Override
	public Icon getIcon(final File file) {
		if (_allowRunDirectoryTraversal) {
			return null;
		}
		if (_isRunDirectory.evaluate(file)) {
			return _runDirectoryIcon;
		}
		return null;
	}

	@Override
	public Boolean isTraversable(final File file) {
		if (_allowRunDirectoryTraversal) {
			return null;
		}
		if (_isRunDirectory.evaluate(file)) {
			// false keeps the chooser from descending into the run directory; null leaves the
			// decision to the default view.
			return false;
		}
		return null;
	}
}
