package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ProjectIndices;

/**
 * This class maintains the "global" state of a CLI interpreter, which consists of the open project and the
 * read data aliases. (This class is mutable.) It also provides routines for
 * operating on this state.
 *
 */
public interface GlobalContext {
	/**
	 * Adding an alias fails if it already exists; it is never overwritten.
	 */
	public void aliasReadData(String alias, String original);
	public void aliasReadDataClear(String alias);
	public void clearProject();
	/**
	 * Passing false forgets the project without closing it, detaching indices or clearing aliases.
	 */
	public void clearProject(boolean closeProject);
	public ProjectIndices getIndices();
	public String getOriginalReadData(String alias);
	public AmpliconProject getProject();
	public boolean isProjectSet();
	public boolean isReadDataAliasExist(String alias);
	public void refreshProjectControl();
	public void setProject(AmpliconProject project);
	
	/**
	 * Returns whether the project was opened with control and has since lost that control
	 */
	public boolean wasProjectPreempted();
}
