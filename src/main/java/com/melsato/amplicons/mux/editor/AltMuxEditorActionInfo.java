/*
 * Describes the four actions of the alternative MUX editor as enum constants, each holding a name
 * resource key, a description resource key, an image reference, a command key, an accelerator
 * keystroke and a mnemonic; every constant hands these to its own ActionInfoImpl and answers
 * getProperties from it.
 */
package com.melsato.amplicons.mux.editor;

import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionInfoImpl;

import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.KeyStroke;

public enum AltMuxEditorActionInfo implements ActionInfo {
    /**
     * Add uses the Insert key as accelerator; BulkAssociate and AutoFill below are given the same
     * Insert keystroke, each with its own letter mnemonic.
     */
    Add ("mux.alt.btn.add",
         "mux.alt.btn.add.description",
         null,
         "A",
         KeyStroke.getKeyStroke (KeyEvent.VK_INSERT, 0),
         KeyEvent.VK_A
    ),
    Remove ("mux.alt.btn.remove",
         "mux.alt.btn.remove.description",
         null,
         "R",
         KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0),
         KeyEvent.VK_R
    ),
    BulkAssociate ("mux.alt.btn.bulkAssociate",
                   "mux.alt.btn.bulkAssociate.description",
                   null,
                   "B",
                   KeyStroke.getKeyStroke (KeyEvent.VK_INSERT, 0),
                   KeyEvent.VK_B
    ),
    AutoFill ("mux.alt.btn.autoFill",
              "mux.alt.btn.autoFill.description",
              null,
              "F",
              KeyStroke.getKeyStroke (KeyEvent.VK_INSERT, 0),
              KeyEvent.VK_F
    )
    ;

    @Override
    public Map<String, Object> getProperties () {
        return muxActionInfo.getProperties ();
    }
    private ActionInfoImpl muxActionInfo;

    AltMuxEditorActionInfo (
        final String nameResource,
        final String descriptionResource,
        final String imageRef,
        final String commandKey,
        final KeyStroke accelerator,
        final int mnemonic)
    {
        // getClass() here yields this enum's own class, since no constant declares a body.
        muxActionInfo = new ActionInfoImpl (getClass (), nameResource, descriptionResource, imageRef, commandKey, accelerator, mnemonic);
    }
}
