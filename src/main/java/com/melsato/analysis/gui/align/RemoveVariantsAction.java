/*
 * Swing action that deletes one or more variants from a project, asking first about each one for
 * which the project supplies a confirmation text. A single variant gets a Yes/No/Cancel dialog.
 * Several variants get one dialog each with a Yes to All choice, which removes the rest without
 * asking and brackets those removals in a mass update on the table model. An empty confirmation
 * text means the variant is removed without a prompt.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Variant;
import com.melsato.analysis.AllGlobal;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public final class RemoveVariantsAction extends AbstractAction {
    private static final Resources RESOURCES = ResourceFactory.get(RemoveVariantsAction.class);
    
    private final AmpliconProject project;
    private final Collection<Variant> variants;

    private final VariantsTableModel variantsTableModel;
    
    public RemoveVariantsAction(final AmpliconProject project, final Collection<Variant> variants, final VariantsTableModel tableModel) {
        // The menu label is singular only for exactly one variant.
        super(variants.size() > 1 ? RESOURCES.getString("VARIANTS_POPUP_REMOVE_VARIANTS") : RESOURCES.getString("VARIANTS_POPUP_REMOVE_VARIANT"));
        this.project = project;
        this.variants = variants;
        this.variantsTableModel = tableModel;
    }
    
    private void removeOne(final Variant variant) {
        final String confirmation = this.project.getRemovalConfirmation(variant);
        
        int response = JOptionPane.YES_OPTION;
        // Only a Yes answer removes the variant; No, Cancel or closing the dialog keep it.
        if(confirmation.length() > 0) {
            response = JOptionPane.showConfirmDialog(AllGlobal.mainFrame, confirmation, "Remove", JOptionPane.YES_NO_CANCEL_OPTION);
        }
        if(response == JOptionPane.YES_OPTION) {
            this.project.remove(variant);
        }
    }
    
    private void removeMany(final Collection<Variant> variants) {
        // Becomes true once Yes to All is chosen; it suppresses further dialogs and records that a
        // mass update was started.
        boolean yesToAll = false;
        try {
            for(final Variant variant : this.variants) {
                final String confirmation = this.project.getRemovalConfirmation(variant);
                
                // response is the index of the chosen option: 0 Yes, 1 Yes to All, 2 No, 3 Cancel
                int response = JOptionPane.YES_OPTION;
                if(!yesToAll && confirmation.length() > 0) {
                    response = JOptionPane.showOptionDialog(AllGlobal.mainFrame, confirmation, "Remove",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                            new String[] {"Yes", "Yes to All", "No", "Cancel"}, "Yes");
                }
                // showOptionDialog returns the option index, so NO_OPTION (1) here means Yes to
                // All; index 2 (No) and a closed dialog (-1) just skip this variant.
                if(JOptionPane.YES_OPTION == response || JOptionPane.NO_OPTION == response) {
                    if(JOptionPane.NO_OPTION == response) {
                        yesToAll = true;
                        // Started at most once, because after this no dialog is shown and response
                        // stays YES_OPTION.
                        this.variantsTableModel.startVariantMassUpdate();
                    }
                    this.project.remove(variant);
                }
                else if(3 == response) {
                    // Cancel stops at once; variants already removed stay removed.
                    return;
                }
            }
        }
        catch(RuntimeException rte) {
            throw rte;
        }
        finally {
            // Ends the mass update even if a removal throws, and only when one was started.
            if(yesToAll) {
                this.variantsTableModel.endVariantMassUpdate();
            }
        }
    }

    public void actionPerformed( ActionEvent e ) {
        // An empty collection goes to removeMany, whose loop then does nothing.
        if(this.variants.size() == 1) {
            removeOne(this.variants.iterator().next());
        }
        else {
            removeMany(this.variants);
        }
    }
    
        
}
