/*
 * Supplies the cells of a table of a project's read data, one row per ReadData record, with
 * columns for name, annotation, group, an optional sequence blueprint and the active flag. The
 * column layout is fixed at class load from AmpliconProject.allowSequenceBlueprint(): with
 * blueprints the active flag sits at index 4, without them at 3. The constructor hands the
 * superclass per-column comparators and the project's read data collection. The overrides then map
 * each column index to a getter, setter, header, class and edit rule.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Comparator;
import java.util.Timer;

public final class ReadDataTableModel extends ProjectDataRecordTableModel<ReadData> {
	
	private final Resources resources = ResourceFactory.get(getClass());
	
	/**
	 * The column index of the name of the read data
	 */
	public static final int NAME_COL = 0;
	
	/**
	 * The column index of the annotation of the read data
	 */
	public static final int ANNOTATION_COL = 1;
	
	/**
	 * The column index of the group of the read data
	 */
	public static final int GROUP_COL = 2;
	
	/**
	 * The column index of the associated sequence blueprint of the read data.
	 */	
	public static final int SEQUENCEBLUEPRINT_COL = (AmpliconProject.allowSequenceBlueprint()) ? 3 : -10;
	
	/**
	 * The column index of the active state of the read data.
	 */	
	public static final int ACTIVE_COL = (AmpliconProject.allowSequenceBlueprint()) ? SEQUENCEBLUEPRINT_COL+1 : 3;
	
	/**
	 * Four columns (0..3) without blueprints, five (0..4) with them.
	 */
	private static final int NUM_COLUMNS = ACTIVE_COL+1;

	@SuppressWarnings("unchecked")
	private static Comparator<? extends Object>[] getColumnComparators()
	{		
		// The annotation and active columns get no comparator, so their entries stay null.
		Comparator<? extends Object>[] comparators = new Comparator[NUM_COLUMNS];
		
		comparators[NAME_COL] = new NumericalStringComparator();
		comparators[GROUP_COL] = new PrimaryProjectDataRecordComparator();
		if (AmpliconProject.allowSequenceBlueprint()) comparators[SEQUENCEBLUEPRINT_COL] = new PrimaryProjectDataRecordComparator();
		
		return comparators;
	}
	
	public ReadDataTableModel(Timer eventTimer, AmpliconProject project) {
		super(eventTimer, ReadData.class, getColumnComparators(), project, project.getReadDatas());
	}

	@Override
	protected Object getValueAt(ReadData record, int col) {
		// ACTIVE_COL and SEQUENCEBLUEPRINT_COL come from a method call, so they are not
		// compile-time constants and cannot be case labels; they are tested with if statements
		// after each switch, here and in the methods below.
		switch(col)
		{
			case ReadDataTableModel.NAME_COL:
				return record.getName();
			case ReadDataTableModel.ANNOTATION_COL:
				return record.getAnnotation();
			case ReadDataTableModel.GROUP_COL:
				return record.getReadDataGroup();
			default:
		}

		if ( col == ACTIVE_COL)
			return record.isActive();
        
        if (col == SEQUENCEBLUEPRINT_COL)
        {
			return record.getSequenceBlueprint();
	
		}
		
		throw new RuntimeException("Unknown column " + col);
	}

	@Override
	public int getColumnCount() {
		return NUM_COLUMNS;
	}

	@Override
	public String getColumnName(int col) {
		switch(col)
		{
		case NAME_COL:
			return resources.getString("PDR_TABLE_NAME_HEADER");
		case ANNOTATION_COL:
			return resources.getString("PDR_TABLE_ANNOTATION_HEADER");
		case GROUP_COL:
			return resources.getString("PDR_TABLE_GROUP_HEADER");
		}

		if (col == ACTIVE_COL)
			return resources.getString("PDR_TABLE_ACTIVE_HEADER");

		if (col == SEQUENCEBLUEPRINT_COL)
			return resources.getString("PDR_TABLE_SEQUENCEBLUEPRINT_HEADER");
		
		throw new RuntimeException("Unknown column");
	}
	
	@Override
	public boolean isCellEditable(int row, int col)
	{
		// No cell is editable unless the project's write lock can be obtained, whatever the
		// column.
		if (!isProjectWriteLockable()) return false;
		
		switch(col)
		{
		case NAME_COL:
		case ANNOTATION_COL:
			return true;
		case GROUP_COL:
			// Changing a group needs at least two groups to choose from.
			return (getProject().getReadDataGroups().size() > 1);
		}

		if (col == ACTIVE_COL)
			return true;
		
		if (col == SEQUENCEBLUEPRINT_COL)
		{
			// Editable once the project holds at least one blueprint; a null value then clears the
			// link in setValueAt.
			return (getProject().getSequenceBlueprints().size() > 0);
		}
		
		return false;
	}

	@Override
	public void setValueAt(Object newValue, int row, int col)
	{
		ReadData readData = getRowRecord(row);
		switch (col)
		{
		case NAME_COL:
			readData.setName(newValue.toString());
			return;
		case ANNOTATION_COL:
			readData.setAnnotation(newValue.toString());
			return;
		case GROUP_COL:
			// A null group is ignored, so the record keeps its current group; unlike the blueprint
			// column, the group cannot be cleared.
			if (newValue == null) return;
			readData.setReadDataGroup((ReadDataGroup)newValue);
			return;
		}
		if (col == ACTIVE_COL)
		{
			// Expects a Boolean, matching getColumnClass; any other type raises
			// ClassCastException.
			readData.setActive((Boolean)newValue);
			return;
		}
		
		if (col == SEQUENCEBLUEPRINT_COL)
		{
			// Null detaches the blueprint; any other value must be a SequenceBlueprint.
			if (newValue == null)
				readData.setSequenceBlueprint(null);
			else
			{
				SequenceBlueprint blueprint = (SequenceBlueprint) newValue;
				readData.setSequenceBlueprint(blueprint);
			}
			return;
		}
		throw new RuntimeException("Unknown column");
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		switch(col)
		{
		case NAME_COL:
		case ANNOTATION_COL:
			return String.class;
		case GROUP_COL:
			return ReadDataGroup.class;
		}
		
		if (col == ACTIVE_COL)
			return Boolean.class;
		
		if (col == SEQUENCEBLUEPRINT_COL)
			return SequenceBlueprint.class;		
		
		throw new RuntimeException("Unknown column");
	}

}
