/*
 * Lets the user pick a legacy project, either a directory or a .prj file, and opens it as the
 * current amplicon project. load shows a read-only chooser starting at the last remembered
 * location, saves the choice back to the transient config, and then calls openProject. openProject
 * builds the project, sets it as current and populates the main frame on a separate thread while a
 * progress indicator runs. Failures in either stage are logged and shown in an error dialog.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.project.FileUtils;
import com.melsato.observer.EventHubAdapter;
import com.melsato.rochesynth.IconFileChooserHack;
import com.melsato.ui.ModalMode;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LegacyProjectLoader {
	private static final Log log = LogFactory
			.getLog(LegacyProjectLoader.class);
	private final Resources resources = com.melsato.ui.ResourceFactory
			.get(getClass());
	private final Resources resources_common = com.melsato.ui.ResourceFactory
			.get(UIUtilities.class);
	/**
	 * Shared by load, openProject and the loading thread's error message; it holds the config
	 * value first and then the chosen path.
	 */
	private String projectDirPath; 
	
	public final void load() {
		projectDirPath = TransientConfig.getInstance().getItem("legacy.app.project.dir");

		UIManager.put("FileChooser.readOnly", Boolean.TRUE);
		JFileChooser dirChooser = new IconFileChooserHack( projectDirPath );
		dirChooser.setDialogTitle( resources.getString("LOAD_PROJECT_TITLE") );
		dirChooser.setApproveButtonText(resources_common.getString("OK"));
		dirChooser.setApproveButtonMnemonic( resources_common.getString("OK").charAt(0) );

		FileFilter projectFF = new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Directories always pass so the user can navigate into them; files pass only with
				// extension prj, and a null extension is rejected.
				if( f.isDirectory() )
					return true;
				String extension = FileUtils.getExtension(f);
				return extension != null && extension.equals("prj");
			}

			@Override
			public String getDescription() {
				return resources.getString("LOAD_PROJECT_FILE");
			}
		};

		dirChooser.setFileFilter( projectFF );

		int result = dirChooser.showDialog(
				com.melsato.analysis.AllGlobal.mainFrame,
				resources_common.getString("OK") );
		if( result == JFileChooser.APPROVE_OPTION ) {
			File projectDir = dirChooser.getSelectedFile();
			// The selection may be a directory or a .prj file; either way its absolute path is
			// saved and used as the project path.
			projectDirPath = projectDir.getAbsolutePath();
			TransientConfig.getInstance().saveItem("legacy.app.project.dir", projectDirPath);
			openProject();
		}
	}

	private void openProject() {
		// The same key ties the modal mode to the progress start and finish calls.
		Object openProjectKey = "PROJECT KEY";
		AllGlobal.modalModeModel.goModal(
				ModalMode.MODAL_INVISIBLE,
				openProjectKey );
		AllGlobal.progressModel.start( openProjectKey, false );
		try {
			AmpliconProject project = new AmpliconProject(
					projectDirPath,
					new EventHubAdapter<AmpliconProject>(),
					true);
			AmpliconProjectDescription apd = project.makeAmpliconProjectDescription();
			// The description is named after the last path component and annotated with the full
			// path, so /data/run1 gives the name run1.
			apd.setName( new File( projectDirPath ).getName() );
			apd.setAnnotation( projectDirPath );
			AmpGlobal.setCurrentProject( project );
			project.add( apd );
			// Populating runs off the calling thread, and its finally block ends progress whether
			// populating succeeds or throws.
			Thread loadingThread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								MainFrameFactory.populateFromProject( AmpGlobal.getCurrentProject() );
							}
							catch( Exception e ) {
								log.error("Error building tab contents: "+e, e);
								StringBuilder message = new StringBuilder(100);
								message.append("Reading ")
								.append( projectDirPath )
								.append("\n Error = ")
								.append( e.getMessage() ).append('\n');
								JOptionPane.showMessageDialog(
										com.melsato.analysis.AllGlobal.mainFrame,
										message.toString(),
										"Error",
										JOptionPane.ERROR_MESSAGE);
							}
							finally {
								AllGlobal.progressModel.finish( openProjectKey );
							}
						}
					} );
			loadingThread.start();
		}
		catch( Exception e ) {
			log.error("Error opening project: "+e, e);
			// If building the project fails, the thread is never started, so progress has to be
			// finished here instead.
			AllGlobal.progressModel.finish( openProjectKey );
			JOptionPane.showMessageDialog(
					com.melsato.analysis.AllGlobal.mainFrame,
					"Reading " + projectDirPath + "\n Error = " + e.getMessage() + '\n',
					"Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
