/*
 * Builds the read-data import form and runs the import. The constructor wraps each blueprint in a
 * selectable item with an empty choice first, and pairs every import resource with its own Params.
 * populate lays out a group-name combo box, the blueprint box, two select-all check boxes and a
 * table over those pairs, and all of them read and write the same Params objects. commit needs
 * populate to have run first. It collects the pairs marked for import and hands them, with the
 * group name and the chosen blueprint, to the importer on a new thread, and failures are reported
 * in dialogs posted to the Swing event thread.
 */
package com.melsato.amplicons.view.readdata;

import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;
import com.melsato.F0;
import com.melsato.MultiMessageException;
import com.melsato.MultiProgressModel;
import com.melsato.NumericalStringComparator;
import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.Predicate;
import com.melsato.Transformer;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReadDataImportResource;
import com.melsato.amplicons.project.ReadDataImporter;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.view.AllCheckBox;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.ModalMode;
import com.melsato.ui.ModalModeModel;
import com.melsato.ui.MultiMessageDialog;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ImportReadDataBuilder extends RocheBuilder {

	private final Resources resources = ResourceFactory.get(getClass());
	
	private final Collection<ReadDataGroup> readDataGroups;
	/**
	 * Blueprint items in combo-box order, with the empty choice inserted at index 0 by the
	 * constructor.
	 */
	private final List<SequenceBlueprintItem> sequenceBlueprintItems;
	private final ReadDataImporter importer;
	private final CollectionUtils collectionUtils;
	/**
	 * Holds one entry per import resource. The Params half is the mutable per-row state shared by
	 * the table, the two all-boxes and commit.
	 */
	private final List<Pair<ReadDataImportResource, Params>> importResources;
	/**
	 * Called once by populate to seed the group-name editor.
	 */
	private final F0<String> initialGroupNameFunc;
	
	/**
	 * Set by createResourceTable and null until populate runs, so modifyAllPairs only works after
	 * populate.
	 */
	private AbstractTableModel resourceTableModel;
	
	private AllCheckBox importAllBox;
	private AllCheckBox linkAllBox;
	
	private JComboBox readDataGroupBox;
	/**
	 * The current blueprint choice. A listener keeps it in step with the combo box so commit can
	 * read it, and it starts as the empty item.
	 */
	private SequenceBlueprintItem sequenceBlueprintsSelection;
	
	public ImportReadDataBuilder(
			Collection<ReadDataGroup> readDataGroups,
			Collection<SequenceBlueprint> sequenceBlueprints,
			F0<String> initialGroupNameFunc,
			Collection<ReadDataImportResource> resources, ReadDataImporter importer) {

		this.readDataGroups = readDataGroups;
		this.initialGroupNameFunc = initialGroupNameFunc;
		
		this.importer = importer;
		this.collectionUtils = new CollectionUtilsImpl();		
		
		// The extra slot makes room for the empty item inserted at the front below.
		sequenceBlueprintItems = new ArrayList<SequenceBlueprintItem>(sequenceBlueprints.size() + 1);
		Transformer<SequenceBlueprint, SequenceBlueprintItem> trans = new Transformer<SequenceBlueprint, SequenceBlueprintItem>() {
			public SequenceBlueprintItem transform(SequenceBlueprint blueprint) {
				return new SequenceBlueprintItem(blueprint);
			}
		};
		collectionUtils.collect(sequenceBlueprints, trans, sequenceBlueprintItems);
		
		sequenceBlueprintsSelection = SequenceBlueprintItem.EMPTY;
		// Inserting at index 0 shifts the real blueprints down, so the empty item is listed first
		// and is the initial selection. For example, two blueprints give a list of three with
		// EMPTY at index 0.
		sequenceBlueprintItems.add(0, sequenceBlueprintsSelection);
		
		Transformer<ReadDataImportResource, Pair<ReadDataImportResource, Params>> pairTransformer = 
				new Transformer<ReadDataImportResource, Pair<ReadDataImportResource,Params>>() {
			public Pair<ReadDataImportResource, Params> transform(
					ReadDataImportResource resource) {
				// Each resource gets a fresh Params, so no two rows share flags.
				Params params = new Params();
				return new PairImpl<ReadDataImportResource, Params>(resource, params);	
			}
		};
		
		importResources = new ArrayList<Pair<ReadDataImportResource,Params>>(resources.size());
		collectionUtils.collect(resources, pairTransformer, getImportResources());
	}
	
	/**
	 * Returns the column spec and then the row spec of the form layout, and populate addresses
	 * cells by these indices. Column 2 holds labels, column 4 grows and column 6 is right-aligned;
	 * rows 2, 4 and 6 hold controls, and row 8 grows for the table. For example, xyw(4, 2, 3)
	 * spans columns 4 to 6, and xyw(2, 8, 5) spans columns 2 to 6.
	 */
	public String[] getLayoutSpecs() {
		return new String[] { 
				"BRU, pref, (B/2)RU, fill:pref:grow, (B/2)RU, "
                        + "right:pref, "
                        + "BRU",
				"HRU, pref, (B*2)RU, pref, (B*2)RU, pref, (B/2)RU, fill:pref:grow, (B/2)RU",
				};
	}
	
	private String getInitialGroupName() {
		return initialGroupNameFunc.call();
	}

	public PanelBuilder populate(PanelBuilder panelBuilder,
			CellConstraints constraints) throws BuilderException {
		
		panelBuilder.addLabel(
				UIUtilities.toPrompt(resources.getString("READ_DATA_IMPORT_GROUP_NAME")), 
				constraints.xy(2, 2));
		readDataGroupBox = createReadDataGroupBox();
		ComboBoxEditor groupNameEditor = readDataGroupBox.getEditor();
		// Pre-fills the editable box with the suggested name and selects that text, so typing
		// replaces it.
		groupNameEditor.setItem(getInitialGroupName());
		groupNameEditor.selectAll();
		panelBuilder.add(readDataGroupBox, constraints.xyw(4, 2, 3));
		
		panelBuilder.addLabel(UIUtilities.toPrompt(resources.getString("READ_DATA_IMPORT_BLUEPRINTS")), 
				constraints.xy(2, 4));
		panelBuilder.add(createSequenceBlueprintBox(),
				constraints.xyw(4, 4, 3));	
		
		importAllBox = getImportAllCheckBox();
		panelBuilder.add(importAllBox, constraints.xy(2, 6));		
		
		linkAllBox = getLinkAllCheckBox();
		panelBuilder.add(linkAllBox, constraints.xy(6, 6));
		
		JScrollPane scroller = new JScrollPane(createResourceTable());
		scroller.setBorder(BorderFactory.createEmptyBorder());
		
		// Fixes the scroller's preferred size at 400 by 200 pixels instead of deriving it from the
		// table.
		Dimension preferredSize = new Dimension(400,200);
		scroller.setPreferredSize(preferredSize);

		panelBuilder.add(scroller, 
				constraints.xyw(2, 8, 5));		
		
		return panelBuilder;
	}
	
	private JTable createResourceTable() {
		this.resourceTableModel = new ResourceTableModel(this);
		
		// Subclassed only to give each name cell a tooltip holding its full value.
		JTable filesTable = new JTable(resourceTableModel) {
			private static final long serialVersionUID = 7889850102964357581L;

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					// Only the name column gets a tooltip, and the cast expects the model to
					// return a String there.
					if (column == ResourceTableModel.NAME_COL) {					
						jc.setToolTipText((String) 
								getValueAt(row, column));
					} 
				}
				return c;
			}
		};
		
		TableColumnModel columnModel = filesTable.getColumnModel();

		TableColumn importColumn = columnModel.getColumn(ResourceTableModel.IMPORT_COL);
		importColumn.setMaxWidth(55);
		
		TableColumn linkedColumn = columnModel.getColumn(ResourceTableModel.LINKED_COL);
		// The link column has its own renderer and editor, and both expect Optional<Boolean> cell
		// values.
		linkedColumn.setCellRenderer(new LinkedCellRenderer());
		linkedColumn.setCellEditor(new LinkedCellEditor());
		linkedColumn.setMaxWidth(45);
		
		return filesTable;
	}
	
	/**
	 * Both dialog helpers are called from the import thread, so they post the dialog to the Swing
	 * event thread with invokeLater instead of opening it directly.
	 */
	private static void swingShowMultiMessageDialog(final Component parentComponent, 
			final String notice, final String error, final Collection<String> messages, 
			final String title, final int messageType) {
		
		Runnable runner = new Runnable() {
			public void run() {
				MultiMessageDialog dialog = new MultiMessageDialog();
				dialog.showMessageDialog(parentComponent, notice, error, messages.toArray(new String[0]), title, messageType);
			}
		};
		SwingUtilities.invokeLater(runner);
	}	
	
	private static void swingShowMessageDialog(
			final Component parentComponent, final String message,
			final String title, final int messageType) {
		
		Runnable runner = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parentComponent, message, title, messageType);
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	/**
	 * Gathers the existing group names as the combo box's choices, sorted with
	 * NumericalStringComparator. No groups gives an empty array.
	 */
	private String[] getReadDataGroupNames() {
		
		Transformer<ReadDataGroup, String> trans = new Transformer<ReadDataGroup, String>() {
			public String transform(ReadDataGroup group) {
				return group.getName();
			}
		};
		
		List<String> nameList = new LinkedList<String>();
		collectionUtils.collect(readDataGroups, trans, nameList);
		
		Collections.sort(nameList, new NumericalStringComparator());
		
		return nameList.toArray(new String[nameList.size()]);
	}

	private JComboBox createReadDataGroupBox() {
		JComboBox box = new JComboBox(getReadDataGroupNames());
		// Editable, so a new group name can be typed as well as an existing one chosen.
		box.setEditable(true);
		return box;
	}
	
	private JComboBox createSequenceBlueprintBox() {
		// Holds the selected item. The listener below copies every change into
		// sequenceBlueprintsSelection, which commit reads.
		ValueModel selection = new ValueHolder(sequenceBlueprintsSelection);
		
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                sequenceBlueprintsSelection = (SequenceBlueprintItem) evt.getNewValue();
            }
        };
        selection.addValueChangeListener(listener);

		SelectionInList<SequenceBlueprintItem> blueprints = 
				new SelectionInList<SequenceBlueprintItem>(sequenceBlueprintItems, selection);
		// SelectionInList binds the item list and the selection holder to the combo box, so
		// picking an entry updates the holder and, through the listener, the field.
		return BasicComponentFactory.createComboBox(blueprints, new BlueprintItemCellRenderer());
	}
	
	/**
	 * Matches pairs whose Params are marked for import, and is shared by getShouldImport and
	 * shouldImportAll.
	 */
	private static Predicate<Pair<ReadDataImportResource, Params>> getShouldImportPredicate() {
		Predicate<Pair<ReadDataImportResource, Params>> p = 
				new Predicate<Pair<ReadDataImportResource, Params>>() {
			public boolean evaluate(Pair<ReadDataImportResource, Params> pair) {
				return pair.getSecond().getShouldImport();
			}			
		};		
		return p;
	}
	
	/**
	 * Returns a new list of the marked pairs and leaves original unchanged.
	 */
	private List<Pair<ReadDataImportResource, Params>> getShouldImport(
			Collection<Pair<ReadDataImportResource, Params>> original) {
		List<Pair<ReadDataImportResource, Params>> shouldImport = 
				new LinkedList<Pair<ReadDataImportResource,Params>>();
		Predicate<Pair<ReadDataImportResource, Params>> p = getShouldImportPredicate();
		collectionUtils.select(original, p, shouldImport);
		return shouldImport;
	}
	
	private boolean shouldImportAll() {
		Predicate<Pair<ReadDataImportResource, Params>> p = getShouldImportPredicate();
		return collectionUtils.doAllSatisfy(getImportResources(), p);
	}	
	
	/**
	 * A pair counts only if its resource is linkable and it is marked to link, so one unlinkable
	 * resource keeps this false. For example, with three resources of which one is not linkable,
	 * linkAll(true) marks two and this still returns false.
	 */
	private boolean shouldLinkAll() {
		Predicate<Pair<ReadDataImportResource, Params>> p = 
				new Predicate<Pair<ReadDataImportResource,Params>>() {
			public boolean evaluate(Pair<ReadDataImportResource, Params> pair) {
				return	pair.getFirst().isLinkable() && 
						pair.getSecond().getShouldLink();
			}
		};
		return collectionUtils.doAllSatisfy(getImportResources(), p);	
	}
	
	/**
	 * Applies the closure to every pair, then tells the table that all rows changed so it repaints
	 * the new flags. Without that event the table would show stale check boxes.
	 */
	private void modifyAllPairs(Closure<Pair<ReadDataImportResource, Params>> closure) {
		collectionUtils.forAllDo(getImportResources(), closure);
		resourceTableModel.fireTableDataChanged();
	}
	
	private void importAll(boolean shouldImport) {
		Closure<Pair<ReadDataImportResource, Params>> closure = 
				new Closure<Pair<ReadDataImportResource, Params>>() {
			public void execute(Pair<ReadDataImportResource, Params> pair) {
				pair.getSecond().setShouldImport(shouldImport);
			}
		};
		modifyAllPairs(closure);
	}
	
	private void linkAll(boolean shouldLink) {
		Closure<Pair<ReadDataImportResource, Params>> closure = 
				new Closure<Pair<ReadDataImportResource, Params>>() {
			public void execute(Pair<ReadDataImportResource, Params> pair) {
				// Unlinkable resources keep their link flag untouched.
				if (pair.getFirst().isLinkable()) {
					pair.getSecond().setShouldLink(shouldLink);
				}
			}
		};
		modifyAllPairs(closure);
	}	
	
	/**
	 * The box's select, deselect and query hooks map to importAll and shouldImportAll, covering
	 * every resource pair.
	 */
	private AllCheckBox getImportAllCheckBox() {
		AllCheckBox box = new AllCheckBox() {
			private static final long serialVersionUID = 7388364852179592955L;
			
			protected void selectAll() {
				importAll(true);
			}
			
			protected void deselectAll() {
				importAll(false);
			}		
			
			protected boolean areAllSelected() {
				return shouldImportAll();
			}
		};
		box.setText(resources.getString("READ_DATA_IMPORT_IMPORT_ALL"));
		box.update();
		
		return box;
	}
	
	/**
	 * Same pattern as the import box but for link flags; shouldLinkAll decides when it reads as
	 * all selected.
	 */
	private AllCheckBox getLinkAllCheckBox() {
		AllCheckBox box = new AllCheckBox() {
			private static final long serialVersionUID = 4985122749110678806L;
			
			protected void selectAll() {
				linkAll(true);
			}
			
			protected void deselectAll() {
				linkAll(false);
			}		
			
			protected boolean areAllSelected() {
				return shouldLinkAll();
			}
		};
		box.setText(resources.getString("READ_DATA_IMPORT_LINK_ALL"));
		box.update();
		
		return box;		
	}
	
	private void doImport(MultiProgressModel progressModel, Object progressKey, 
			String groupName, SequenceBlueprint sequenceBlueprint, 
			List<Pair<ReadDataImportResource, Params>> resources) {
		
		importer.importReadData(progressModel, progressKey, groupName, 
				sequenceBlueprint, resources);
	}
	
	/**
	 * Runs the import on a new thread named ReadDataImport, so the event thread stays free. A
	 * MultiMessageException is shown as one dialog listing all its messages, and any other
	 * RuntimeException shows its message alone.
	 */
	private void doThreadedImport(final Component parentComponent, 
			final MultiProgressModel progressModel, final Object progressKey, 
			final String groupName, final SequenceBlueprint sequenceBlueprint, 
			final List<Pair<ReadDataImportResource, Params>> importResources) {
		
		Runnable runner = new Runnable() {
			public void run() {
				try {
					doImport(progressModel, progressKey, groupName, 
							sequenceBlueprint, importResources);
				} catch (MultiMessageException exception) {
					
					String notice = resources.getString("READ_DATA_IMPORT_MULTIPLE_ERRORS");
					String error = resources.getString("READ_DATA_IMPORT_ERROR_DESCRIPTION");
					
					String title = resources.getString("READ_DATA_IMPORT_ERROR_TITLE");
					
					swingShowMultiMessageDialog(parentComponent, notice, error,
							exception.getMessages(), title, JOptionPane.ERROR_MESSAGE);
				
				} catch (RuntimeException exception) {
					
					String title = resources.getString("READ_DATA_IMPORT_ERROR_TITLE");
					swingShowMessageDialog(parentComponent, exception.getMessage(), 
							title, JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		
		final String threadName = "ReadDataImport";
		Thread t = new Thread(runner, threadName);
		t.start();
	}
	
	public void commit(final Component root, 
			final ModalModeModel modalModel, 
			final MultiProgressModel progressModel) {
		
		// Because the box is editable, this is either the typed text or the chosen existing name.
		final String groupName = (String) readDataGroupBox.getSelectedItem();
		
		final List<Pair<ReadDataImportResource, Params>> shouldImport = 
				getShouldImport(getImportResources());
		
		// If nothing is marked, a warning is shown directly and no import starts.
		if (shouldImport.isEmpty()) {
			String message = 
					resources.getString("READ_DATA_IMPORT_NO_RESOURCES_SELECTED");
			String title = resources.getString("READ_DATA_IMPORT_WARNING_TITLE");
			int messageType = JOptionPane.WARNING_MESSAGE;
			JOptionPane.showMessageDialog(root, message, title, messageType);
		} else {
			// The same key goes to goModal and to the importer's progress model, tying the modal
			// state to this import's progress.
			final Object progressKey = "ReadDataImport";
			modalModel.goModal(ModalMode.MODAL_INVISIBLE, progressKey);
			// Read at commit time, so it reflects the last combo-box choice, which may be the
			// empty item.
			final SequenceBlueprint sequenceBlueprint = sequenceBlueprintsSelection.getSequenceBlueprint();
			doThreadedImport(root, progressModel, progressKey, groupName, sequenceBlueprint, shouldImport);
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made through it reach the same Params the
	 * import uses.
	 */
	public List<Pair<ReadDataImportResource, Params>> getImportResources() {
		return importResources;
	}

	public AllCheckBox getImportAllBox() {
		return importAllBox;
	}

	public AllCheckBox getLinkAllBox() {
		return linkAllBox;
	}
	
}
