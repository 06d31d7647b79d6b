/*
 * Table model that lists a project's multiplexes one per row, with columns for name, annotation,
 * adaptor chemistry, encoding, two MID sets and a mapping. Column indexes are fixed when the class
 * loads, based on AmpliconProject.allowAdaptorChemistry(). Without adaptor chemistry, the
 * chemistry column gets an index that no table column uses and the later columns shift down by
 * one. These indexes are not compile-time constants, so every method branches with if/else chains
 * instead of switch. Whether the MID and mapping cells can be edited depends on the row's encoding
 * and on which MID sets are already filled, so filling one set can unlock the next.
 */
package com.melsato.amplicons.view.model;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.MuxDesign.MuxDesignChemistry;
import com.melsato.amplicons.project.MuxDesign.MuxDesignEncoding;
import com.melsato.amplicons.view.cells.MuxDesignChemistryItem;
import com.melsato.amplicons.view.cells.MuxDesignEncodingItem;
import com.melsato.amplicons.view.cells.multiplex.MuxMIDSetRecord;
import com.melsato.amplicons.view.cells.multiplex.MuxMIDSetRecord.MIDSpecifier;
import com.melsato.amplicons.view.cells.multiplex.MuxMIDSetRecordComparator;
import com.melsato.amplicons.view.cells.multiplex.MuxMappingRecord;
import com.melsato.amplicons.view.cells.multiplex.MuxMappingRecordComparator;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Comparator;
import java.util.Timer;

public final class MuxTableModel extends ProjectDataRecordTableModel< Mux> {
	private final Resources resources = ResourceFactory.get(getClass());
	
	//Column order
	public static final int NAME_COL = 0;
	public static final int ANNOTATION_COL = NAME_COL+1;
	/**
	 * Example: with adaptor chemistry the columns are name 0, annotation 1, chemistry 2, encoding
	 * 3, MID1 4, MID2 5 and mapping 6. Without it, chemistry is -10, which no valid column equals,
	 * and the rest are encoding 2, MID1 3, MID2 4 and mapping 5.
	 */
	public static final int CHEMISTRY_COL = AmpliconProject.allowAdaptorChemistry() ? ANNOTATION_COL+1 : -10;
	public static final int ENCODING_COL = AmpliconProject.allowAdaptorChemistry() ? CHEMISTRY_COL+1 : ANNOTATION_COL+1;
	public static final int MID1_COL = ENCODING_COL+1;
	public static final int MID2_COL = MID1_COL+1;
	public static final int MAPPING_COL = MID2_COL+1;
	
	/**
	 * This gives seven columns with adaptor chemistry and six without.
	 */
	private static int NUM_COLUMNS = MAPPING_COL+1;
	
	@SuppressWarnings("unchecked")
	private static Comparator<? extends Object>[] getColumnComparators() {
		final Comparator<? extends Object>[] comparators = (Comparator<? extends Object>[])new Comparator[NUM_COLUMNS]; //Cast needed because a generic array cannot be created directly
		// Only the name, MID and mapping columns get comparators; the other slots stay null, and
		// the -10 chemistry index is never written.
		comparators[NAME_COL] = new NumericalStringComparator();
		comparators[MID1_COL] = new MuxMIDSetRecordComparator();
		comparators[MID2_COL] = new MuxMIDSetRecordComparator();
		comparators[MAPPING_COL] = new MuxMappingRecordComparator();
		return comparators;
	}
	
	public MuxTableModel(final Timer eventTimer, final AmpliconProject project) {
		super(eventTimer, Mux.class, getColumnComparators(), project, project.getMuxes());
	}
	
	@Override
	protected Object getValueAt(final Mux mux, final int col) {
		if (col == NAME_COL) {
			return mux.getName();
		}
		else if (col == ANNOTATION_COL) {
			return mux.getAnnotation();
		}
		else if (col == CHEMISTRY_COL) {
			final MuxDesign md = mux.getMuxDesign();
			// A mux with no design shows empty chemistry and encoding cells.
			return (md == null) ? null : md.getChemistry();
		}
		else if (col == ENCODING_COL) {
			final MuxDesign md = mux.getMuxDesign();
			return (md == null) ? null : md.getEncoding();
		}
		else if (col == MID1_COL) {
			// The MID and mapping cells get a new record on each call, holding the mux itself and
			// the column's header text.
			return new MuxMIDSetRecord(mux, MIDSpecifier.MID1, getColumnName(MID1_COL));
		}
		else if (col == MID2_COL) {
			return new MuxMIDSetRecord(mux, MIDSpecifier.MID2, getColumnName(MID2_COL));
		}
		else if (col == MAPPING_COL) {
			return new MuxMappingRecord(mux, getColumnName(MAPPING_COL));
		}
		else {
			throw new RuntimeException("Unknown column: "+col);
		}
	}
	
	@Override
	public int getColumnCount() {
		return NUM_COLUMNS;
	}
	
