/*
 * Catalogue of the application's user actions. Each constant carries a display name, a
 * description, an image key, a command key, an accelerator and a mnemonic. The constructor turns
 * these into an action property map once, when the enum is initialised, and callers read that map
 * through ActionInfo.
 */
package com.melsato.amplicons.view;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.action.ActionInfo;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public enum AppAction implements ActionInfo {
	/**
	 * Accelerators are built from KeyEvent codes and modifier masks; Exit, for example, binds
	 * Ctrl+X and uses X as its mnemonic.
	 */
	Exit("Exit", "Exit GS Amplicon Variant Analyzer", "1_on_off", "O",
	        KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), KeyEvent.VK_X),
	NewProject("New", "Create a new project", "2_New", "N", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK),
	        KeyEvent.VK_N),

	SaveProject("Save", "Save the project changes", "2_Save", "S",
	        KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), KeyEvent.VK_S),
	OpenProject("Open", "Open a project", "3_Open", "O", KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK),
	        KeyEvent.VK_O),
	/**
	 * Back is the only constant bound to Alt+Left, and it passes VK_UNDEFINED in place of a
	 * mnemonic key.
	 */
	Back("Back", "Return to previous view", "3_PageLeft", null, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
	        InputEvent.ALT_DOWN_MASK), KeyEvent.VK_UNDEFINED),
	About("About", "Application information", "1_Info", "A", KeyStroke.getKeyStroke(KeyEvent.VK_SLASH,
	        InputEvent.SHIFT_MASK), KeyEvent.VK_A),

	Add("Add", "Add", "add", "A", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), KeyEvent.VK_A),
	Edit("Edit", "Edit", "edit", "E", KeyStroke.getKeyStroke(KeyEvent.VK_E, 0), KeyEvent.VK_E),
	
	Duplicate("Duplicate", "Duplicate item", "duplicateitem", "U", KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.ALT_DOWN_MASK), KeyEvent.VK_U),
	SelectAmplicons("Select Amplicons", "Select Amplicons associated with item",
	                "selectamplicons", "e", KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK), KeyEvent.VK_E),
	Remove("Remove", "Remove from project", "remove", "R", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
			KeyEvent.VK_R),
	
	RemoveAssociation("Remove Association", "Remove association and remain in project", "removeassociation", "R", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK), KeyEvent.VK_A),
	
	Help("Help", "Browse the help topics", "1_Help", "H", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), KeyEvent.VK_H), 	
	Import("Import", "Import data", "open_small", "I", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK), KeyEvent.VK_UNDEFINED),
	/**
	 * GlobalAlign and PdrProperties pass null for both image key and accelerator, so the
	 * constructor builds no icon for them.
	 */
	GlobalAlign ("Global Align", "Global Align", null, "G", null, KeyEvent.VK_G),
	
	PdrProperties ("Properties", "Properties", null, "P", null, KeyEvent.VK_P),
	
	/**
	 * The last four constants have an empty display name but still carry a description and an
	 * image key.
	 */
	ResetToDefaults("", "Reset parameters to defaults", "resetview", null, null, KeyEvent.VK_R),
	
	StartComputation("Start", "Start Computation", "start_computation", null, null, KeyEvent.VK_UNDEFINED),
	StopComputation("Stop", "Stop Computation", "stop_computation", null, null, KeyEvent.VK_UNDEFINED),
	SaveAsPNG("", "Save the Image As PNG", "pngsnapshot", null, null, KeyEvent.VK_UNDEFINED),
	SaveAsTSV("", "Save the Data As TSV", "tsv", null, null, KeyEvent.VK_UNDEFINED);

	/**
	 * Built once per constant in the constructor, and every getProperties call returns this same
	 * instance.
	 */
	private final Map<String, Object> properties;

	private AppAction(final String name,
					  final String description,
					  final String imageRef,
					  final String commandKey,
					  final KeyStroke accelerator,
					  final int mnemonic) {
		// Icons resolve through the resources bound to the enum's class; a null image key skips
		// the lookup and passes a null icon.
		final Resources resources = ResourceFactory.get(this.getClass());
		final Icon icon = imageRef == null? null: resources.getIcon(imageRef);
		// The description is passed for both description arguments of fillActionProperties, and
		// the final false is forwarded unchanged.
		this.properties = UIUtilities.fillActionProperties(name, description, description, icon, commandKey,
				accelerator, mnemonic, false);
	}

	/* (non-Javadoc)
	 * @see com.melsato.ui.action.ActionInfo#getProperties()
	 */
	public Map<String, Object> getProperties() {
		return this.properties;
	}
}
