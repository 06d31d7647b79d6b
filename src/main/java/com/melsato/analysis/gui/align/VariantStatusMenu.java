/*
 * Status submenu for one or several variants, with one radio item per VariantStatus value, each
 * labelled with its lowercased user name. An item starts selected only when every given variant
 * already has that global status, so a mixed selection shows none selected. Choosing an item sets
 * that status on all the variants, wrapping the changes in a table-model mass update when there is
 * more than one.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.Variant.VariantStatus;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 *                         Status
 *                 ---------
 *                 Accepted (radio)
 *                 Rejected
 *                 Putative
 */
public final class VariantStatusMenu extends SubMenu {
    private static final Resources RESOURCES = ResourceFactory.get(VariantStatusMenu.class);
    
    private final Collection<Variant> _variants;
    private final VariantsTableModel _variantsTableModel;
    
    /**
     * Lets the single-variant constructor reuse the collection constructor.
     */
    private static <T> List<T> oneElementList(final T element) {
        final List<T> list = new LinkedList<T>();
        list.add(element);
        return list;
    }
    
    /**
     * Returns true for an empty collection, so with no variants every item starts selected.
     */
    private static boolean allStatusEquals(final Collection<Variant> variants, final VariantStatus status) {
        for(final Variant variant : variants) {
            if(!status.equals(variant.getGlobalStatus())) {
                return false;
            }
        }
        return true;
    }
    
    public VariantStatusMenu(final Collection<Variant> variants, final VariantsTableModel variantsTableModel) {
        super(RESOURCES.getString("VARIANT_STATUS_MENU_NAME"));
        
        this._variants = variants;
        this._variantsTableModel = variantsTableModel;
        
        for(final VariantStatus status : VariantStatus.values()) {
            final Action action = new StatusAction(status.getUserName().toLowerCase(), status);
            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
            item.setSelected(allStatusEquals(variants, status));
            this.add(item);            
        }
        
    }
    
    
    public VariantStatusMenu(final Variant variant, final VariantsTableModel variantsTableModel) {
        this(oneElementList(variant), variantsTableModel);
    }
    
    
    private final class StatusAction extends AbstractAction {
        private final VariantStatus _status;
        
        private StatusAction(final String name, final VariantStatus status) {
            super(name);
            this._status = status;
        }
        
        public void actionPerformed(final ActionEvent e) {
            // A single variant is set without the mass update bracket.
            final boolean massUpdate = VariantStatusMenu.this._variants.size() > 1;
            if(massUpdate) {
                VariantStatusMenu.this._variantsTableModel.startVariantMassUpdate();
            }
            try {
                for(final Variant variant : VariantStatusMenu.this._variants) {
                    variant.setGlobalStatus(this._status);
                }                
            }
            catch(RuntimeException rte) {
                throw rte;
            }
            finally {
                // Runs even if setGlobalStatus throws, so a started mass update is always ended;
                // variants set before the failure keep their new status.
                if(massUpdate) {
                    VariantStatusMenu.this._variantsTableModel.endVariantMassUpdate();
                }
            }
        }
        
            
    }
    
}
