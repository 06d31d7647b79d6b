/*
 * A Swing action that saves the current project through userSave with a GuiSaveCallback, and keeps
 * its enabled state in step with that project. A listener on the project's event hub calls
 * updateEnabled again whenever the modification status changes. setProject and clearProject move
 * that listener from one project to the next.
 */
package com.melsato.amplicons;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.ModelListener;
import com.melsato.observer.ModelListenerAdapter;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionPerformer;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SaveProjectAction extends ActionPerformer
{
private static final long serialVersionUID=-7484586833672546516L;
private static Log LOG=LogFactory.getLog(SaveProjectAction.class);
private final ModelListener _projectListener;
private AmpliconProject _project;
/**
 * Milliseconds passed to canUserSave: 5*1000 = 5000.
 */
private long STOLEN_SAVE_CHECK_INTERVAL=5*1000; // five seconds.


public SaveProjectAction(ActionInfo info)
	{
	super(info);
	_projectListener=new ModelListenerAdapter()
		{
		public void receiveChange(ChangeEvent event)
			{
			// Other property changes leave the enabled state alone.
			if(event.getProperty()==ProjectProperty.ModificationStatus)
				updateEnabled();
			} // receiveChange(...)
		};
	updateEnabled();
	}

private void swingSetEnabled(final boolean enabled)
	{
	// On the event dispatch thread the state changes at once; from any other thread it is queued,
	// so it may take effect after this method returns.
	if(SwingUtilities.isEventDispatchThread())
		setEnabled(enabled);
	else
		{
		Runnable runner=new Runnable()
			{
			public void run()
				{ setEnabled(enabled); }
			};
		SwingUtilities.invokeLater(runner);
		}
	}

public void actionPerformed(ActionEvent event)
	{
	if(_project==null)
		LOG.warn("Project is null when trying to save");
	else
		{
                GuiSaveCallback saveCb = new GuiSaveCallback(_project);
		_project.userSave(saveCb);
		}
	}
public void updateEnabled()
	{
	if(_project==null)
		{
		swingSetEnabled(false);
		return;
		}
	// Legacy projects, and projects for which canUserSave fails, stay disabled even when modified.
	if((_project.isLegacyProject()) ||
		!_project.canUserSave(STOLEN_SAVE_CHECK_INTERVAL) )
		{
		swingSetEnabled(false);
		return;
		}
	
	if(_project.isModified())
		swingSetEnabled(true);
	else
		swingSetEnabled(false);
	}
public void setProject(AmpliconProject project)
	{
	// Detaches from the previous project first, so its events can no longer toggle this action.
	if(_project!=null)
		_project.getEventHub().removeListener(_projectListener);
	
	_project=project;
	if(_project!=null)
		_project.getEventHub().addListener(_projectListener);
	updateEnabled();
	}
public void clearProject()
	{
	if(_project!=null)
		_project.getEventHub().removeListener(_projectListener);
	_project=null;
	updateEnabled();
	}
}
