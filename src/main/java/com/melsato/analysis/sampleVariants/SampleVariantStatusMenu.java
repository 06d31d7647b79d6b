/*
 * Builds a submenu with one radio item for each value of Variant.VariantStatus, covering a given
 * collection of variants. An item starts selected only when every variant already has that global
 * status. Choosing an item sets that status on each variant in the collection. For more than one
 * variant, the changes are wrapped in start and end mass-update calls on the table model.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.Variant;
import com.melsato.analysis.gui.align.SubMenu;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public final class SampleVariantStatusMenu extends SubMenu {

  private final class StatusAction extends AbstractAction {

    private final Variant.VariantStatus _status;

    private StatusAction(String name, Variant.VariantStatus status) {
      super(name);
      _status = status;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // A single variant is updated without a mass update, so only multi-variant changes are
      // batched.
      boolean massUpdate = _variants.size() > 1;
      if (massUpdate) {
        _variantsTableModel.startVariantMassUpdate();
      }
      try {
        for (Variant variant : _variants) {
          variant.setGlobalStatus(_status);
        }
      } catch (final RuntimeException rte) {
        throw rte;
      } finally {
        if (massUpdate) {
          _variantsTableModel.endVariantMassUpdate();
        }
      }
    }
  }

  private static final Resources RESOURCES =
    ResourceFactory.get(SampleVariantStatusMenu.class);

  private static <T> List<T> oneElementList(T element) {
    List<T> list = new LinkedList<T>();
    list.add(element);
    return list;
  }

  /**
   * Returns true for an empty collection, so with no variants every status item shows as selected.
   */
  private static boolean allStatusEquals(Collection<Variant> variants, Variant.VariantStatus status) {
    for (Variant variant : variants) {
      if (!status.equals(variant.getGlobalStatus())) {
        return false;
      }
    }
    return true;
  }

  private final Collection<Variant> _variants;
  private final SampleVariantsTableModel _variantsTableModel;

  public SampleVariantStatusMenu(Collection<Variant> variants, SampleVariantsTableModel variantsTableModel) {
    super(RESOURCES.getString("VARIANT_STATUS_MENU_NAME"));
    _variants = variants;
    _variantsTableModel = variantsTableModel;
    for (Variant.VariantStatus status : Variant.VariantStatus.values()) {
      Action action = new StatusAction(status.getUserName().toLowerCase(), status);
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
      item.setSelected(allStatusEquals(variants, status));
      add(item);
    }
    setOpaque(false);
  }

  public SampleVariantStatusMenu(Variant variant, SampleVariantsTableModel variantsTableModel) {
    // Wraps the single variant in a one-element list so it goes through the same setup as the
    // collection constructor.
    this(oneElementList(variant), variantsTableModel);
  }

}
