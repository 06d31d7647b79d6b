package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;

/**
 * Used to wrap objects in a combo box where Description gives them longer text. Value "null" will give the -default- label.
 */
public class PrimaryProjectDataRecordComboBoxItem<T extends PrimaryProjectDataRecord> {
	/** Label for when the wrapped item is null. */
	private static final String NULL_LABEL = "-default-";
	/**
	 * One shared visitor serves all items, so getTooltipText reads the description right after
	 * accept and is not meant for concurrent use.
	 */
	private static final DescriptionVisitor DESCRIPTION_VISITOR = new DescriptionVisitor();

	private final T wrapped;

	public PrimaryProjectDataRecordComboBoxItem(T wrap) {
		wrapped = wrap;
	}
	
	/** Returns the Name field in the stored PP record, or "-default-" if the stored one is null. */
	@Override
	public String toString() {
		T wrapped = getWrapped();
		return (wrapped == null ? NULL_LABEL : wrapped.getName());
	}
	
	public String getTooltipText() {
		T wrapped = getWrapped();
		if (wrapped == null)
			return null;

		wrapped.accept(DESCRIPTION_VISITOR);
		return DESCRIPTION_VISITOR.getDescription();
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		
		Class otherClass = other.getClass();
		
		// Requires the exact same class, so subclasses never equal this class; equality depends
		// only on the wrapped records.
		if (this.getClass().equals(otherClass)) {
			PrimaryProjectDataRecordComboBoxItem<T> otherItem = (PrimaryProjectDataRecordComboBoxItem<T>) other;
			
			T otherItemWrapped = otherItem.getWrapped(); 
			T thisItemWrapped = getWrapped();
			if (otherItemWrapped == null || thisItemWrapped == null)
				return otherItemWrapped == thisItemWrapped; // if only one is null, this is false; if both are null, this is true
			
			return otherItemWrapped.equals(thisItemWrapped);
		} else
			return false;
	}
	
	@Override
	public int hashCode() {
		// Matches equals: items wrapping equal records, or both null, give the same hash.
		return wrapped == null ? 0 : wrapped.hashCode();
	}

	public T getWrapped() {
		return wrapped;
	}

}
