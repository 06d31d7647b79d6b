/*
 * Supplies the combo boxes the view uses for several enumerated settings, one getter per box.
 */
package com.melsato.amplicons.view;

import javax.swing.JComboBox;

public interface ViewUtils {
	JComboBox getVariantStatusBox();

	JComboBox getMuxDesignEncodingBox();

	JComboBox getMuxDesignChemistryBox();

	JComboBox getSequenceBlueprintAdaptorPrimerLinkageBox();

	JComboBox getSequenceBlueprintReadAdaptorOrderBox();

	JComboBox getSequenceBlueprintMIDLinkageBox();
}
