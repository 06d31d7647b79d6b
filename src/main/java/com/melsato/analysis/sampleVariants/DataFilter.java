/*
 * Holds the settings that decide which detected sample variant tuples pass: read type, a min-max
 * range, the evidence code it applies to, a combined flag, a variant status predicate and a
 * compact flag. tupleInBounds hands these settings to the tuple's own isInBounds check. equals,
 * hashCode and getChangeType compare two filters so a caller can tell whether and how a filter
 * changed. None of them look at compact, and equals also ignores the status predicate.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.Predicate;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.gui.align.StatusPredicates;

import java.util.HashSet;
import java.util.Set;

public class DataFilter {
	public static enum FilterChangeType {
		ReadType, ApplyMinMax, VariantStatus, Compact, MinMax;
	}
	/**
	 * Static and empty until the first DataFilter is built, whose constructor fills it with all
	 * five change types; it is public and can be modified by any caller.
	 */
	public static final Set<FilterChangeType> ALL_CHANGES = new HashSet<FilterChangeType>(); 


	public static final int READ_TYPE_CONSENSUS = 0;
	public static final int READ_TYPE_INDIVIDUAL = 1;
	// ReadType of READ_TYPE_ALL indicates both consensus and individual as being valid.
	public static final int READ_TYPE_ALL = Math.max(READ_TYPE_CONSENSUS, READ_TYPE_INDIVIDUAL) + 1;



	private int readType = DataFilter.READ_TYPE_CONSENSUS;
	/**
	 * min and max default to the range 0 to 1 and are narrowed to float when passed to the tuple
	 * check.
	 */
	private double min = 0;
	private double max = 1;
	private DetectedSampleVariantTuple.EvidenceCode applyMinMax = DetectedSampleVariantTuple.EvidenceCode.ANY;
	private boolean combinedAlso = false;
	private Predicate<Variant> variantStatusType = StatusPredicates.ALL;
	private boolean compact = false;


	/**
	 * Each new instance adds the same five entries to the shared static set again. A HashSet
	 * ignores repeats, so the second MinMax and ApplyMinMax calls add nothing.
	 */
	public DataFilter() {
		ALL_CHANGES.add(FilterChangeType.MinMax);
		ALL_CHANGES.add(FilterChangeType.MinMax);
		ALL_CHANGES.add(FilterChangeType.ApplyMinMax);
		ALL_CHANGES.add(FilterChangeType.ApplyMinMax);
		ALL_CHANGES.add(FilterChangeType.VariantStatus);
		ALL_CHANGES.add(FilterChangeType.Compact);
		ALL_CHANGES.add(FilterChangeType.ReadType);
	}

	@Override
	public final String toString() {
		String s = variantStatusType + ":" + applyMinMax;
		s += " ca:" + combinedAlso;
		s += " rt:" + readType + ":" + min + ":" + max;
		return s;
	}


	public final DetectedSampleVariantTuple.EvidenceCode getApplyMinMax() {
		return applyMinMax;
	}
	public final void setApplyMinMax(final DetectedSampleVariantTuple.EvidenceCode applyMinMax) {
		this.applyMinMax = applyMinMax;
	}
	public final boolean isCombinedAlso() {
		return combinedAlso;
	}
	public final void setCombinedAlso(final boolean combinedAlso) {
		this.combinedAlso = combinedAlso;
	}
	public final boolean isCompact() {
		return compact;
	}
	public final void setCompact(final boolean compact) {
		this.compact = compact;
	}
	public final double getMax() {
		return max;
	}
	public final void setMax(final double max) {
		this.max = max;
	}
	public final double getMin() {
		return min;
	}
	public final void setMin(final double min) {
		this.min = min;
	}

	public final int getReadType() {
		return readType;
	}
	public final void setReadType(final int readType) {
		this.readType = readType;
	}


	public final Predicate<Variant> getVariantStatusType() {
		return variantStatusType;
	}


	public final void setVariantStatusType(final Predicate<Variant> variantStatusType) {
		this.variantStatusType = variantStatusType;
	}

	public final boolean tupleInBounds(final DetectedSampleVariantTuple tuple) {
		// The double bounds are cast to float here, so values are rounded to float precision
		// before the tuple compares against them.
		return tuple.isInBounds(getReadType(), getVariantStatusType(), (float)getMin(), (float)getMax(), getApplyMinMax(), isCombinedAlso());
	}

	/** 
	 * ReadType is ignored (an undefined read type of -1 is passed).
	 */
	public final boolean tupleInBoundsIgnoreReadType(final DetectedSampleVariantTuple tuple) {
		return tuple.isInBounds(DetectedSampleVariantTuple.UNDEFINED_READ_TYPE, getVariantStatusType(), (float)getMin(), (float)getMax(), getApplyMinMax(), isCombinedAlso());
	}

	/**
	 * Compares read type, min, max, combined flag and evidence code. The status predicate and
	 * compact flag are not compared, so filters differing only in those are equal.
	 */
	@Override
	public final boolean equals(final Object obj) {
		if(!(obj instanceof DataFilter)) {
			return false;
		}
		DataFilter df = (DataFilter) obj;
		if(df.getReadType() != getReadType()) {
			return false;
		}		
		if(df.getMin() != getMin()) {
			return false;
		}
		if(df.getMax() != getMax()) {
			return false;
		}
		if(df.isCombinedAlso() != isCombinedAlso()) {
			return false;
		}
		if(df.getApplyMinMax() != getApplyMinMax()) {
			return false;
		}
		return true;
	}

	/**
	 * Same checks as equals, minus the read type.
	 */
	public final boolean equalsIgnoreReadType(final Object obj) {
		if(!(obj instanceof DataFilter)) {
			return false;
		}
		DataFilter df = (DataFilter) obj;
		if(df.getMin() != getMin()) {
			return false;
		}
		if(df.getMax() != getMax()) {
			return false;
		}
		if(df.isCombinedAlso() != isCombinedAlso()) {
			return false;
		}
		if(df.getApplyMinMax() != getApplyMinMax()) {
			return false;
		}
		return true;
	}

	
	@Override
	public final int hashCode() {
		// Each += of a double narrows back to int. For example, read type 1, min 0.5 and max 1
		// give 1 + 500 + 1000 = 1501. With combined false that is multiplied by 7 to 10507, before
		// the evidence code's ordinal is added.
		int hashCode = getReadType();
		hashCode += getMin() * 1000;
		hashCode += getMax() * 1000;
		hashCode *= (isCombinedAlso() ? 3 : 7);
		DetectedSampleVariantTuple.EvidenceCode ec = getApplyMinMax();
		// A null evidence code adds nothing.
		if(ec != null) {
			hashCode += ec.ordinal();
		}
		return hashCode;
	}

	/**
	 * Only MinMax, ApplyMinMax and VariantStatus can appear, since read type and compact are not
	 * compared. A combined-flag change is reported as ApplyMinMax, and an empty set means none of
	 * the compared settings differ.
	 */
	public final Set<FilterChangeType> getChangeType(DataFilter df) {
		Set<FilterChangeType> fct = new HashSet<FilterChangeType>();
		if(df.getMin() != getMin()) {
			fct.add(FilterChangeType.MinMax);
		}
		if(df.getMax() != getMax()) {
			fct.add(FilterChangeType.MinMax);
		}
		if(df.isCombinedAlso() != isCombinedAlso()) {
			fct.add(FilterChangeType.ApplyMinMax);
		}
		if(df.getApplyMinMax() != getApplyMinMax()) {
			fct.add(FilterChangeType.ApplyMinMax);
		}
		// Predicates are compared by reference, not with equals.
		if(df.getVariantStatusType() != getVariantStatusType()) {
			fct.add(FilterChangeType.VariantStatus);
		}

		return fct;
	}

	/**
	 * Returns true if the given variantStatus matches the 
	 * variantStatusType based upon the definition of the 
	 * variantStatusType
	 */
	public final boolean isVariantStatusOk(final Variant.VariantStatus variantStatus) {
		// Each known predicate is matched by reference. Any other predicate falls through to
		// false, and a null status passes only under ALL.
		if(variantStatusType == StatusPredicates.ALL) {
			return true;
		}

		if(variantStatusType == StatusPredicates.ACCEPTED_AND_PUTATIVE) {
			if(variantStatus == Variant.VariantStatus.ACCEPTED) {
				return true;
			}
			if(variantStatus == Variant.VariantStatus.PUTATIVE) {
				return true;
			}
			return false;
		}

		if(variantStatusType == StatusPredicates.ACCEPTED) {
			if(variantStatus == Variant.VariantStatus.ACCEPTED) {
				return true;
			}
			return false;
		}

		if(variantStatusType == StatusPredicates.PUTATIVE) {
			if(variantStatus == Variant.VariantStatus.PUTATIVE) {
				return true;
			}
			return false;
		}


		if(variantStatusType == StatusPredicates.REJECTED) {
			if(variantStatus == Variant.VariantStatus.REJECTED) {
				return true;
			}
			return false;
		}
		
		return false;
	}

}
