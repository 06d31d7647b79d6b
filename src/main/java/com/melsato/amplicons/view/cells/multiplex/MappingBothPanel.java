/*
 * Shows a panel for one multiplexer with a grid: one row per MID from model column 0, one column
 * per MID from model columns 1 and up, and a sample assignment in each data cell. createView
 * builds the buttons, the fill label, the table with a fixed row header and the status list, then
 * runs the MID diagnostics and processMappings. After that, any table property change, clear or
 * auto-fill re-runs processMappings, which recounts filled cells, toggles the AutoFill button and
 * rebuilds the status messages. The autoFill and statusTitle fields are shared between createView
 * and processMappings.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.table.StatusMessageInterface;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class MappingBothPanel extends Mapping2DPanel {
	/**
	 * Column and row specs for the outer panel; populate puts the whole view in cell (2,2), which
	 * grows in both directions.
	 */
	private static final String[] LAYOUT = {
		"(B/2)RU, fill:pref:grow, (B/2)RU",
		"(B/2)RU, fill:pref:grow, BRU"
	};

	private final SampleMappingBothTableModelFlip smbtm;
	private JButton autoFill;
	private JLabel statusTitle;
	
	public MappingBothPanel(String muxName, SampleMappingBothTableModelFlip smbtm, Set<Sample> samples) {
		super(muxName, samples);
		this.smbtm = smbtm;
	}

	@Override
	public final void clearMappings() {
		int rows = smbtm.getRowCount();
		int cols = smbtm.getColumnCount();

		for(int ri = 0; ri < rows; ri++) {
			// Model column 0 holds the row MID, so only columns from 1 on are data cells.
			for(int ci = 1; ci < cols; ci++) {
				smbtm.setValueAt(null, ri, ci);
			}
		}

		// Refreshes the fill label, the AutoFill button and the status messages after the cells
		// change.
		processMappings();
	}

	@Override
	public final void autoFill() {
		int rows = smbtm.getRowCount();
		int cols = smbtm.getColumnCount();

		String muxName = getMuxName();

		for(int ri = 0; ri < rows; ri++) {
			for(int ci = 1; ci < cols; ci++) {
				Object old = smbtm.getValueAt(ri, ci);

				// Only empty cells are filled; existing assignments are kept.
				if(old == null) {
					Object value = smbtm.getValueAt(ri, SampleMappingBothTableModelFlip.COL_UID1_NAME_INDEX);
					// Uses the MID name when the row-header value is a MIDSequence, otherwise its
					// string form.
					String uidName = value.toString();
					if(value instanceof MIDSequence) {
						MIDSequence uidsw = (MIDSequence)value;
						uidName = uidsw.getName();					
					}

					// For example, mux M1, column name MID3 and row MID MID7 give
					// Sample_M1_MID3_MID7.
					String sn = "Sample_" + muxName + "_" + smbtm.getColumnName(ci) + "_" + uidName;
					smbtm.setValueAt(sn, ri, ci);
				}

			}
		}

		processMappings();
	}

	@Override
	protected final Component build() throws BuilderException {
		JComponent component = (JComponent)super.build();
		component.setName("style:RocheWorkingAreaStyle");
		return component;
	}

	@Override
	public final String[] getLayoutSpecs() {
		return LAYOUT;
	}

	@Override
	public final PanelBuilder populate(PanelBuilder panelBuilder, CellConstraints constraints) throws BuilderException {    
		panelBuilder.add(createView(), constraints.xy(2, 2));
		return panelBuilder;
	}

	final int calcFillCount() {
		int rows = smbtm.getRowCount();
		int cols = smbtm.getColumnCount();
		int count = 0;

		for(int ri = 0; ri < rows; ri++) {
			for(int ci = 1; ci < cols; ci++) {
				Object sample = smbtm.getValueAt(ri, ci);

				if(sample != null) {
					count++;
				}
			}
		}
		return count;
	}

	final int calcFillTotal() {
		int rows = smbtm.getRowCount();
		int cols = smbtm.getColumnCount();
		// Every cell except the row-header column can hold a sample: 8 rows and 13 model columns
		// give 8 * 12 = 96.
		int count = rows * (cols - 1) ;

		return count;
	}

	public static String updateFillDescription(int count, int total) {
		return count + " / " + quantify(total, " Sample Association") + " Defined" ;
	}

	private void processMuxMIDs() {			
		createCommonMIDDiagnostics(smbtm);
	}

	/**
	 * Called from createView after autoFill and statusTitle are created; calling it earlier would
	 * fail on the null fields.
	 */
	final void processMappings() {
		int ft = calcFillTotal();
		int fc = calcFillCount();
		String fillDescription = updateFillDescription(fc, ft);
		// AutoFill is disabled only when every data cell is filled, as with 96 of 96.
		if(ft == fc) {
			autoFill.setEnabled(false);
		}
		else {
			autoFill.setEnabled(true);
		}

		int rows = smbtm.getRowCount();
		int cols = smbtm.getColumnCount();

		// smap records the first cell seen for each sample name, newSamples collects names whose
		// wrapper has no delegate, and dMap maps each name to its flat list of column-MID and
		// row-MID names.
		Map<String, SampleWrapper> smap = new HashMap<String, SampleWrapper>();
		List<String> newSamples = new ArrayList<String>();
		Map<String, List<String>> dMap = new HashMap<String, List<String>>();

		// collect the (column MID, row MID) pairs each sample name is assigned to
		for(int ri = 0; ri < rows; ri++) {
			for(int ci = 1; ci < cols; ci++) {
				Object sample = smbtm.getValueAt(ri, ci);

				if(sample != null) {
					SampleWrapper sw = (SampleWrapper)sample;
					Object m = smap.get(sw.getName());
					// The first occurrence of a name registers it; later occurrences only append
					// another pair, so a name used in two cells ends with four entries and is
					// reported as a duplicate.
					if(m == null) {
						smap.put(sw.getName(), sw);
						if(sw.getDelegate() == null) {
							newSamples.add(sw.getName());
						}
						MIDSequence usw1 = smbtm.getColInfo(ci);
						MIDSequence usw2 = smbtm.getRowInfo(ri);
						List<String> midList = new ArrayList<String>();
						midList.add(usw1.getName());
						midList.add(usw2.getName());
						dMap.put(sw.getName(), midList);
					}
					else {
						List<String> midList = dMap.get(sw.getName());
						MIDSequence usw1 = smbtm.getColInfo(ci);
						MIDSequence usw2 = smbtm.getRowInfo(ri);
						midList.add(usw1.getName());
						midList.add(usw2.getName());							
					}					
				}
			}
		}

		// Copies the MID diagnostics so that the duplicate and new-sample messages added below do
		// not accumulate in the shared list across calls.
		List<DiagnosticMessage> mList = new ArrayList<DiagnosticMessage>(getMIDDiagnostics());	
		addDuplicateSampleDiagnostics(mList, dMap);
		addNewSampleMessages(mList, newSamples);
		getStatusComponent().setData(toStatusMessageList(mList).toArray(new StatusMessageInterface[0]));
		statusTitle.setText(fillDescription);
	}

	public final JComponent createView() {
		String columns = "(B/2)RU, pref, (B/2)RU, fill:10dlu:grow , (B/2)RU, pref, (B/2)RU";
		String rows = "(B/2)RU, pref, (B/2)RU, pref, (B/2)RU, fill:default, (B/2)RU, fill:pref:grow, (B/2)RU";

		FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows));
		CellConstraints constraints = new CellConstraints();
		PanelBuilder panelBuilder = new PanelBuilder(layout);

		JButton clear = new JButton(getMappingAction(MappingActions.Clear));
		panelBuilder.add(clear, constraints.xy(2, 2));

		autoFill = new JButton(getMappingAction(MappingActions.AutoFill));
		panelBuilder.add(autoFill, constraints.xy(6, 2));

		// The fill description goes in the stretching column between the two buttons.
		statusTitle = new JLabel("             ");
		panelBuilder.add(statusTitle, constraints.xy(4, 4));

		List<SampleWrapper> sw = new ArrayList<SampleWrapper>();
		for(Sample s: getPreExistingSamples()) {
			sw.add(new SampleWrapper(s));		    	
		}
		Collections.sort(sw, new SampleWrapperComparator());
		// Slot 0 holds the "--remove--" entry, followed by the existing samples in sorted order;
		// the combo is editable so new names can be typed.
		Object[] sampleArray = new Object[sw.size()+1];
		sampleArray[0]="--remove--";		
		for(int i = 0; i < sw.size(); i++) {
			sampleArray[i+1] = sw.get(i);
		}
		JComboBox sampleList = new JComboBox(sampleArray);
		sampleList.setEditable(true);
		sampleList.setRenderer(new SampleComboListCellRenderer());		
		TableCellEditor dataEditor = new DefaultCellEditor(sampleList);
		SampleWrapperTableCellRenderer dataRenderer = new SampleWrapperTableCellRenderer();
		ColHeaderRenderer colHeaderRenderer = new ColHeaderRenderer();
		// the first model column is shown as the row header, so it is skipped here
		TableColumnModel cm = new DefaultTableColumnModel() {
			private boolean first = true;
			public void addColumn(TableColumn tc) {
				if(first) {
					first = false;
					return;
				}
				tc.setCellRenderer(dataRenderer);
				tc.setCellEditor(dataEditor);
				int colc = super.getColumnCount();
				// Because the skipped column is never added, colc is 0 when model column 1
				// arrives, so colc+1 is the model index passed to getColInfo, matching
				// processMappings.
				tc.setHeaderValue(smbtm.getColInfo(colc+1));
				tc.setHeaderRenderer(colHeaderRenderer);				    		
				super.addColumn(tc);
			}
		};

		JTable jt = new JTable(smbtm, cm);
		jt.setRowSelectionAllowed(false);
		jt.setColumnSelectionAllowed(false);
		JTableHeader th = jt.getTableHeader();
		th.setReorderingAllowed(false);
		// Passing a column model to the JTable constructor turns off automatic column creation, so
		// the columns are built here, going through the overriding addColumn.
		jt.createDefaultColumnsFromModel();

		JScrollPane jspTable = createJScrollPaneRowHeader(smbtm, jt);

		jt.getParent().setBackground(Color.yellow);
		((JComponent)jt.getParent()).setOpaque(true);

		panelBuilder.add(jspTable, constraints.xywh(2, 6, 5, 1));
		panelBuilder.add(getStatusComponent().getComponent(), constraints.xywh(2, 8, 5, 1));

		// MID diagnostics must be built first because processMappings copies them into its message
		// list; both run after autoFill and statusTitle exist.
		processMuxMIDs();
		processMappings();

		// Any bound property change on the table, such as its cell editor being set or cleared
		// around an edit, re-runs processMappings.
		jt.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				processMappings();
			}
		});

		JComponent panel = panelBuilder.getPanel();
		panel.setName("style:RocheDialogBackgroundStyle");
		return panel;		
	}


	public static JScrollPane createJScrollPaneRowHeader(SampleMappingBothTableModelFlip tableModel, JTable jt) {
		// The same row height is set on both tables so header rows line up with data rows.
		int rowHeight = 30;
		jt.setRowHeight(rowHeight);

		RowHeaderRenderer rowHeaderRenderer = new RowHeaderRenderer();
		rowHeaderRenderer.setTable(jt);
		// only the first model column is kept for the row header table
		TableColumnModel rowHeaderModel = new DefaultTableColumnModel() {
			private boolean first = true;
			public void addColumn(TableColumn tc) {
				if(first) {
					// The header column is capped at its preferred width so it does not stretch.
					tc.setMaxWidth(tc.getPreferredWidth());		    	
					tc.setCellRenderer(rowHeaderRenderer);

					super.addColumn(tc);
					first = false;		    		
				}
			}
		};

		JTable headerTable = new JTable(tableModel, rowHeaderModel);
		headerTable.createDefaultColumnsFromModel();
		headerTable.setColumnSelectionAllowed(false);
		headerTable.setCellSelectionEnabled(false);
		headerTable.setRowHeight(rowHeight);
		headerTable.getTableHeader().setBackground(Color.white);

		JViewport jv = new JViewport();
		jv.setView(headerTable);
		jv.setPreferredSize(headerTable.getMaximumSize());

		// Sharing the header table's selection model keeps row selection in step between the two
		// tables.
		jt.setSelectionModel(headerTable.getSelectionModel());
		jt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JScrollPane jsp = new JScrollPane(jt);
		jsp.setRowHeader(jv);

		Dimension d = jt.getPreferredSize();
		// The height is the table's preferred height plus two rows, so 8 rows of 30 give 240 + 60
		// = 300, with the scroll pane's own preferred width.
		Dimension d2 = new Dimension(jsp.getPreferredSize().width, d.height + 2*rowHeight);
		jsp.setPreferredSize(d2);
		return jsp;		
	}
}
