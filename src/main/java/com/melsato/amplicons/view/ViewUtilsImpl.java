/*
 * Builds Swing combo boxes whose choices are every constant of one project enum, each wrapped in a
 * matching item type from the cells package. All six getters follow the same steps: take the
 * enum's values() array, wrap each constant in the same order, and pass the array to a new
 * JComboBox. The list order is therefore the enum's declaration order. Every call makes a fresh
 * box with no shared state, so separate tables or dialogs never share a selection.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.view.cells.MuxDesignChemistryItem;
import com.melsato.amplicons.view.cells.MuxDesignEncodingItem;
import com.melsato.amplicons.view.cells.SequenceBlueprintAdaptorPrimerLinkageItem;
import com.melsato.amplicons.view.cells.SequenceBlueprintMIDLinkageItem;
import com.melsato.amplicons.view.cells.SequenceBlueprintReadAdaptorOrderItem;
import com.melsato.amplicons.view.cells.VariantStatusItem;

import javax.swing.JComboBox;

public final class ViewUtilsImpl implements ViewUtils {

	
	/**
	 * Returns a new box listing each Variant.VariantStatus constant. A JComboBox built from a
	 * non-empty array starts with its first item selected.
	 */
	public JComboBox getVariantStatusBox() {
		final Variant.VariantStatus options[] = Variant.VariantStatus.values();
		VariantStatusItem items[] = new VariantStatusItem[options.length];
		// Item ii wraps options[ii]. The default renderer shows each item through its own
		// toString, not the enum's.
		for (int ii = 0; ii < items.length; ii++) {
			items[ii] = new VariantStatusItem(options[ii]);
		}
		return new JComboBox(items);
	}

	
	/**
	 * Same pattern for MuxDesign.MuxDesignEncoding constants.
	 */
	public JComboBox getMuxDesignEncodingBox() {
		final MuxDesign.MuxDesignEncoding options[] = MuxDesign.MuxDesignEncoding.values();
		MuxDesignEncodingItem items[] = new MuxDesignEncodingItem[options.length];
		for (int ii = 0; ii < items.length; ii++) {
			items[ii] = new MuxDesignEncodingItem(options[ii]);
		}
		return new JComboBox(items);
	}

	
	/**
	 * Same pattern for MuxDesign.MuxDesignChemistry constants.
	 */
	public JComboBox getMuxDesignChemistryBox() {
		final MuxDesign.MuxDesignChemistry options[] = MuxDesign.MuxDesignChemistry.values();
		MuxDesignChemistryItem items[] = new MuxDesignChemistryItem[options.length];
		for (int ii = 0; ii < items.length; ii++) {
			items[ii] = new MuxDesignChemistryItem(options[ii]);
		}
		return new JComboBox(items);
	}

	
	/**
	 * Same pattern for SequenceBlueprint.AdaptorPrimerLinkage constants.
	 */
	public JComboBox getSequenceBlueprintAdaptorPrimerLinkageBox() {
		final SequenceBlueprint.AdaptorPrimerLinkage options[] = SequenceBlueprint.AdaptorPrimerLinkage.values();
		SequenceBlueprintAdaptorPrimerLinkageItem items[] = new SequenceBlueprintAdaptorPrimerLinkageItem[options.length];
		for (int ii = 0; ii < items.length; ii++) {
			items[ii] = new SequenceBlueprintAdaptorPrimerLinkageItem(options[ii]);
		}
		return new JComboBox(items);
	}

	
	/**
	 * Same pattern for SequenceBlueprint.ReadAdaptorOrder constants.
	 */
	public JComboBox getSequenceBlueprintReadAdaptorOrderBox() {
		final SequenceBlueprint.ReadAdaptorOrder options[] = SequenceBlueprint.ReadAdaptorOrder.values();
		SequenceBlueprintReadAdaptorOrderItem items[] = new SequenceBlueprintReadAdaptorOrderItem[options.length];
		for (int ii = 0; ii < items.length; ii++) {
			items[ii] = new SequenceBlueprintReadAdaptorOrderItem(options[ii]);
		}
		return new JComboBox(items);
	}

	
	/**
	 * Same pattern for SequenceBlueprint.MIDLinkage constants.
	 */
	public JComboBox getSequenceBlueprintMIDLinkageBox() {
		final SequenceBlueprint.MIDLinkage options[] = SequenceBlueprint.MIDLinkage.values();
		SequenceBlueprintMIDLinkageItem items[] = new SequenceBlueprintMIDLinkageItem[options.length];
		for (int ii = 0; ii < items.length; ii++) {
			items[ii] = new SequenceBlueprintMIDLinkageItem(options[ii]);
		}
		return new JComboBox(items);
	}

}
