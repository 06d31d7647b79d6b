/*
 * Swing action that removes sample variants from an amplicon project, asking the project for a
 * confirmation text per variant and prompting only when that text is non-empty. With exactly one
 * variant a yes/no/cancel dialog is shown; otherwise each variant gets a four-button dialog.
 * Choosing Yes to All stops further prompts and puts the table model into mass-update mode, which
 * a finally block ends once the loop stops.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Variant;
import com.melsato.analysis.AllGlobal;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public final class RemoveSampleVariantsAction extends AbstractAction {
    private static final Resources RESOURCES = ResourceFactory.get(RemoveSampleVariantsAction.class);

    private final AmpliconProject _project;
    private final Collection<Variant> _variants;
    private final SampleVariantsTableModel _variantsTableModel;

    public RemoveSampleVariantsAction(final AmpliconProject project, final Collection<Variant> variants,
                                      final SampleVariantsTableModel tableModel) {
        // The menu label is plural when more than one variant is selected.
        super(variants.size() > 1 ? RESOURCES.getString("VARIANTS_POPUP_REMOVE_VARIANTS") :
                RESOURCES.getString("VARIANTS_POPUP_REMOVE_VARIANT"));
        _project = project;
        _variants = variants;
        _variantsTableModel = tableModel;
    }

    private void removeOne(final Variant variant) {
        final String confirmation = _project.getRemovalConfirmation(variant);
        // Starts at 0, the YES_OPTION value, so an empty confirmation removes the variant without
        // asking.
        int response = 0;
        if (confirmation.length() > 0) {
            response = JOptionPane.showConfirmDialog(
                    AllGlobal.mainFrame,
                    confirmation,
                    "Remove",
                    JOptionPane.YES_NO_CANCEL_OPTION);
        }
        // No (1), Cancel (2) and a closed dialog (-1) all keep the variant.
        if (0 == response) {
            _project.remove(variant);
        }
    }

    private void removeMany(final Collection<Variant> variants) {
        boolean yesToAll = false;
        try {
            // Loops over the field rather than the parameter; actionPerformed passes the same
            // collection, so both hold the same variants.
            for (final Variant variant : _variants) {
                final String confirmation = _project.getRemovalConfirmation(variant);
                int response = 0;
                if (!yesToAll && confirmation.length() > 0) {
                    // Returns the index of the chosen button: 0 Yes, 1 Yes to All, 2 No, 3 Cancel,
                    // or -1 if the dialog is closed, which matches no branch and keeps the variant
                    // without stopping.
                    response = JOptionPane.showOptionDialog(
                            AllGlobal.mainFrame,
                            confirmation,
                            "Remove",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            new String[]{"Yes", "Yes to All", "No", "Cancel"},
                            "Yes");
                }
                if (0 == response || 1 == response) {
                    if (1 == response) {
                        yesToAll = true;
                        // This runs only once, because after yesToAll is set the dialog is skipped
                        // and every later response stays 0.
                        _variantsTableModel.startVariantMassUpdate();
                    }
                    _project.remove(variant);
                } else if (2 == response) {
                    // "No": keep this variant and go on with the next one
                } else if (3 == response) {
                    break;
                }
            }
        } catch (RuntimeException rte) {
            throw rte;
        } finally {
            // The mass update is ended only if it was started, and also when remove throws, so the
            // table model is not left in the middle of an update.
            if (yesToAll) {
                _variantsTableModel.endVariantMassUpdate();
            }
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // An empty collection goes to removeMany, whose loop then does nothing.
        if (_variants.size() == 1) {
            removeOne(_variants.iterator().next());
        } else {
            removeMany(_variants);
        }
    }
}
