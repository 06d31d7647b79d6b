/*
 * Builds a new variant from a collection of existing variants, after checking that they all share
 * one reference sequence. When triggered, it parses each variant's action list, unions the
 * distinct single actions, sorts them and joins touching mismatch or deletion runs into one action
 * string; if any list fails to parse, it concatenates the raw strings instead. The public
 * createNewVariantDialog then creates the variant and lets the user repair unparsable actions. It
 * also picks a unique name and warns about an equivalent active variant. The variant is added to
 * the project only after the confirmation dialog is accepted.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.VariantContentManager;
import com.melsato.amplicons.project.VariantReferenceActions;
import com.melsato.amplicons.view.cells.VariantActionListEditor;
import com.melsato.amplicons.view.cells.VariantActionListParser;
import com.melsato.amplicons.view.cells.VariantActionListRecord;
import com.melsato.amplicons.view.cells.VariantOneActionRecord;
import com.melsato.amplicons.view.cells.VariantStatusItem;
import com.melsato.analysis.gui.util.BasicDialog;
import com.melsato.analysis.gui.util.TableLayout;
import com.melsato.analysis.gui.util.TableLayoutConstraint;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Declares a new {@link Variant} by merging the actions of the given variants.
 * Subclasses may change the annotation and status of the new variant.
 * 
 * If the variants lie on more than one {@link ReferenceSequence}, or any has none,
 * an error message is shown instead.
 */
public class DeclareVariantAction extends AbstractAction {

	/**
	 * Supplies the label strings of the confirmation dialog.
	 */
	private final Resources resources = ResourceFactory.get(this.getClass());

    /** Confirmation popup title */
    private final String title;
    /** Variants to make, if any */
    private final Collection<Variant> variants;
    /** Parent GUI element for popups */
    private JComponent parent;
    
    public DeclareVariantAction(JComponent parent, Collection<Variant> variants, String title) {
        super(title);
        this.parent = parent;
        this.variants = variants;
        this.title = title;
    }
    
    /**
     * With no variants, isApplicable always returns false, so actionPerformed does nothing and
     * only the public createNewVariantDialog(refSeq, actionString) does any work.
     */
    public DeclareVariantAction(JComponent parent,
    						    String title) {
        super(title);
        this.parent = parent;
        this.variants = null;
        this.title = title;
    }

    /**
     * Joins up to two message parts. With two reference sequences plus a variant lacking one, it
     * reads "Variants defined on 2 distinct Reference Sequences and one or more Variants have no
     * Reference Sequence"; with only the missing case, it starts with "One". The dialog has no
     * parent component.
     */
    private void popupReferenceSeqError(boolean nullRefSeq, Collection<ReferenceSequence> refSeqs) {
        JOptionPane.showMessageDialog(null, 
        		               (refSeqs.size() > 0? 
        		            		"Variants defined on " + refSeqs.size() + " distinct Reference Sequences": "") +
								(nullRefSeq?
										(refSeqs.size() > 0? " and o": "O") +
										"ne or more Variants have no Reference Sequence": ""),
        		               "Incompatible Variant Selection", 
        		               JOptionPane.ERROR_MESSAGE);

    }
    
    /** True if all variants share at most one reference sequence and none lacks one */
    public final boolean isApplicable(boolean popupOnError) {
        
    	// An empty collection passes this check, because no reference sequence is collected and no
    	// null is seen.
    	if (variants != null) {
    		Set<ReferenceSequence> refSeqs = new HashSet<ReferenceSequence>();
    		boolean nullRefSeq = false;
	        for (Variant v : this.variants) {
	        	ReferenceSequence refSeq = v.getReferenceSeq();
	        	if (refSeq != null) refSeqs.add(refSeq); else nullRefSeq = true;
	        }
	        
	        // Apart from the empty collection, the only applicable case is exactly one distinct
	        // reference sequence with none missing.
	        if (nullRefSeq || refSeqs.size() > 1) {
	        	if (popupOnError) popupReferenceSeqError(nullRefSeq, refSeqs);
	        	return false;
	        } else {
	        	return true;
	        }
	        
    	} else {
    		return false;
    	}
    }

