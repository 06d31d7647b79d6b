/*
 * Orders primary project records first by the declaration order of their type, then by name
 * through a numerical string comparison. Null sorts before any record, and two nulls compare
 * equal.
 */
package com.melsato.amplicons.project;

import com.melsato.NumericalStringComparator;

import java.util.Comparator;

/**
 * Compares types first, and then
 * {@link PrimaryProjectDataRecord#getName()} values.
 * 
 * <code>null</code> is treated as the minimum object instance.
 * 
 */
public class PrimaryProjectDataRecordComparator implements
    Comparator<PrimaryProjectDataRecord> {
  /**
   * One comparator instance is shared by every comparison.
   */
  private static final NumericalStringComparator nsc = new NumericalStringComparator();

  @Override
  public final int compare(PrimaryProjectDataRecord pdr1,
      PrimaryProjectDataRecord pdr2) {
    if (pdr1 == null) {
      if (pdr2 == null) {
        return 0;
      } else {
        return -1;
      }
    } else {
      if (pdr2 == null) {
        return 1;
      } else {
        final ProjectDataRecordType type1 = pdr1.getType();
        final ProjectDataRecordType type2 = pdr2.getType();
        if (type1 != type2) {
          // A lower type ordinal sorts first no matter what the names are; names are compared only
          // within one type.
          return new Integer(type1.ordinal()).compareTo(type2.ordinal());
        } else {
          final String pdr1Name = pdr1.getName();
          final String pdr2Name = pdr2.getName();
          return nsc.compare(pdr1Name, pdr2Name);
        }
      }
    }
  }
}
