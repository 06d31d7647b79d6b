/*
 * Table model that shows a project's MID sequences one per row, with name, annotation, sequence
 * and group columns. The base model gets the sequence type, the project's sequence list and one
 * comparator per column. This class maps each column index to a value, a header, an editability
 * rule, an edit and a class. For an index outside 0 to 3, isCellEditable returns false and the
 * other methods throw RuntimeException.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.view.cells.PopupSequenceRecord;
import com.melsato.amplicons.view.cells.PopupSequenceRecordComparator;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Comparator;
import java.util.Timer;

public final class MIDSequencesTableModel extends ProjectDataRecordTableModel<MIDSequence> {
	private final Resources resources = ResourceFactory.get(getClass());
	
	/**
	 * Must equal the number of column constants below, which run from 0 to 3; it also sizes the
	 * comparator array.
	 */
	private static final int NUM_COLUMNS = 4;
	//Column order
	public static final int NAME_COL = 0;
	public static final int ANNOTATION_COL = NAME_COL+1;
	public static final int SEQUENCE_COL = ANNOTATION_COL+1;
	public static final int GROUP_COL = SEQUENCE_COL+1;
	
	private static Comparator<? extends Object>[] getColumnComparators() {
		//Cast needed because a generic array cannot be created directly
		final Comparator<? extends Object>[] comparators = (Comparator<? extends Object>[]) new Comparator<?>[NUM_COLUMNS];
		// The annotation column gets no comparator, so its slot in the array stays null.
		comparators[NAME_COL] = new NumericalStringComparator();
		comparators[SEQUENCE_COL] = new PopupSequenceRecordComparator();
		comparators[GROUP_COL] = new PrimaryProjectDataRecordComparator();
		return comparators;
	}
	
	public MIDSequencesTableModel(final Timer eventTimer, final AmpliconProject project) {
		super(eventTimer, MIDSequence.class, getColumnComparators(), project, project.getMIDSequences());
	}
	
	@Override
	protected Object getValueAt(final MIDSequence midSequence, final int col) {
		switch (col) {
		case NAME_COL :
			return midSequence.getName();
		case ANNOTATION_COL :
			return midSequence.getAnnotation();
		case SEQUENCE_COL :
			// The sequence is wrapped in a new cell record on each call instead of being returned
			// as a plain string.
			return new PopupSequenceRecord(midSequence.getSequence(), 1);
		case GROUP_COL :
			return midSequence.getMIDGroup();
		default :
			throw new RuntimeException("Unknown column "+col);
		}
	}
	
	@Override
	public int getColumnCount() {
		return NUM_COLUMNS;
	}
	
	@Override
	public String getColumnName(final int col) {
		switch (col) {
		case NAME_COL :
			return resources.getString("PDR_TABLE_NAME_HEADER");
		case ANNOTATION_COL :
			return resources.getString("PDR_TABLE_ANNOTATION_HEADER");
		case SEQUENCE_COL :
			return resources.getString("PDR_TABLE_SEQUENCE_HEADER");
		case GROUP_COL :
			return resources.getString("PDR_TABLE_GROUP_HEADER");
		default :
			throw new RuntimeException("Unknown column");
		}
	}
	
	@Override
	public boolean isCellEditable(final int row, final int col) {
		// No cell is editable unless the project can take a write lock.
		if (!isProjectWriteLockable()) {
			return false;
		}
		switch (col) {
		case NAME_COL :
		case ANNOTATION_COL :
		case SEQUENCE_COL :
			return true;
		case GROUP_COL :
			// The group cell is editable only if at least one project group accepts this row's
			// sequence; with no groups, or none accepting it, the cell is read-only.
			final MIDSequence sequence = getRowRecord(row);
			for (final MIDGroup group : getProject().getMIDGroups()) {
				if (group.isAddValid(sequence)) {
					return true;
				}
			}
			return false;
		default :
			return false;
		}
	}
	
	@Override
	public void setValueAt(final Object newValue, final int row, final int col) {
		final MIDSequence sequence = getRowRecord(row);
		switch (col) {
		case NAME_COL :
			// The text columns call toString on the new value, so it must not be null; the group
			// column casts the value to MIDGroup.
			sequence.setName(newValue.toString());
			break;
		case ANNOTATION_COL :
			sequence.setAnnotation(newValue.toString());
			break;
		case SEQUENCE_COL :
			sequence.setSequence(newValue.toString());
			break;
		case GROUP_COL :
			sequence.setMIDGroup((MIDGroup)newValue);
			break;
		default :
			throw new RuntimeException("Unknown column");
		}
	}
	
	@Override
	public Class<?> getColumnClass( final int col ) {
		switch (col) {
		case ANNOTATION_COL :
		case NAME_COL :
		case SEQUENCE_COL :
			return String.class;
		case GROUP_COL :
			return MIDGroup.class;
		default :
			throw new RuntimeException("Unknown column");
		}
	}
	
}
