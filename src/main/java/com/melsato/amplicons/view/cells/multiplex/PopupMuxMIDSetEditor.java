/*
 * Edits a MuxMIDSetRecord table cell through a popup dialog. A double click starts editing, and
 * the cell shows a button; pressing it builds a MID selection model from the project's MID groups
 * and sequence lengths and shows a MID1 or MID2 panel in a dialog. On OK, the record's MID set is
 * replaced by the selection and editing stops, so the table reads the record back through
 * getCellEditorValue. getTableCellEditorComponent stores the record, table, row and column, and it
 * must run before the button is pressed, because the dialog reads all four.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.analysis.gui.util.BasicDialog;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.StandardDialog;
import com.melsato.ui.UIUtilities;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopupMuxMIDSetEditor extends AbstractCellEditor implements
		TableCellEditor, ActionListener {

    private static final Log LOG = LogFactory.getLog(PopupMuxMIDSetEditor.class);

    private static final Resources RESOURCES_COMMON = ResourceFactory.get(UIUtilities.class);

    protected static final String EDIT_LOWER = "edit";
    protected static final String EDIT_CAPITALIZED = "Edit";

    /**
     * The same button is returned for every edited cell, and its action is what opens the dialog.
     */
    private final JButton button = new JButton( );
    private JTable table;
    private int tableRow;
    private int tableColumn;
    private MuxMIDSetRecord muxMIDSetRecord;
    /**
     * A new model is made on each getEditorComponent call; OKAction reads whichever model is
     * current, which is the one shown in the open dialog.
     */
    private MIDSelectionModel sModel;

    public PopupMuxMIDSetEditor() {
        button.setActionCommand( EDIT_LOWER );
        button.addActionListener( this );
        button.setBorderPainted( false );
    }

    /**
     * Copies the selected MIDs into a new HashSet and installs it with setMIDSet. The record's set
     * object is replaced rather than refilled, and duplicates collapse.
     */
    class OKAction extends AbstractAction {
    	
    	private MuxMIDSetRecord muxUIDSetRecord;

		public OKAction(MuxMIDSetRecord muxUIDSetRecord) {
			super(RESOURCES_COMMON.getString("OK"));
			this.muxUIDSetRecord = muxUIDSetRecord;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			Set<MIDSequence> uids = new HashSet<MIDSequence>();
			for (MIDSequence usw : sModel.getMidSelectedList()) {
				uids.add(usw);
			}
			muxUIDSetRecord.setMIDSet(uids);
		}
	}

	
	/**
	 * Needs muxMIDSetRecord to be set. The record's own MIDs form the initial selection. A failure
	 * while building either panel is returned as a JLabel showing the exception text, instead of
	 * being thrown.
	 */
	public final JComponent getEditorComponent() {
		
		Mux mux = muxMIDSetRecord.getMux();
		
		sModel = new MIDSelectionModel();
		initMIDSelectionModel(sModel, mux, muxMIDSetRecord.getMIDSet());

		if (muxMIDSetRecord.isMID1Record()) {
			try {
				return new MID1SpecificationPanel(sModel).get();
			} catch (Exception ex) {
				return new JLabel(ex.toString());
			}
		} else {
			
			MIDSelectionModel uid1SM = null;
			
			// Only BOTH and EITHER encodings get a second model; with any other encoding, null is
			// passed to the MID2 panel.
			if (mux.getMuxDesignEncoding() == MuxDesign.MuxDesignEncoding.BOTH) {
				uid1SM = new MIDSelectionModel();
			} else if (mux.getMuxDesignEncoding() == MuxDesign.MuxDesignEncoding.EITHER) {
				uid1SM = new MIDSelectionModel();
			}
				
			if (uid1SM != null) {
				// The second model starts with the mux's current MID1 sequences selected, not the
				// record's.
				initMIDSelectionModel(uid1SM, mux, mux.getMID1Sequences());
			}
				
			try {
				return new MID2SpecificationPanel(sModel,
						uid1SM).get();
			} catch (Exception ex) {
				return new JLabel(ex.toString());
			}
		}
	}

	/**
	 * The group list holds, in order: the project's MID groups that have at least one sequence,
	 * sorted by PrimaryProjectDataRecordComparator; one wrapper per distinct sequence length,
	 * ascending; and a final wrapper built with 0. For example, sequences of lengths 10, 8 and 10
	 * plus one empty sequence give length wrappers 8 and 10, then 0. Null or empty sequences add
	 * no length. The selected list is a new list in the set's iteration order.
	 */
	final void initMIDSelectionModel(MIDSelectionModel selModel, Mux mux, Set<MIDSequence> uidSet) {

		MIDGroup[] sortedUIDGroups = mux.getAmpliconProject().getMIDGroups().toArray(new MIDGroup[0]);
		Arrays.sort(sortedUIDGroups, new PrimaryProjectDataRecordComparator());
		List<MIDGroupWrapper> uidGroups = new ArrayList<MIDGroupWrapper>();
		for (MIDGroup uidGroup : sortedUIDGroups) {
			if (uidGroup.getMIDSequences().size() > 0) {
				uidGroups.add(new MIDGroupWrapper(uidGroup));
			}
		}

		
		Set<Integer> uidLengths = new HashSet<Integer>();
		for (MIDSequence uidSeq : mux.getAmpliconProject().getMIDSequences()) {
			String seq = uidSeq.getSequence();
			if (seq != null && seq.length() > 0) {
				uidLengths.add(seq.length());
			}
		}
		Integer[] sortedUIDLengths = uidLengths.toArray(new Integer[0]);
		Arrays.sort(sortedUIDLengths);
		for (int length : sortedUIDLengths) {
			uidGroups.add(new MIDGroupWrapper(mux.getAmpliconProject(), length));
		}
		uidGroups.add(new MIDGroupWrapper(mux.getAmpliconProject(), 0));

		
		selModel.setMidGroupList(uidGroups);
		List<MIDSequence> wrappedUIDs = new ArrayList<MIDSequence>();
		for (MIDSequence uid : uidSet) {
			wrappedUIDs.add(uid);
		}
		selModel.setMidSelectedList(wrappedUIDs);
	}


	/**
	 * Opens the MID selection dialog for the edited cell.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		// Only the command set in the constructor opens the dialog.
		if (EDIT_LOWER.equals( e.getActionCommand( ) )) {
			JComponent editor = getEditorComponent();
			BasicDialog dialog = new BasicDialog(
					JOptionPane.getFrameForComponent(table), EDIT_CAPITALIZED,
					editor, true);
			dialog.addOK(new OKAction(muxMIDSetRecord));
			final String columnName = table.getModel().getColumnName(tableColumn);
			dialog.setTitle(EDIT_CAPITALIZED + " " + columnName);
			dialog.setResizable(true);
			dialog.showIt(BasicDialog.PLACE_AT_MOUSE);
			// OK fires editingStopped, so the table stores getCellEditorValue; any other outcome
			// cancels editing, and the record is left unchanged because OKAction did not run.
			if (dialog.isClickedOK()) {
				fireEditingStopped( );
			} else {
				fireEditingCanceled();
			}
        }
    }

	/**
	 * A second way to open the editor. On commit it only logs each selected MID before stopping
	 * editing, and the record's set is left as it was. If building or showing the dialog throws,
	 * the error is logged and neither stop nor cancel is fired.
	 */
	final void showSD() {
		final String columnName = table.getModel().getColumnName(tableColumn);
		final String title = EDIT_CAPITALIZED + " " + columnName;
		final Frame jf = JOptionPane.getFrameForComponent(table);
		final StandardDialog dialog = new StandardDialog(jf, title, true);
		try {
			JComponent editor = getEditorComponent();
			dialog.addForm(editor, null);
			dialog.setVisible(true);
			if (dialog.isCommitted()) {
				List<MIDSequence> sl = sModel.getMidSelectedList();
				for (MIDSequence sw : sl) {
					LOG.info(sw);
				}
				fireEditingStopped( );
			} else {
				fireEditingCanceled();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}



    /*
     * column index -1 asks the table model for the row's record
     */
    public final ProjectDataRecord getProjectDataRecord() {
		// Reads through getTable() and getTableRow(), so the table and row must already have been
		// set.
		return (ProjectDataRecord) 
		getTable().getModel().getValueAt(
		getTableRow(), 
		-1);
    }
    
	public final void initializeTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column) {
		// The value must be a MuxMIDSetRecord, or the cast throws ClassCastException; the other
		// parameters are not used.
		muxMIDSetRecord = (MuxMIDSetRecord) value;
	}

	@Override
	public final Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {

		initializeTableCellEditorComponent(table, value, isSelected, row,
				column);

		// Kept so that actionPerformed can parent the dialog on the table and title it with this
		// column's name.
		this.table = table;
		tableRow = row;
		tableColumn = column;
		return button;
	}

    @Override
    public final Object getCellEditorValue( ) {
        // Returns the same record object that OKAction changed, not a copy.
        return muxMIDSetRecord;
    }

	/*
	 * editing starts on a double click
	 */
    public final boolean userClickedEnough(EventObject evt) {
        // Two or more clicks count, so a triple click also starts editing; key presses and any
        // other non-mouse events never do.
        if( evt instanceof MouseEvent ) {
            int clickCount = 2;
            return ((MouseEvent)evt).getClickCount( ) >= clickCount;
        }
        return false;
    }

    @Override
    public final boolean isCellEditable(EventObject evt) {
        return userClickedEnough(evt);
    }

	public final int getTableColumn() {
		return tableColumn;
	}

	public final void setTableColumn(int tableColumn) {
		this.tableColumn = tableColumn;
	}

	public final int getTableRow() {
		return tableRow;
	}

	public final void setTableRow(int tableRow) {
		this.tableRow = tableRow;
	}

	public final JTable getTable() {
		return table;
	}

	public final void setTable(JTable table) {
		this.table = table;
	}
}