	@Override
	public String getColumnName(final int col) {
		if (col == NAME_COL) {
			return resources.getString("PDR_TABLE_NAME_HEADER");
		}
		else if (col == ANNOTATION_COL) {
			return resources.getString("PDR_TABLE_ANNOTATION_HEADER");
		}
		else if (col == CHEMISTRY_COL) {
			return resources.getString("PDR_TABLE_MUXCHEMISTRY_HEADER");
		}
		else if (col == ENCODING_COL) {
			return resources.getString("PDR_TABLE_MUXENCODING_HEADER");
		}
		else if (col == MID1_COL) {
			return resources.getString("PDR_TABLE_MUXMID1_HEADER");
		}
		else if (col == MID2_COL) {
			return resources.getString("PDR_TABLE_MUXMID2_HEADER");
		}
		else if (col == MAPPING_COL) {
			return resources.getString("PDR_TABLE_MUXMAPPING_HEADER");
		}
		else {
			throw new RuntimeException("Unknown column: "+col);
		}
	}
	
	@Override
	public boolean isCellEditable(final int row, final int col) {
		// No cell is editable unless the project can take a write lock; the row's encoding is read
		// once and may be null.
		if (!isProjectWriteLockable()) {
			return false;
		}
		final Mux mux = getRowRecord(row);
		final MuxDesignEncoding encoding = mux.getMuxDesignEncoding();
		if (col == NAME_COL || col == ANNOTATION_COL) {
			return true;
		}
		else if (col == ENCODING_COL || col == CHEMISTRY_COL) {
			return true;
		}
		else if (col == MID1_COL) {
			// MID1 needs an encoding that is set and is not PRIMER2, and at least one MID sequence
			// in the project.
			return (encoding != null && !encoding.equals(MuxDesignEncoding.PRIMER2) &&
					getProject().getMIDSequences().size() > 0);
		}
		else if (col == MID2_COL) {
			// MID2 needs an encoding that is set and is not PRIMER1, and at least one MID sequence
			// in the project. It also needs either PRIMER2 encoding or a mux that already has MID1
			// or MID2 sequences. Example: with an encoding that is neither primer value and both
			// sets empty, MID2 stays locked until MID1 gets a sequence.
			return (encoding != null && !encoding.equals(MuxDesignEncoding.PRIMER1) &&
					(((encoding.equals(MuxDesignEncoding.PRIMER2)) ||
					 (mux.getMID1Sequences().size() > 0) || (mux.getMID2Sequences().size() > 0)) &&
					 (getProject().getMIDSequences().size() > 0)));
		}
		else if (col == MAPPING_COL) {
			// Mapping is editable when the set matching a single-primer encoding is non-empty, or
			// when both sets are non-empty whatever the encoding, null included. With PRIMER1 and
			// only MID2 filled, it stays locked.
			return ((encoding == MuxDesignEncoding.PRIMER1 && mux.getMID1Sequences().size() > 0) ||
					(encoding == MuxDesignEncoding.PRIMER2 && mux.getMID2Sequences().size() > 0) ||
					(mux.getMID1Sequences().size() > 0 && mux.getMID2Sequences().size() > 0));
		}
		else {
			throw new RuntimeException("Unknown column: "+col);
		}
	}
	
	@Override
	public void setValueAt(final Object newValue, final int row, final int col) {
		final Mux mux = getRowRecord(row);
		if (col == NAME_COL) {
			mux.setName(newValue.toString());
		}
		else if (col == ANNOTATION_COL) {
			mux.setAnnotation(newValue.toString());
		}
		else if (col == CHEMISTRY_COL) {
			// A null value clears the setting; otherwise the chosen item is unwrapped, so the
			// editor must supply a MuxDesignChemistryItem here and a MuxDesignEncodingItem for the
			// encoding column.
			mux.setMuxDesignChemistry((newValue == null) ? null : ((MuxDesignChemistryItem)newValue).getChemistry());
		}
		else if (col == ENCODING_COL) {
			mux.setMuxDesignEncoding((newValue == null) ? null : ((MuxDesignEncodingItem)newValue).getEncoding());
		}
		else if (col == MID1_COL) {
			// The set taken from the edited record is passed to setMID1Sequences; the MID2 branch
			// below works the same way.
			mux.setMID1Sequences(((MuxMIDSetRecord)newValue).getMIDSet());
		}
		else if (col == MID2_COL) {
			mux.setMID2Sequences(((MuxMIDSetRecord)newValue).getMIDSet());
		}
		else if (col == MAPPING_COL) {
			// The mapping is applied inside a batch on the project's event hub. The finally block
			// pops the batch even when applying throws, so every push stays paired with a pop.
			getProject().getEventHub().pushBatch();
			try {
				mux.applyMuxMapTriplets(((MuxMappingRecord) newValue).getMuxMapTripletListAndCommitNullCount());
			}
			finally {
				getProject().getEventHub().popBatch();
			}
		}
		else {
			throw new RuntimeException("Unknown column: "+col);
		}
	}
	
	@Override
	public Class<?> getColumnClass(final int col) {
		if (col == NAME_COL || col == ANNOTATION_COL) {
			return String.class;
		}
		else if (col == CHEMISTRY_COL) {
			return MuxDesignChemistry.class;
		}
		else if (col == ENCODING_COL) {
			return MuxDesignEncoding.class;
		}
		else if (col == MID1_COL || col == MID2_COL) {
			return MuxMIDSetRecord.class;
		}
		else if (col == MAPPING_COL) {
			return MuxMappingRecord.class;
		}
		else {
			throw new RuntimeException("Unknown column: "+col);
		}
	}
}