    /**
     * Fallback path: the raw action strings are joined in iteration order, with no parsing and no
     * deduplication.
     */
    private void createNewVariantDialog() {
        if (this.isApplicable(true)) {
	        final StringBuilder sb = new StringBuilder();
	        
	        ReferenceSequence refSeq = null;
	        for (Variant v: variants) {
	            sb.append(v.getActions());
	            // Any variant's reference sequence will do here, as isApplicable has just shown
	            // they are all the same.
	            refSeq = v.getReferenceSeq();
	        }
	        createNewVariantDialog(refSeq, sb.toString());
        }
    }

    private void createNewVariantDialogMerged() {
        
        if (this.isApplicable(true)) {
	        
	    	// Identical single actions from different variants collapse here, according to
	    	// VariantOneActionRecord equality.
	    	final Set<VariantOneActionRecord> distinctActions = new HashSet<VariantOneActionRecord>();
	        ReferenceSequence refSeq = null;
	        for (final Variant v : this.variants) {
	        	refSeq = v.getReferenceSeq();
	        	
	        	// The anonymous adapter exposes only the variant's actions and reference sequence,
	        	// so the record can be parsed from them.
	        	final VariantActionListRecord valr = new VariantActionListRecord(new VariantReferenceActions() {
	
					@Override
					public String getActions() {
						return v.getActions();
					}
	
					@Override
					public ReferenceSequence getReferenceSeq() {
						return v.getReferenceSeq();
					}
	        		
	        	});
	        	
	        	final VariantActionListParser parsed = valr.getParsed();
	
				// If there are parse errors, fall back to the unmerged dialog.
	        	if (parsed.getParseErrors().size() > 0) {
					// On a parse error only the unmerged dialog opens, once for all variants, and the
					// merged dialog does not open.
					createNewVariantDialog();
					return;
	        	}
	        	valr.explodeList();
	        	distinctActions.addAll(valr.getTrimmedActions());
	        }
	
			// Join adjacent mismatch or deletion actions into one.
	        List<VariantOneActionRecord> listActions = new ArrayList<VariantOneActionRecord>(distinctActions);
	        // The join loop below compares only neighbours, so it depends on this order placing
	        // touching actions next to each other.
	        Collections.sort(listActions, VariantOneActionRecord.getComparator());
	
			for (int i = 0; i < listActions.size() - 1; ++i) {
				final VariantOneActionRecord act1 = listActions.get(i);
				final VariantOneActionRecord act2 = listActions.get(i+1);
	
				// Joins two actions of the same kind when both are 'm' or both 'd' and the second
				// starts right after the first ends. For example, m at 10 with length 3 and m at
				// 13 with length 2 give begin 10 and end 10+3+2-1 = 14.
				if (act1.getAction() == act2.getAction() && (act1.getAction() == 'm' || act1.getAction() == 'd') &&
						act1.getBegin() + act1.getLength() == act2.getBegin()) 
				{
				    
					act1.setEnd(act1.getBegin() + act1.getLength() + act2.getLength() - 1);
					listActions.remove(act2);
					// Stepping back keeps the enlarged act1 at index i, so it is tested again
					// against its new neighbour and longer chains fold together in one pass.
					--i;
				}
			}
	
	                // Properly list actions
			StringBuilder sb = new StringBuilder();
			// Action texts are concatenated with no separator between them.
			for (VariantOneActionRecord action : listActions) {
				sb.append(action.toString());
			}
	
			// refSeq holds the last variant's reference sequence, which isApplicable guarantees is
			// shared by all of them.
			createNewVariantDialog(refSeq, sb.toString());
        }
    }

    /**
     * Hook for subclasses; the default null leaves the new variant without an annotation.
     */
    public String getVariantAnnotation() {
        return null;
    }

