/*
 * Holds application-wide static state: the command-line context and the currently open project.
 * Setting a project releases the previous one and then refreshes the two status panel lines. Those
 * lines show the project's name and location, or are blanked when no project is open.
 */
package com.melsato.amplicons;

import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.util.MemCleaner;

import java.io.File;

public class AmpGlobal {

    public static Context cliContext;
    private static AmpliconProject currentProject;

    public static void clear() {
        // don't need to clear anything as it is here in AMPLIcons
        MemCleaner.report();
    }
    
    public static AmpliconProject getCurrentProject() {
        return currentProject;
    }   
    
    public static void updateProjectStatusLines() {
        if (currentProject == null) {
            if (AllGlobal.statusPanel != null) {
                AllGlobal.statusPanel.setValue("", 0);
                AllGlobal.statusPanel.setValue("", 1);
            }
        } else {
            File projectDir = currentProject.getProjectDir();
            String projectName = projectDir.getName();
            String projectPath = projectDir.getParent();
            AmpliconProjectDescription apd = currentProject.getAmpliconProjectDescription();
            if (AllGlobal.statusPanel != null) {
                if (apd == null) {
                    AllGlobal.statusPanel.setValue(projectName, 0);
                    AllGlobal.statusPanel.setValue(projectPath, 1);
                } else {
                    AllGlobal.statusPanel.setValue(apd.getName(), 0);
                    AllGlobal.statusPanel.setValue(projectDir.getPath(), 1);
                }
            }
        }
    }

    public static void setCurrentProject(AmpliconProject currentProject) {
        if (AmpGlobal.currentProject != null) {
            // The old project is released before replacement, even when the new value is null or
            // the same object.
            AmpGlobal.currentProject.release();
        }
        AmpGlobal.currentProject = currentProject;
        updateProjectStatusLines();
    }

}
