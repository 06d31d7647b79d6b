/*
 * Ownership-control callback that shows its message as a modal error dialog over the main frame,
 * titled with the text given at construction.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.AbstractOwnershipControlCallback;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.analysis.AllGlobal;

import javax.swing.JOptionPane;

public final class DialogOwnershipControlCallback extends AbstractOwnershipControlCallback {
	private final String _title;
	
	public DialogOwnershipControlCallback(final AmpliconProject project, final String customMessage, final String title) {
		super(project, customMessage);
		this._title = title;
	}

	@Override protected void show(String message) {
		JOptionPane.showMessageDialog(AllGlobal.mainFrame, message.toString(), _title,
				JOptionPane.ERROR_MESSAGE);
	}
}
