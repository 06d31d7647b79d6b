/*
 * Opens a dialog for editing a project description's name and annotation, and writes the changes
 * back only when the dialog is committed. Each run builds a fresh form from the current
 * description, so edits abandoned in one dialog do not carry over into the next.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.StandardDialog;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionPerformer;
import com.melsato.ui.builder.BuilderException;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class ProjectDescriptionPropertiesAction extends ActionPerformer {
	private final Resources resources = ResourceFactory.get(getClass());
	private static final long serialVersionUID = -2035466358767023295L;
	private final Frame _parent;
	private final AmpliconProjectDescription _projectDescription;
	
	public ProjectDescriptionPropertiesAction(ActionInfo info, Frame parent, AmpliconProjectDescription projectDescription) {
		super(info);
		_parent = parent;
		_projectDescription = projectDescription;
	}
	
	public final void actionPerformed(ActionEvent e) {
		ProjectDescriptionPropertiesBuilder builder = new ProjectDescriptionPropertiesBuilder(_projectDescription);
		try {
			JComponent panel = (JComponent) builder.get();
			StandardDialog dialog = new StandardDialog(_parent, resources.getString("PROJECT_PROPERTIES"), true);
			dialog.addForm(panel, null);
			dialog.setResizable(true);
			dialog.setVisible(true);
			// The commit check follows setVisible directly, so this flow relies on setVisible
			// returning only after the dialog has closed.
			if (dialog.isCommitted())
				builder.commit();
		} catch (BuilderException builderException) {
			// A form that fails to build is rethrown unchecked, because actionPerformed cannot
			// declare a checked exception.
			throw new RuntimeException(builderException);
		}
	}
}
