/*
 * Builds a Swing panel for choosing MID sequences on top of UID1SpecificationPanel, adding a
 * second selection model whose chosen sequences can be copied in. The constructor registers a copy
 * action that runs copyUID1, then updateSelectionModel, then updateMED. createView lays out
 * buttons, a group combo box, source and target lists and a status area on a FormLayout grid. It
 * then fills the combo box and the target list from the model and selects a matching group. Both
 * methods work on the same inherited list models, lists and combo box.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.MIDSequence;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.action.ActionPerformer;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UID2SpecificationPanel extends UID1SpecificationPanel {
	
	private static final Log LOG = LogFactory.getLog(UID2SpecificationPanel.class);
	
	/**
	 * May be null; createView then leaves out the copy button, but the action is still registered.
	 */
	private MIDSelectionModel uid1Model = null;
	
	public UID2SpecificationPanel(MIDSelectionModel uid2Model, MIDSelectionModel uid1Model) {
		// The superclass gets uid2Model, so getModel() refers to it, while uid1Model is read only
		// when copying.
		super(uid2Model);
		this.uid1Model = uid1Model;
		initAdditionalActions();
	}
	
	private void initAdditionalActions() {
		
		this.getActions().put(new ActionPerformer(MIDSelectionActions.CopyMID1) {
        	
            public void actionPerformed(ActionEvent e) {
     		   copyUID1();
     		   // Runs after the copy so the selection model and MED update see the new target list
     		   // contents.
     		   updateSelectionModel();
     		   updateMED();
            }
		});
	}
	
	final void copyUID1() {
		
		final List<MIDSequence> uid1SelectedList = uid1Model.getMidSelectedList();

		// Both lists and their selections are cleared, so the target list ends up holding exactly
		// the copied sequences and the source list is left empty.
		this.getTodlm().clear();
		this.getTo().clearSelection();
		this.getFromdlm().clear();
		this.getFrom().clearSelection();
				
		for (MIDSequence uid1sw:uid1SelectedList) {
			this.getTodlm().add(uid1sw);
		}
		
		// The group is looked up in this panel's own model, using the sequences selected in the
		// other model.
		final  MIDGroupWrapper compatibleGroup= getModel().getMostSpecificUIDGroupWrapper(uid1SelectedList);
		LOG.info("compatibleGroup:" + compatibleGroup + ":" + getGrouplm().getIndexOf(compatibleGroup));
		if (compatibleGroup != null) {
			getGroupc().setSelectedItem(compatibleGroup);
		}
		else {
			// Falls back to the first group; JComboBox throws IllegalArgumentException here if the
			// group list is empty.
			getGroupc().setSelectedIndex(0);
		}
		
	}
	
	@Override
	public final JComponent createView() {
		
		this.getStatus().setBulletedList(false);
		
		// Odd columns and rows are gaps, so content sits at even indices; the lists span columns
		// 2–4 and 8–10 over rows 6–10, and the status area spans columns 2–11 of row 12.
		final String columns =  "(B/2)RU, pref, (B/2)RU, pref , (B/2)RU, pref, (B/2)RU, pref , (B/2)RU, pref, (B/2)RU, fill:pref:grow , (B/2)RU";
		final String rows = "(B/2)RU, pref, (B/2)RU, pref, (B/2)RU, pref , pref, (B/2)RU, pref, fill:pref:grow, (B/2)RU, pref,  (B/2)RU";
		
		// Specify the layout for the panel
		final FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows));
		final CellConstraints constraints = new CellConstraints();

		// Build the panel using the layout
		final PanelBuilder panelBuilder = new PanelBuilder(layout, new FormDebugPanel());

		  
		// Add the rest of the components
		final JButton clear = new JButton(this.getActions().get(MIDSelectionActions.Clear));	    	    
		panelBuilder.add(clear, constraints.xy(8, 2));
		
		// The copy button is placed only when a second model was supplied.
		if (uid1Model != null) {
			final JButton copyUID1 = new JButton(this.getActions().get(MIDSelectionActions.CopyMID1));	    	    
			panelBuilder.add(copyUID1, constraints.xy(4, 2));
		}
		
		 final JButton addall = new JButton(this.getActions().get(MIDSelectionActions.AddAll));  	    
		 panelBuilder.add(addall, constraints.xy(2, 2));
		
		 final JLabel groupl = new JLabel("MID Group");
		 panelBuilder.add(groupl, constraints.xy(2, 4));
		 
		 this.getGroupc().setAction(this.getActions().get(MIDSelectionActions.SetGroup));
		 this.getGroupc().setModel(this.getGrouplm());
		 this.getGroupc().setRenderer(new MIDGroupWrapperListCellRenderer());
		 this.getFrom().setModel(getFromdlm());
		 panelBuilder.add(getGroupc(),  constraints.xy(4, 4));
		 
		 final JLabel sel = new JLabel("Selections");
		 panelBuilder.add(sel, constraints.xy(8, 4));
		 
		 this.getFrom().setModel(getFromdlm());
		 this.getFrom().setCellRenderer(new MIDSequenceListCellRenderer());
		 final JScrollPane jspFrom = new JScrollPane(getFrom());
		 panelBuilder.add(jspFrom, constraints.xywh(2, 6, 3, 5));
		  
		 this.getTo().setModel(getTodlm());
		 this.getTo().setCellRenderer(new MIDSequenceListCellRenderer());
		 final JScrollPane jspTo = new JScrollPane(getTo());
		 panelBuilder.add(jspTo, constraints.xywh(8, 6, 3, 5));
		 
		 final JLabel dum = new JLabel("    ");
		 panelBuilder.add(dum, constraints.xy(6, 6));
		 
	     final JButton add = new JButton(this.getActions().get(MIDSelectionActions.Add));  	    
		 panelBuilder.add(add, constraints.xy(6, 7));
		 
		 final JButton remove = new JButton(this.getActions().get(MIDSelectionActions.Remove));  	    
		 panelBuilder.add(remove, constraints.xy(6, 9));
		 

		 final JComponent panel = panelBuilder.getPanel();
		 panel.setName("style:RocheDialogBackgroundStyle");

		 // init values
		    
		 final List<MIDGroupWrapper> groupList = this.getModel().getMidGroupList();
		 final List<MIDSequence> preselectedUIDs = this.getModel().getMidSelectedList();
		// initial dropdownlist;
		 
		 for (final MIDGroupWrapper g : groupList) {
			 // The groups are added before the selection below, because a non-editable JComboBox
			 // ignores setSelectedItem for an item its model does not contain.
			 this.getGrouplm().addElement(g);	    			
		 }
		 
		 final MIDGroupWrapper compatibleGroup= this.getModel().getMostSpecificUIDGroupWrapper(preselectedUIDs);	    
		    
		 // The target list starts from the model's preselected sequences, and the source list
		 // starts empty.
		 this.getFromdlm().clear();
		 this.getTodlm().clear();
		    
		 for (final MIDSequence usw : preselectedUIDs) {
			 this.getTodlm().add(usw);
		 }
		    
		 if (compatibleGroup != null) {
		    getGroupc().setSelectedItem(compatibleGroup);
		 }
		 else {
		    getGroupc().setSelectedIndex(0);
		 }
		 
		
		 // Read-only, so the status area only displays messages.
		 this.getStatus().setEditable(false);
		 final JScrollPane jsp = new JScrollPane(getStatus());
		 panelBuilder.add(jsp, constraints.xywh(2, 12, 10, 1));
		 
	
		// listeners
		
		     this.getFrom().addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent lse) {
					// A selection change in either list triggers the same refresh, so the UI
					// follows both lists.
					updateUIElements();			
				}
		    	  
		     });
		    
		    
		     this.getTo().addListSelectionListener(new ListSelectionListener() {

		    	@Override
		    	public void valueChanged(ListSelectionEvent lse) {
		    		updateUIElements();			
		    	}
		    	  
		    });
		 
		 return panel;
	}
	

}
