/*
 * Defines the three table actions of the mapping panels (clear, flip, auto-fill). Each one carries
 * a Swing action property map, built once in its constructor from its name, description, command
 * key, accelerator and mnemonic.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.action.ActionInfo;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public enum MappingActions implements ActionInfo {
	Clear("Clear", "Clear sample associations", null, "X", KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), KeyEvent.VK_X),
	FlipMid1Mid2("Flip Table", "Flip Table rows vs. columns", null, "F", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK), KeyEvent.VK_F),
	/**
	 * AutoFill is triggered by the Insert key with no modifier, while its mnemonic stays A.
	 */
	AutoFill("AutoFill", "Create standard associations with new samples named after the multiplexer and MID sequences", null, "A", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), KeyEvent.VK_A);
	
	private final Map<String, Object> properties;
	
	private MappingActions(String name, String description, String imageRef, String commandKey, KeyStroke accelerator, int mnemonic) {
		Icon icon = imageRef == null? null :
			ResourceFactory.get(getClass()).getIcon(imageRef);
		
		// The description is passed twice, filling both text arguments of fillActionProperties.
		properties = UIUtilities.fillActionProperties(name, description, description, icon, commandKey, accelerator, mnemonic, false);
	}
	
	public Map<String, Object> getProperties() {
		return properties;
	}
}