    /**
     * Hook for subclasses; by default the new variant is declared putative.
     */
    public Variant.VariantStatus getVariantStatus() {
        return Variant.VariantStatus.PUTATIVE;
    }


    /** Guts of making a new variant, including setting name if needed */
    public final void createNewVariantDialog(ReferenceSequence refSeq, String actionString) {
    	
    	// An empty action string, such as the one an empty variant collection produces, does
    	// nothing; otherwise refSeq must be non-null, since its project is read.
    	if (actionString.length() > 0) {
			AmpliconProject ap = refSeq.getAmpliconProject();
			// The variant is created here but joins the project only at the end, after the user
			// confirms.
			Variant newVar = ap.makeVariant();
			newVar.setReferenceSeq(refSeq);
			newVar.setActions(actionString);
			newVar.setAnnotation(this.getVariantAnnotation());
			newVar.setGlobalStatus(this.getVariantStatus());
			
			VariantActionListRecord valr = new VariantActionListRecord(newVar, this.title);
			
			// Clean up the action string
			valr.contractList();
			
			// Parse it
			VariantActionListParser parsed = valr.getParsed();
			
			// If there are parse errors, ask the user to fix them. 
			if (parsed.getParseErrors().size() > 0) {
			    VariantActionListEditor vale = new VariantActionListEditor(50);
			    // Cancelling the editor abandons the variant without adding it to the project.
			    if (! vale.popItUp(valr)) return;
			}
			
			// The name is derived from the repaired action string, so it is set only after
			// goodString.
			newVar.setActions(valr.goodString());
			newVar.setName(newVar.getGoodName());
	
			// If there's a previous entry with the same name, rename this entry.
			Set<String> otherNames = new HashSet<String>();
	
			// Only names on the same reference sequence count; newVar itself is skipped in case it
			// is already listed there.
			for (Variant otherVar: refSeq.getVariants()) {
			    if (otherVar == newVar) continue;
			    String otherName = otherVar.getName();
			    if (otherName != null) otherNames.add(otherName);
			}
			String currentName = newVar.getName();
			if (otherNames.contains(currentName)) {
			    // Suffixes start at 2 and the first free one is taken: if X and X_2 both exist,
			    // the name becomes X_3.
			    int count = 2;
			    while (true) {
			        String candidateName = currentName + "_" + count;
			        if (!otherNames.contains(candidateName)) {
			            newVar.setName(candidateName);
			            break;
			        }
			        ++count;
			    }
			}
	
			VariantContentManager vMgr = ap.getVariantContentManager();
			// Looks up an equivalent variant in the project, matched by reference sequence and
			// action string.
			CanonicalVariant cv = vMgr.getCanonicalVariant(newVar.getReferenceSeq(), newVar.getActions());
			
			Variant oldVar = null;
		    if (cv != null) {
		        for (Variant candidate: vMgr.getVariants(cv)) {
		            // Only another active variant counts. It is shown as a warning and does not
		            // stop the add, which happens only if the user confirms.
		            if (candidate != newVar && candidate.isActiveRecord()) {
		                oldVar = candidate;
		                break;
		            }
		        }
		    }
	
		    if (this.confirmVariantDeclareMenu(newVar, oldVar)) ap.add(newVar);
        }
	}

    private static TableLayoutConstraint tlc(int row, int col) {
		return new TableLayoutConstraint(row, col);
   }
    
