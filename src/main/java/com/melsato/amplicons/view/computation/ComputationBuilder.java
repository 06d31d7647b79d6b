package com.melsato.amplicons.view.computation;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.action.ActionInfo;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

/**
 * A builder to construct the view of the computation.
 * The view is based on a JTable showing the different stages and their progress
 * of the computation.
 */
public class ComputationBuilder extends RocheBuilder {
 
  
    private final ComputationModel model;
    private final ActionInfo startComputationAction;
    private final ActionInfo stopComputationAction;

    /**
     * Constructs a new view for showing a computation.
     * @param model a {@code ComputationModel} that holds computation parameters
     * and the underlying methodology
     * @param startComputationInfo the {@code ActionInfo} used
     * by the "start computation" action.
     * @param stopComputationInfo the {@code ActionInfo} used 
     * by the "stop computation" action.
     */
    public ComputationBuilder(final ComputationModel model,
			      final ActionInfo startComputationInfo,
			      final ActionInfo stopComputationInfo) {
	this.model = model;
	startComputationAction = startComputationInfo;
	stopComputationAction  = stopComputationInfo;
    }
    
    protected String[] getLayoutSpecs() { 
	return new String[] {"(B*2)RU, pref, BRU, default:grow, (B*2)RU", "HRU, fill:default:grow, HRU"};
    }
 
    protected PanelBuilder populate(final PanelBuilder panelBuilder,
    				    final CellConstraints constraints) {
    				
        final JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
        toolBar.setOpaque(false);
	toolBar.setFloatable(false);
	toolBar.addSeparator();

        // CPU selection start

        final int availableCPUs = Runtime.getRuntime().availableProcessors();
        // the currently configured number of CPUs
        final int numCPUs = AmpliconProject.getNumCPUs();

        final JLabel numCPUsLabel = new JLabel("CPUs");
        numCPUsLabel.setToolTipText("Choose number of processors to use during computation");

        // A configured count above the processors found on this machine is kept as an extra entry,
        // so the current value can still be selected and shown.
        boolean extraValue = false;
        if (numCPUs > availableCPUs) {
            // if the old value is higher, we have to alloc enough space for it anyway
            extraValue = true;
        }

        // Entries run from 0 to availableCPUs inclusive, where 0 means automatic; with 4
        // processors that gives 5 entries, or 6 when the configured value is, say, 8.
        int numChoices = availableCPUs + 1;
        if (extraValue) {
            // allocate space for the old value
            numChoices = availableCPUs + 2;
        }
        Integer[] choices = new Integer[numChoices];
        for (int i = 0; i < (availableCPUs + 1); i++) {
            // the 0 there means "no value set" or "automatic"
            choices[i] = i; 
        }
        if (extraValue) {
            // the last choice is reserved for the old value if it is too high
            choices[choices.length-1] = numCPUs;
        }

        // the final to allow access from inner class
        final JComboBox numCPUsComboBox = new JComboBox(choices);
        numCPUsComboBox.setToolTipText("Choose number of processors to use during computation");
        // The renderer gets the machine count so it can tell entries above it apart from ordinary
        // ones.
        numCPUsComboBox.setRenderer(new CpuListCellRenderer(availableCPUs));

        // select current value
        numCPUsComboBox.setSelectedItem(numCPUs);

        numCPUsComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    final Integer val = (Integer)numCPUsComboBox.getSelectedItem();
                    // Saves the choice as soon as it is selected, with no confirm step.
                    AmpliconProject.setNumCPUs(val);
                }
            });

 	// On a single-processor machine the only entries are 0 and 1 (plus any larger configured
 	// value), so the control is shown but locked.
 	if (availableCPUs <= 1) {
 		// disable control when no choice available
	        numCPUsComboBox.setEnabled(false);
        }

        toolBar.add(numCPUsLabel);
        toolBar.add(numCPUsComboBox);

        // CPU selection end

        toolBar.addSeparator();

        final StartComputationAction startComputationListener
	    = new StartComputationAction(startComputationAction, model);
	final StopComputationAction stopComputationListener
	    = new StopComputationAction(stopComputationAction, model);
	toolBar.add(startComputationListener);
	toolBar.add(stopComputationListener);

        panelBuilder.add(toolBar, constraints.xy(2, 2));
	
	// Main View
	final ComputationTableModel tableModel
	    = new ComputationTableModel(model);
	final JTable table = new JTable(tableModel);
	// The table is display only: focus and every selection mode are off, so clicks never highlight
	// a row or cell.
	table.setFocusable(false);
	table.setRowSelectionAllowed(false);
	table.setColumnSelectionAllowed(false);
	table.setCellSelectionEnabled(false);
	
	final JScrollPane tableScroller = new JScrollPane(table);
	tableScroller.setBorder(BorderFactory.createEmptyBorder());
	panelBuilder.add(tableScroller, constraints.xy(4, 2));
	
	// styling
	panelBuilder.getPanel().setName("style:RocheWorkingArea");
	return panelBuilder;
    }
}
