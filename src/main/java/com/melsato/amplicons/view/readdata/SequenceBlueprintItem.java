/*
 * Wraps a SequenceBlueprint for display, giving its name as text and a description from a
 * DescriptionVisitor as tooltip. The EMPTY sentinel holds no blueprint and shows "-default-" with
 * no tooltip.
 */
package com.melsato.amplicons.view.readdata;

import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;

public class SequenceBlueprintItem {
	public static final SequenceBlueprintItem EMPTY = new SequenceBlueprintItem(null);

	private final SequenceBlueprint sequenceBlueprint;
	private static final DescriptionVisitor descriptionVisitor = new DescriptionVisitor();

	public SequenceBlueprintItem(final SequenceBlueprint sequenceBlueprint) {
		this.sequenceBlueprint = sequenceBlueprint;
	}

	public String getText() {
		// equals is not overridden, so only the EMPTY instance itself matches. Any other item must
		// hold a non-null blueprint.
		return this.equals(SequenceBlueprintItem.EMPTY) ? "-default-" : sequenceBlueprint.getName();
	}

	public String getTooltipText() {
		if(this.equals(SequenceBlueprintItem.EMPTY)) return null;
		// The visitor is static and shared by every item, so visit and getDescription are called
		// back to back to read this blueprint's result.
		descriptionVisitor.visit(sequenceBlueprint);
		return descriptionVisitor.getDescription();
	}

	public SequenceBlueprint getSequenceBlueprint() {
		return sequenceBlueprint;
	}
}
