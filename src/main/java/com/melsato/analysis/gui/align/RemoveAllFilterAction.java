/*
 * Swing action that tells its global align tab to drop every filter when triggered.
 */
package com.melsato.analysis.gui.align;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Removes all filters from the global align tab.
 */
public class RemoveAllFilterAction extends AbstractAction {

    /**
     * The tab that performs the removal.
     */
    private GlobalAlignTab galignTab;


    public RemoveAllFilterAction(String label, GlobalAlignTab master) {
        super(label);
        this.galignTab = master;
    }


    public final void actionPerformed(ActionEvent e) {

        this.galignTab.doRemoveAllFilters();
    }
}
