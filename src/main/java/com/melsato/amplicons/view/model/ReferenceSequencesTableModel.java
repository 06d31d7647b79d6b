/*
 * Shows a project's reference sequences as a table with name, annotation and sequence columns.
 * getValueAt maps a row's record to each cell, and setValueAt writes an edit straight back through
 * the record's setters. Every cell is editable whenever isProjectWriteLockable reports true. The
 * column comparators are passed to the superclass together with the project's reference sequences.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.view.cells.PopupSequenceRecord;
import com.melsato.amplicons.view.cells.PopupSequenceRecordComparator;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Comparator;
import java.util.Timer;

public final class ReferenceSequencesTableModel extends ProjectDataRecordTableModel<ReferenceSequence> {

  private final Resources resources = ResourceFactory.get(this.getClass());

  public static final int NAME_COL = 0;
  public static final int ANNOTATION_COL = 1;
  public static final int SEQUENCE_COL = 2;

  private static final int NUM_COLUMNS = 3;

  /**
   * Builds an array indexed by column constant. Names use NumericalStringComparator, and the
   * sequence column compares the PopupSequenceRecord values produced by getValueAt. The annotation
   * slot stays null.
   */
  @SuppressWarnings("unchecked")
  private static Comparator<? extends Object>[] getColumnComparators() {
    final Comparator<? extends Object>[] c = new Comparator[NUM_COLUMNS];
    c[NAME_COL] = new NumericalStringComparator();
    c[SEQUENCE_COL] = new PopupSequenceRecordComparator();
    return c;
  }

  public ReferenceSequencesTableModel(final Timer eventTimer, final AmpliconProject project) {
    super(eventTimer, ReferenceSequence.class, getColumnComparators(), project, project.getReferenceSequences());
  }

  @Override
  protected Object getValueAt(final ReferenceSequence record, final int col) {
    switch (col) {
    case NAME_COL:
      return record.getName();
    case ANNOTATION_COL:
      return record.getAnnotation();
    case SEQUENCE_COL:
      // Wraps the sequence together with its start position, so the cell and its comparator both
      // work on a PopupSequenceRecord rather than on the raw string.
      return new PopupSequenceRecord(record.getSequence(), record.getStartPos());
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
    case SEQUENCE_COL:
      return resources.getString("PDR_TABLE_SEQUENCE_HEADER");
    default:
      throw new RuntimeException("Unknown column");
    }
  }

  @Override
  public boolean isCellEditable(final int row, final int col) {
    // Gives the same answer for every row and column.
    return isProjectWriteLockable();
  }

  @Override
  public void setValueAt(final Object newValue, final int row, final int col) {
    final ReferenceSequence sequence = getRowRecord(row);
    switch (col) {
    case NAME_COL:
      // Each edit is stored as the toString form of the editor's value, so a null value fails
      // here.
      sequence.setName(newValue.toString());
      break;
    case ANNOTATION_COL:
      sequence.setAnnotation(newValue.toString());
      break;
    case SEQUENCE_COL:
      sequence.setSequence(newValue.toString());
      break;
    default:
      throw new RuntimeException("Unknown column");
    }
  }

}
