/*
 * Keeps the interpreter's current project, the indices built for it, whether it held control when
 * last checked, and a map of read data aliases to their original names. setProject always clears
 * the previous project first. For a non-null project it builds fresh indices and records its
 * control state, which wasProjectPreempted later compares with the project's current control.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ProjectIndices;
import com.melsato.amplicons.project.ProjectIndicesImpl;

import java.util.HashMap;
import java.util.Map;

public final class GlobalContextImpl implements GlobalContext {
	private ProjectIndices _indices;
	private AmpliconProject _project;
	private boolean _projectOpenedWithOwnership;
	private final Map<String,String> _readDataAliases;
	
	public GlobalContextImpl() {
		_project = null;
		_indices = null;
		_readDataAliases = new HashMap<String,String>();
	}

	@Override
	public void aliasReadData(String alias, String original) {
		// Duplicate aliases are rejected rather than overwritten.
		if (_readDataAliases.containsKey(alias)) {
			throw new CommandException("Alias for '" + alias + "' already exists");
		} else {
			_readDataAliases.put(alias, original);
		}
	}

	@Override
	public void aliasReadDataClear(String alias) {
		_readDataAliases.remove(alias);
	}

	@Override
	public void clearProject() {
		clearProject(true);
	}
	
	@Override
	public void clearProject(boolean closeProject) {
		if (_project != null) {
			if (closeProject) {
				_project.close();
				_readDataAliases.clear();
				_indices.detach();
			}
			_project = null;
			_indices = null;
			_projectOpenedWithOwnership = false;
		}
	}

	@Override
	public ProjectIndices getIndices() {
		return _indices;
	}

	@Override
	public String getOriginalReadData(String alias) {
		if (_readDataAliases.containsKey(alias)) {
			return _readDataAliases.get(alias);
		} else {
			throw new CommandException("Alias for '" + alias + "' does not exist");
		}
	}

	@Override
	public AmpliconProject getProject() {
		return _project;
	}

	@Override
	public boolean isProjectSet() {
		return _project != null;
	}

	@Override
	public boolean isReadDataAliasExist(String alias) {
		return _readDataAliases.containsKey(alias);
	}

	@Override
	public void refreshProjectControl() {
		// Reads hasControl from the current project, so a project must be set; setProject calls
		// this right after storing the new one.
		this._projectOpenedWithOwnership = this._project.hasControl();
	}

	@Override
	public void setProject(AmpliconProject project) {
		clearProject();
		if (project != null) {
			this._project = project;
			this._indices = new ProjectIndicesImpl(project);
			refreshProjectControl();
		}
	}
	
	@Override
	public boolean wasProjectPreempted() {
		return (_project != null) && _projectOpenedWithOwnership && !_project.hasControl();
	}
}
