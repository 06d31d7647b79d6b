/*
 * Defines the MID selection actions as enum constants, each carrying a property map built once in
 * its constructor; panels hand these constants to ActionPerformer and look actions up by them.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.action.ActionInfo;

import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public enum MIDSelectionActions implements ActionInfo {

    Clear("<< Remove All", "Remove MID Selections", null, "X", KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), KeyEvent.VK_X),

    AddAll("Add All >>", "Add all MID Selections", null, "L", KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), KeyEvent.VK_L),


    SetGroup("Set Group", "Select MID Group", null, "X", KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), KeyEvent.VK_X),

    Add("Add >", "Add", null, "A", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), KeyEvent.VK_A),

    Remove("< Remove", "Remove MID Selection", null, "R", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), KeyEvent.VK_R),

    CopyMID1("Clone Primer 1 MIDs", "Clone Primer 1 MID Selections", null, "D", KeyStroke.getKeyStroke(KeyEvent.VK_D, 0), KeyEvent.VK_D);

    /**
     * Takes the label, description, icon resource name, command key, accelerator and mnemonic; the
     * description fills both description slots of fillActionProperties.
     */
    MIDSelectionActions(String name, String description, String imageRef, String commandKey, KeyStroke accelerator, int mnemonic) {
        // An icon is looked up only for a non-null imageRef, and every constant here passes null,
        // so none has an icon.
        Icon icon = (imageRef == null) ? null : ResourceFactory.get(this.getClass()).getIcon(imageRef);
        properties = UIUtilities.fillActionProperties(name, description, description, icon, commandKey, accelerator, mnemonic, false);

    }

    /**
     * Returns the stored map itself, so any change made through it is seen by every later caller.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    private final Map<String, Object> properties;

}
