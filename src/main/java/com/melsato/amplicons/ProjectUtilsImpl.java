/*
 * Creates a project's application directory at a given root, and gathers the warnings a user
 * should see before a computation starts. If creating the directory fails, any files already
 * created are cleaned up and the same exception is thrown again. getComputationWarnings goes
 * through the project's read data in the order set by PrimaryProjectDataRecordComparator and skips
 * inactive entries. Each active entry is checked in turn for a missing file, then a blueprint that
 * is not valid for computation, then any warning from ReadDataToReadDataTrim, and it gets at most
 * one warning.
 */
package com.melsato.amplicons;

import com.melsato.amplicons.cli.processreads.ReadDataToReadDataTrim;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectFileSystem;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ReadData;
import com.melsato.analysis.ProjectFileSystemException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public final class ProjectUtilsImpl implements ProjectUtils 
{
public ProjectUtilsImpl()
	{}

public void createFileSystem(String rootPath) throws ProjectFileSystemException
	{
	// Delegates to the File overload, so both entry points clean up the same way on failure.
	createFileSystem(new File(rootPath));
	}

public void createFileSystem(File rootDir) throws ProjectFileSystemException
	{
	AmpliconProjectFileSystem aProjFS = new AmpliconProjectFileSystem(rootDir);

	try
		{
		aProjFS.createApplicationDir();
		}
	catch(ProjectFileSystemException e)
		{
		// Removes whatever the failed creation left behind, then rethrows the original exception
		// unchanged.
		aProjFS.cleanupCreatedFiles();
		throw e;
		}
	}

public Collection<String> getComputationWarnings(AmpliconProject project) 
	{
	Collection<String> warnings= new ArrayList<String>(5);
	// Stays null for a saved project, which turns off the lead-in line in every branch below.
	String firstExtraWarning=null;
	if(project.isModified())
		{
		warnings.add("The project has been modified, but not saved; Unless saved, the computation will ignore these modifications and potentially be inconsistent with your current project view.");
		firstExtraWarning="The subsequent warning(s) are based on the state of the project as it would be if it were first saved:";
		}
	
	ReadData[] readData=project.getReadDatas().toArray(new ReadData[0]);
	// Sorts the array returned by toArray, so the project's own collection keeps its order.
	Arrays.sort(readData,new PrimaryProjectDataRecordComparator());

	int activeReadDataCount=0;
	// Ensures the lead-in line is added at most once. For example, a modified project with two
	// missing files gives: the modification notice, the lead-in, then the two file warnings.
	boolean hasWarning=false;

	for (int i=0; i<readData.length; i++) 
		{
		ReadData rd=readData[i];
		if(!rd.isActive())
			continue;
		activeReadDataCount++;
		//check to make sure file exists
		File sffFile=project.getNextSaveSffFile(rd);
		// A null file is reported the same way as a file that does not exist on disk.
		if(sffFile==null || !sffFile.exists())
			{
			if(!hasWarning&&firstExtraWarning!=null)
				warnings.add(firstExtraWarning);
			hasWarning=true;
			warnings.add("File missing on disk for Active Read Data '"+rd.getName()+
			"' which was originally imported from: "+rd.getOriginalPath()+
			" -- The computation will skip this Read "+
			"Data until it is restored.");
			continue;
			}

		// make sure blueprint is ok
		if (rd.getSequenceBlueprint() != null && !rd.getSequenceBlueprint().isValidForComputation()) {
			if(!hasWarning&&firstExtraWarning!=null)
				warnings.add(firstExtraWarning);
			hasWarning=true;
			warnings.add("The Active Read Data '"+rd.getName()+"' is associated with an incompletely defined or unsupported Blueprint. "+ " -- The computation will skip this Read "+"Data until the Blueprint is adjusted\t.");
			continue;
		}
		
		// now check for a bunch of other stuff
		String rdWarn=ReadDataToReadDataTrim.getComputationWarning(rd);
		if(rdWarn!=null)
			{
			if(!hasWarning&&firstExtraWarning!=null)
				warnings.add(firstExtraWarning);
			hasWarning=true;
			warnings.add(rdWarn);
			continue;
			}
		}

	// Only active entries are counted, so a project whose read data are all inactive gets this
	// warning.
	if(activeReadDataCount==0)
		{
		if(!hasWarning&&firstExtraWarning!=null)
			warnings.add(firstExtraWarning);
		hasWarning=true;
		warnings.add("There are no active Read Data.");
		}		

	// When nothing was found, returns the shared immutable empty list, so callers must not add to
	// the result.
	if(warnings.size()>0)
		return(warnings);
	else
		return(Collections.emptyList());
	}
}
