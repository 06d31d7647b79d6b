/*
 * Application configuration singleton built on Configuration under the name "gsamplicon", with a
 * legacy name as well. On construction it moves values stored under older keys to their current
 * keys. applyDefaults sets the import, legacy project and save directories to the user's home.
 * getInstance returns null until validate has created the instance.
 */
package com.melsato.amplicons;

import com.melsato.BaseException;
import com.melsato.Configuration;
import com.melsato.Utilities;

public class TransientConfig extends Configuration 
{
private static final String NAME ="gsamplicon", LEGACY_NAME = "Amplicons";
public static final String APP_PROJECT_DIR            = "app.project.dir";
public static final String LEGACY_APP_PROJECT_DIR     = "legacy.app.project.dir";
public static final String RECORD_IMPORT_DIR          = "app.import.record.dir";
public static final String READ_DATA_IMPORT_DIR       = "app.import.readdata.dir";
public static final String NUM_CPUS                   = "comp.numCPUs";
public static final String APP_RECENT_PROJECTS        = "app.recent.projects";


private static TransientConfig INSTANCE;
public static TransientConfig getInstance()
	{ return(INSTANCE); } 

public static void validate() throws BaseException 
	{
	INSTANCE = new TransientConfig();
	// Expects Configuration.getSingleton() to be the instance just built; this is checked only
	// when assertions are enabled.
	assert(INSTANCE == Configuration.getSingleton()) :"TransientConfig.validate() was erroneously called more than once.";	
	}
    
private TransientConfig() throws BaseException
	{ 
	super(NAME,LEGACY_NAME);
        // Works on the properties as they are once the Configuration constructor has finished.
        convertFromLegacy(); 
	};

private void convertFromLegacy()
	{
	// for names that began with legacy but are still needed by some other name now

	convertFromLegacy("ProjectDir",APP_PROJECT_DIR);
	convertFromLegacy("LoadProjectAction.projectDir",LEGACY_APP_PROJECT_DIR);		
	convertFromLegacy("ImportRecordAction.root",RECORD_IMPORT_DIR);
	convertFromLegacy("ImportReadDataAction.root",READ_DATA_IMPORT_DIR);							

	convertFromLegacy("SaveImageDialog.saveDir","app.save.image.dir");
	// Both old image keys map to app.save.image.dir; if both are present, this later one
	// overwrites the earlier.
	convertFromLegacy("app.saveImage.dir","app.save.image.dir");
	convertFromLegacy("SaveTextDialog.saveDir","app.save.text.dir");
	}

private void convertFromLegacy(String oldName,String updatedName)
	{
	// A missing old key leaves the new key untouched; a present value is copied in its string form
	// and the old key is then removed.
	Object oldPropertyValue = getProperties().get(oldName);
	if(oldPropertyValue != null)
		{
		 getProperties().setProperty(updatedName, oldPropertyValue.toString());
		 getProperties().remove(oldName);
		}
	}

@Override
protected void applyDefaults() 
	{		
	super.applyDefaults();
	String userHomePath=Utilities.getUserHome().getPath();
	// APP_PROJECT_DIR gets no default here; only the legacy project directory does.
	getProperties().setProperty(RECORD_IMPORT_DIR,userHomePath);
	getProperties().setProperty(READ_DATA_IMPORT_DIR,userHomePath);
	getProperties().setProperty(LEGACY_APP_PROJECT_DIR,userHomePath);
		
	getProperties().setProperty("app.save.image.dir",userHomePath); 
	getProperties().setProperty("app.save.text.dir",userHomePath);

	}
}
