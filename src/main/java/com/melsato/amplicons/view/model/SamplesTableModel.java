/*
 * Shows a project's samples as a table with name and annotation columns, both of type String.
 * setValueAt writes edits straight to the sample, and every cell is editable whenever
 * isProjectWriteLockable reports true.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Sample;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Comparator;
import java.util.Timer;

public final class SamplesTableModel extends ProjectDataRecordTableModel<Sample> {

  private final Resources resources = ResourceFactory.get(this.getClass());

  private static int NUM_COLUMNS = 2;

  public static final int NAME_COL = 0;
  public static final int ANNOTATION_COL = 1;

  /**
   * Only the name column gets a comparator, NumericalStringComparator; the annotation slot stays
   * null.
   */
  @SuppressWarnings("unchecked")
  private static Comparator<? extends Object>[] getColumnComparators() {
    final Comparator<? extends Object>[] c = new Comparator[NUM_COLUMNS];
    c[NAME_COL] = new NumericalStringComparator();
    return c;
  }

  public SamplesTableModel(final Timer eventTimer, final AmpliconProject project) {
    super(eventTimer, Sample.class, getColumnComparators(), project, project.getSamples());
  }

  @Override
  protected Object getValueAt(final Sample record, final int col) {
    // Column indices other than 0 and 1 throw, here and in the methods below.
    switch (col) {
    case NAME_COL:
      return record.getName();
    case ANNOTATION_COL:
      return record.getAnnotation();
    default:
      throw new RuntimeException("Unknown column " + col);
    }
  }

  @Override
  public int getColumnCount() {
    return NUM_COLUMNS;
  }

  @Override
  public String getColumnName(final int col) {
    switch (col) {
    case NAME_COL:
      return resources.getString("PDR_TABLE_NAME_HEADER");
    case ANNOTATION_COL:
      return resources.getString("PDR_TABLE_ANNOTATION_HEADER");
    default:
      throw new RuntimeException("Unknown column");
    }
  }

  @Override
  public boolean isCellEditable(final int row, final int col) {
    return isProjectWriteLockable();
  }

  @Override
  public void setValueAt(final Object newValue, final int row, final int col) {
    final Sample sample = getRowRecord(row);
    switch (col) {
    case NAME_COL:
      // Each edit is stored as the toString form of the editor's value, so a null value fails
      // here.
      sample.setName(newValue.toString());
      break;
    case ANNOTATION_COL:
      sample.setAnnotation(newValue.toString());
      break;
    default:
      throw new RuntimeException("Unknown column");
    }
  }

  @Override
  public Class<?> getColumnClass(final int i) {
    // Both columns report String, which matches the name and annotation values that getValueAt
    // returns.
    switch (i) {
    case NAME_COL:
    case ANNOTATION_COL:
      return String.class;
    default:
      throw new RuntimeException("Unknown column");
    }
  }

}