    /**
     * Lays out a two-column grid, with right-aligned labels in column 0 and values in column 1,
     * and row advances after each pair. Status, name and annotation are editable; the actions and
     * reference sequence details are shown read-only.
     */
    private boolean confirmVariantDeclareMenu(Variant newVar, Variant oldVar) {
        JPanel guts = new JPanel(new TableLayout());
        int row = 0;
        final int nameWidth = 16;
        final int annotWidth = 40;
        String spacer = "     ";
        
        // The red note row appears only when an equivalent active variant was found.
        if (oldVar != null) {
            JLabel label = new JLabel("Note:" + spacer, SwingConstants.RIGHT);
            guts.add(label, tlc(row, 0));
            label.setForeground(Color.RED);
            
            label = new JLabel("Equivalent Variant '" + oldVar.getName() + "' already exists");
            label.setForeground(Color.RED);
            guts.add(label, tlc(row, 1));
            ++row;
        }

   		JLabel label = new JLabel(this.resources.getString("VARACT_ACTIONS") + spacer, SwingConstants.RIGHT);
        guts.add(label, tlc(row, 0));

        label = new JLabel(newVar.getActions());
        guts.add(label, tlc(row, 1));
        ++row;        

        ViewUtils vu = new ViewUtilsImpl();
        label = new JLabel(resources.getString("PDR_TABLE_STATUS_HEADER") + spacer, SwingConstants.RIGHT);
        guts.add(label, tlc(row, 0));
        final JComboBox variantStatusBox = vu.getVariantStatusBox();
        final Variant.VariantStatus currentStatus = newVar.getGlobalStatus();
        variantStatusBox.setSelectedItem(new VariantStatusItem(currentStatus));
        guts.add(variantStatusBox, tlc(row, 1));
        ++row;
        
        label = new JLabel(this.resources.getString("PDR_TABLE_NAME_HEADER") + spacer, SwingConstants.RIGHT);
        guts.add(label, tlc(row, 0));

        final JTextField nameText = new JTextField(newVar.getName(), nameWidth);
        guts.add(nameText, tlc(row, 1));
        ++row;
        
        label = new JLabel(this.resources.getString("PDR_TABLE_ANNOTATION_HEADER") + spacer, SwingConstants.RIGHT);
        guts.add(label, tlc(row, 0));

        final JTextField annotText = new JTextField(newVar.getAnnotation(), annotWidth);
        guts.add(annotText, tlc(row, 1));
        ++row;
        
	
		// Blank row separating the variant details from the reference sequence.
		label = new JLabel(spacer);
        guts.add(label, tlc(row, 0));
        ++row;
		
		// Reference Sequence details
		label = new JLabel(resources.getString("TRIFLOWGRAM_REFERENCE"));
        guts.add(label, tlc(row, 1));
        ++row;
        
        // Non-null here, because createNewVariantDialog has already read this sequence's project.
        ReferenceSequence refseq = newVar.getReferenceSeq();
        
        label = new JLabel(this.resources.getString("PDR_TABLE_NAME_HEADER") + spacer, SwingConstants.RIGHT);
        guts.add(label, tlc(row, 0));

        label = new JLabel(refseq.getName());
        guts.add(label, tlc(row, 1));
        ++row;
        
        label = new JLabel(this.resources.getString("PDR_TABLE_ANNOTATION_HEADER") + spacer, SwingConstants.RIGHT);
        guts.add(label, tlc(row, 0));

        label = new JLabel(refseq.getAnnotation());
        guts.add(label, tlc(row, 1));
        ++row;
       
	    BasicDialog dialog = new BasicDialog(JOptionPane.getFrameForComponent(this.parent),
        		this.title,
        		guts,
        		true);
		dialog.addOK(null);
			
		dialog.addCancel();
		dialog.showIt(0);
        
        // Edits are copied back only on OK, with name and annotation trimmed; on cancel newVar
        // keeps its earlier values.
        if (dialog.isClickedOK()) { 
        	newVar.setName(nameText.getText().trim());
        	newVar.setAnnotation(annotText.getText().trim());
        	final VariantStatusItem selectedVariantStatusItem =
        			(VariantStatusItem) variantStatusBox.getSelectedItem();
        	newVar.setGlobalStatus(selectedVariantStatusItem.getStatus());
        }
        
        return dialog.isClickedOK();
    }

    @Override
	public final void actionPerformed(final ActionEvent e) {
    	// Always takes the merged path, which itself falls back to plain concatenation when an
    	// action list fails to parse.
    	this.createNewVariantDialogMerged();
    }
}
