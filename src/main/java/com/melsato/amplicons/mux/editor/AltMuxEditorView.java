/*
 * Builds the Swing editor panel in which MID sequences from two primer lists are paired and each
 * pairing is named as a sample. createView stacks a usage hint above a vertical split pane. The
 * upper side holds the two MID lists, the four action buttons and the mapping table; the lower
 * side holds a validation label and a status table. The constructor derives one sub-presentation
 * model per primer from the mux model's Mid1Sequences and Mid2Sequences values, and each JList
 * binds to one of them. The table is backed by the bean's SampleMuxTableModel, and its row
 * selection is pushed back into that model. The validation view hands its components to the
 * AltMuxEditorModel and then calls processMappings, so the editor side must already be built when
 * it runs.
 */
package com.melsato.amplicons.mux.editor;

import com.melsato.Utilities;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.view.cells.multiplex.SampleComboListCellRenderer;
import com.melsato.amplicons.view.cells.multiplex.SampleWrapper;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.StyleLabel;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.table.StatusMessageComponentInterface;
import com.melsato.ui.table.StatusTableJSP;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.validation.message.SimpleValidationMessage;
import com.jgoodies.validation.util.ValidationResultModelContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AltMuxEditorView {
	// <editor-fold defaultstate="collapsed" desc="Fields">
	private final Log log = LogFactory.getLog(getClass());
	private final transient Resources resources = ResourceFactory
			.get(getClass());
	@SuppressWarnings("unused")
	private final transient ValidationResultModelContainer validationAggregate = new ValidationResultModelContainer(
			new SimpleValidationMessage("Cannot save"));
	/**
	 * Supplies the Add, Remove, BulkAssociate and AutoFill actions; each button is built from the
	 * action fetched by its AltMuxEditorActionInfo key.
	 */
	private final ActionInfoMap actions;
	/**
	 * Source of the AltMuxEditorModel bean, which provides the table model and the two per-primer
	 * MID values.
	 */
	private final transient PresentationModel<AltMuxEditorModel> muxPM;
	private final transient PresentationModel<MIDListAndSelection> mid1PM;
	private final transient PresentationModel<MIDListAndSelection> mid2PM;
	/**
	 * Assigned only when createMuxValidationView runs, so it is null until createView has been
	 * called.
	 */
	private JLabel validationMsgs;
	/**
	 * Created in the constructor rather than in the view builders, so getStatusComponent returns
	 * the same instance however often the view is built.
	 */
	private StatusTableJSP statusTable;

	// </editor-fold>

	public AltMuxEditorView(
			PresentationModel<AltMuxEditorModel> muxPM,
			ActionInfoMap actions)
	{
		super();
		this.muxPM = muxPM;
		this.actions = actions;
		// Each sub-model uses the mux model's value as its bean channel, so replacing the
		// Mid1Sequences or Mid2Sequences bean rebinds the matching list without rebuilding the
		// view.
		this.mid1PM = new PresentationModel<MIDListAndSelection>(
				muxPM.getModel(Utilities
						.beanName(AltMuxEditorModel.Property.Mid1Sequences)));
		this.mid2PM = new PresentationModel<MIDListAndSelection>(
				muxPM.getModel(Utilities
						.beanName(AltMuxEditorModel.Property.Mid2Sequences)));
		statusTable = new StatusTableJSP();
	}

	/**
	 * Each call builds a new component tree, gives the model a new validation label and runs
	 * processMappings again; the status table instance is reused across calls.
	 */
	public final JComponent createView() {
		String columns = "fill:default:grow";
		String rows = "fill:default:grow, fill:default:grow";

		FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
				RocheMeasures.convert(rows));

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints constraints = new CellConstraints();
		// Java evaluates arguments left to right, so the editor side, including its table, is
		// built before createMuxValidationView triggers processMappings.
		JSplitPane splitPanes = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				createMuxEditorView(), createMuxValidationView());
		builder.add(createHowToMsgView(), constraints.xy(1, 1));
		builder.add(splitPanes, constraints.xy(1, 2));

		return builder.getPanel();
	}

	/**
	 * The hint text sits in the middle cell of a three-by-three grid whose outer rows and columns
	 * act as margins.
	 */
	private Component createHowToMsgView() {
		String columns = "(B*2)RU, default:grow, (B*2)RU";
		String rows = "HRU, fill:pref:grow, HRU";

		FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
				RocheMeasures.convert(rows));

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints constraints = new CellConstraints();

		String howToUseMsg = "Click the center buttons to add and remove MID pairs."
				+
				" Click in the Sample column to name each MID pairing.";

		builder.add(new StyleLabel(howToUseMsg), constraints.xy(2, 2));

		return builder.getPanel();
	}

	/**
	 * The lists go in columns 2 and 4, the buttons in column 6 and the table in column 8; all of
	 * them span rows 3 to 13 beneath the labels in row 1.
	 */
	private Component createMuxEditorView() {

		String columns = "(B*2)RU, pref, BRU, pref, (B*2)RU, pref, (B*2)RU, default:grow, (B*2)RU";
		String rows =
				"HRU, (B/2)RU, fill:pref:grow, pref, (B/2)RU, pref, (B*2)RU, pref, (B/2)RU, pref, (B*2)RU, pref, fill:pref:grow, HRU";

		FormLayout layout = new FormLayout(
				RocheMeasures
						.convert("(B*2)RU, pref, BRU, pref, (B*2)RU, pref, (B*2)RU, default:grow, (B*2)RU"),
				RocheMeasures
						.convert("HRU, (B/2)RU, fill:pref:grow, pref, (B/2)RU, pref, (B*2)RU, pref, (B/2)RU, pref, (B*2)RU, pref, fill:pref:grow, HRU"));

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints constraints = new CellConstraints();

		// Create MID lists
		ValueModel mid1SequencesVM = mid1PM.getModel(Utilities
				.beanName(MIDListAndSelection.Property.MidSequences));
		ValueModel mid1SequenceVM = mid1PM.getModel(Utilities
				.beanName(MIDListAndSelection.Property.MidSequence));
		// SelectionInList ties the list contents to the MidSequences value and the selection to
		// the MidSequence value, so clicking a row stores that MIDSequence in the bean, and
		// setting the bean's selection highlights the row.
		SelectionInList<MIDSequence> mid1SequencesListVM =
				new SelectionInList<MIDSequence>(
						mid1SequencesVM, mid1SequenceVM);

		ValueModel mid2SequencesVM = mid2PM.getModel(Utilities
				.beanName(MIDListAndSelection.Property.MidSequences));
		ValueModel mid2SequenceVM = mid2PM.getModel(Utilities
				.beanName(MIDListAndSelection.Property.MidSequence));
		SelectionInList<MIDSequence> mid2SequencesListVM =
				new SelectionInList<MIDSequence>(
						mid2SequencesVM, mid2SequenceVM);

		JList primer1MID =
				BasicComponentFactory.createList(mid1SequencesListVM,
						new PrimerMidListCellRenderer());
		primer1MID.setSelectionBackground(Colors454.TABLE_DATA_SELECT);
		primer1MID.setSelectionForeground(Color.white);
		// builder.add returns the scroll pane, which is given the renderer's width of 50 so that
		// it matches the cell width; the height is passed as -1.
		builder
				.add(new JScrollPane(primer1MID,
						javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
						javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
						constraints.xywh(2, 3, 1, 11))
				.setPreferredSize(new Dimension(
						PrimerMidListCellRenderer.getPreferredwidth(), -1));

		JList primer2MID =
				BasicComponentFactory.createList(mid2SequencesListVM,
						new PrimerMidListCellRenderer());
		primer2MID.setSelectionBackground(Colors454.TABLE_DATA_SELECT);
		primer2MID.setSelectionForeground(Color.white);
		builder
				.add(new JScrollPane(primer2MID,
						javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
						javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
						constraints.xywh(4, 3, 1, 11))
				.setPreferredSize(new Dimension(
						PrimerMidListCellRenderer.getPreferredwidth(), -1));

		// Create row of labels ...
		addLabels(1, builder, constraints);

		JButton addPrimerPairButton = new JButton(
				actions.get(AltMuxEditorActionInfo.Add));
		// The buttons take the even rows 4, 6, 8 and 10, with spacer rows between them.
		builder.add(addPrimerPairButton, constraints.xy(6, 4));

		JButton removePrimerPairButton =
				new JButton(actions.get(AltMuxEditorActionInfo.Remove));
		// Starts disabled because no table row is selected yet; the selection listener below is
		// the only thing that toggles it.
		removePrimerPairButton.setEnabled(false);
		builder.add(removePrimerPairButton, constraints.xy(6, 6));

		JButton bulkAssociateButton =
				new JButton(actions.get(AltMuxEditorActionInfo.BulkAssociate));
		builder.add(bulkAssociateButton, constraints.xy(6, 8));

		JButton autoFillButton =
				new JButton(actions.get(AltMuxEditorActionInfo.AutoFill));
		builder.add(autoFillButton, constraints.xy(6, 10));

		JTable multiplexer =
				new JTable(
						muxPM.getBean()
								.getSampleMuxTableModel());
		multiplexer.setSelectionBackground(Colors454.TABLE_DATA_SELECT);
		multiplexer.setSelectionForeground(Color.white);
		// With single selection, getMinSelectionIndex in the listener is the one selected row.
		multiplexer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final int rowHeight = 25;
		multiplexer.setRowHeight(rowHeight);
		// Track the selected row in the model and enable removal only when a row is selected
		ListSelectionModel rowSM = multiplexer.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Ignoring events whose value is still adjusting updates the model once per
				// finished selection gesture rather than on every drag step.
				if (e.getValueIsAdjusting()) {
					return;
				}

				SampleMuxTableModel model =
						muxPM.getBean()
								.getSampleMuxTableModel();
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (lsm.isSelectionEmpty()) {
					// -1 tells the model that no row is selected, and Remove is disabled to match.
					model.setSelectedRow(-1);
					removePrimerPairButton.setEnabled(false);
				} else {
					// No row sorter is installed, so this view index is also the model row index;
					// for example, clicking the third row stores 2.
					int selectedRow = lsm.getMinSelectionIndex();
					model.setSelectedRow(selectedRow);
					removePrimerPairButton.setEnabled(true);
				}
			}
		});
		JTableHeader multiplexerHeader = multiplexer.getTableHeader();
		// The header is made opaque so that the header background colour actually paints.
		multiplexerHeader.setOpaque(true);
		Font font = multiplexerHeader.getFont();
		multiplexerHeader.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		multiplexerHeader.setBackground(Colors454.ROCHE_TABLE_HEADER);
		multiplexerHeader.setFont(font.deriveFont(Font.BOLD));

		TableColumnModel tcModel = multiplexer.getColumnModel();
		// Only the Sample column gets the combo-box editor; the other columns keep the table's
		// defaults.
		TableColumn tc = tcModel.getColumn(SampleMuxTableModel.SAMPLE_COL);

		// The combo box copies this list when the view is built, so it offers the samples that
		// exist at that moment.
		List<SampleWrapper> sampleList =
				muxPM.getBean().getSampleMuxTableModel()
						.getSortedPreExistingSamples();
		JComboBox comboBox =
				new JComboBox(sampleList.toArray());

		// Being editable lets the user type a sample name that is not among the existing samples.
		comboBox.setEditable(true);
		comboBox.setRenderer(new SampleComboListCellRenderer());

		DefaultCellEditor cbEditor = new DefaultCellEditor(comboBox);

		tc.setCellEditor(cbEditor);

		// Row-only selection is set so that a click selects a whole row, which is the unit the
		// listener and Remove act on.
		multiplexer.setRowSelectionAllowed(true);
		multiplexer.setColumnSelectionAllowed(false);
		multiplexer.setCellSelectionEnabled(false);
		multiplexer.setRowSelectionAllowed(true);
		multiplexer.setBorder(BorderFactory.createEmptyBorder());

		JScrollPane scrollPane = new JScrollPane(multiplexer,
				javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Both the viewport and the scroll pane are non-opaque so the panel background shows
		// around the table.
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setOpaque(false);
		builder.add(scrollPane, constraints.xywh(8, 3, 1, 11));

		return builder.getPanel();
	}

	/**
	 * Places the column headings in row yCoord over columns 2, 4 and 8, matching the two MID lists
	 * and the table.
	 */
	private void addLabels(int yCoord, PanelBuilder builder,
			CellConstraints constraints)
	{
		builder.addLabel("Primer 1 MID", constraints.xy(2, yCoord));
		builder.addLabel("Primer 2 MID", constraints.xy(4, yCoord));
		builder.addLabel("Multiplexer Mapping Definition",
				constraints.xy(8, yCoord));
	}

	/**
	 * 
	 * @return status component
	 */
	private final StatusMessageComponentInterface getStatusComponent() {
		return statusTable;
	}

	/**
	 * The status line takes row 1, and the status table fills row 3 and grows with the split pane.
	 */
	private Component createMuxValidationView() {
		String columns = "(B*2)RU, fill:default:grow, (B*2)RU";
		String rows = "pref, (B/2)RU, fill:default:grow, HRU";

		FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
				RocheMeasures.convert(rows));

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints constraints = new CellConstraints();
		validationMsgs = new JLabel("---todo----");
		builder.add(validationMsgs, constraints.xy(2, 1));
		builder.add(getStatusComponent().getComponent(), constraints.xy(2, 3));

		AltMuxEditorModel model = muxPM.getBean();
		// The label and status component must be set on the model before processMappings runs, so
		// that its results have somewhere to appear.
		model.setValidationMsgComponent(validationMsgs);
		model.setStatusComponent(getStatusComponent());
		model.processMappings();
		return builder.getPanel();
	}

	private void processMuxMIDs() {
	}
}
