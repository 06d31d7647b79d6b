/*
 * Builds a short list of label/value rows that describe one project record, and renders that list
 * as HTML through HTMLBuilder. Each typed visit clears the shared row list and then adds rows for
 * the record's name, its validity reasons if it is invalid, and fields specific to its type. Call
 * getDescription or getDescriptionPlainTextWrapper after a visit to render the rows from the most
 * recent visit. The generic visit(ProjectDataRecord) picks the typed overload through instanceof
 * checks. Two flags shape the output: one controls whether reasons for invalid records are shown,
 * and the other swaps the "Name" label for the record's kind.
 */
package com.melsato.amplicons.project.visitors;

import com.melsato.HTMLBuilder;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Validity;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.List;

public class DescriptionVisitor implements ProjectDataRecordVisitor {

	private static final int DEFAULT_ATTRIB_LIST_SIZE = 10;
	/**
	 * Rows in insertion order, each a two-element array {label, value}; the same list is reused
	 * and cleared by every typed visit.
	 */
	private List<String[]> attribute;
	public static final String NO_SEQUENCCE_BLUEPRINT_ASSIGNMENT_LABEL = "-default-";
	/**
	 * Values longer than this many characters are cut by addTrimmedAttribute so that the total
	 * length, ellipsis included, is exactly this width.
	 */
	private static final int MAXIMUM_TRIM_WIDTH = 60;
	private boolean isValidationDisplayed = true;
	private boolean isClassPreferredOverName = false;

	public DescriptionVisitor() {
		super();
		attribute = new ArrayList<String[]>(DEFAULT_ATTRIB_LIST_SIZE);
	}

	/**
	 * Adds a plain "s" unless the count is exactly one, so ("MID", 1) gives "MID" while 0 or 2
	 * give "MIDs".
	 */
	private static String doPlural(String text, int number) {
		if (number == 1) return text;
		return text + "s";
	}
	
	/**
	 * Prefixes the count, for example ("Sample", 3) gives "3 Samples".
	 */
	private static String quantify(String text, int number) {
		return number + " " + doPlural(text, number);
	}
	
	public final String getDescription() {
		return getDescription(null, null);
	}

	/**
	 * The rows are copied into an array on each call, so the visitor can be reused afterwards;
	 * preHTML and postHTML are passed to HTMLBuilder as they are.
	 */
	public final String getDescription(String preHTML, String postHTML) {
		return HTMLBuilder.toString(preHTML, attribute.toArray(new String[0][]), postHTML);
	}

	/**
	 * Null wrappers become empty strings, and both are escaped with XMLUtilities.toHTML; a "<br>"
	 * follows the leading text only when that text is not empty.
	 */
	public final String getDescriptionPlainTextWrapper(String preText,
			String postText) {
		if (preText == null) preText = "";
		if (postText == null) postText = "";
		return HTMLBuilder.toString(XMLUtilities.toHTML(preText)
				 + (preText.length() > 0 ? "<br>" : ""),
				 attribute.toArray(new String[0][]),
				 XMLUtilities.toHTML(postText) );
	}

	@Override
	public final void visit(AmpliconProjectDescription ampliconProject) {
		// Clearing first keeps rows from a previous visit out of this description.
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Project" : "Name";
		addTrimmedAttribute(nameLabel, ampliconProject.getName());
		addTrimmedAttribute("Location", ampliconProject.getAmpliconProject().getProjectDirPath());
		addTrimmedAttribute("Annotation", ampliconProject.getAnnotation());
	}

	@Override
	public final void visit(SequenceBlueprint blueprint) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Blueprint" : "Name";
		addTrimmedAttribute(nameLabel, blueprint.getName());
		
		// A null setting yields a null value, which addTrimmedAttribute skips, so the row is left
		// out rather than shown blank.
		SequenceBlueprint.AdaptorPrimerLinkage apl = blueprint.getAdaptorPrimerLinkage();
		SequenceBlueprint.ReadAdaptorOrder rao     = blueprint.getReadAdaptorOrder();
		SequenceBlueprint.MIDLinkage ml            = blueprint.getMIDLinkage();
		addTrimmedAttribute("Adaptor Primer"  , apl == null ? null : apl.getUserName() );
		addTrimmedAttribute("Adaptor Order"   , rao == null ? null : rao.getUserName() );
		addTrimmedAttribute("MID Linkage"     , ml  == null ? null : ml.getUserName()  );

		addTrimmedAttribute("Adaptor-A 3'"          , blueprint.getAdaptorA3p()          );
		addTrimmedAttribute("Adaptor-B 3'"          , blueprint.getAdaptorB3p()          );
		addTrimmedAttribute("Adaptor-A-MID 3'"      , blueprint.getAdaptorAMID3p()       );
		addTrimmedAttribute("Adaptor-B-MID 3'"      , blueprint.getAdaptorBMID3p()       );
		addTrimmedAttribute("Tail1"                 , blueprint.getUniversalTail1()      );
		addTrimmedAttribute("Tail2"                 , blueprint.getUniversalTail2()      );
		addTrimmedAttribute("Annotation"            , blueprint.getAnnotation()          );
	}
	
	@Override
	public final void visit(ReferenceSequence referenceSequence) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Reference" : "Name";
		addTrimmedAttribute(nameLabel, referenceSequence.getName());
		addAttributeInvalid(referenceSequence);
		addTrimmedAttribute("Sequence" , referenceSequence.getSequenceTrimmed());
		addTrimmedAttribute("Annotation", referenceSequence.getAnnotation()    );
	}

	@Override
	public final void visit(MIDSequence uidSequence) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"MID" : "Name";
		addTrimmedAttribute(nameLabel, uidSequence.getName());
		addAttributeInvalid(uidSequence);
		addTrimmedAttribute("Sequence"   , uidSequence.getSequenceTrimmed()           );
		addTrimmedAttribute("Annotation" , uidSequence.getAnnotation()                );
		String groupLabel = uidSequence.getMIDGroup() == null ? null			      :
							uidSequence.getMIDGroup().getName();
		addTrimmedAttribute("MID Group"  , groupLabel                                 );
	}

	@Override
	public final void visit(MIDGroup uidGroup) {
		attribute.clear();
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ? 
				"MID Group" : "Name";
		addTrimmedAttribute(nameLabel, uidGroup.getName());
		addTrimmedAttribute("Annotation", uidGroup.getAnnotation());
		addAttributeInvalid(uidGroup);
	}

	@Override
	public final void visit(Mux mux) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Multiplexer" : "Name";
		addTrimmedAttribute(nameLabel, mux.getName());
		addAttributeInvalid(mux);
		addTrimmedAttribute("Annotation", mux.getAnnotation());

		// The chemistry row appears only when the project allows adaptor chemistry.
		if (AmpliconProject.allowAdaptorChemistry()) {
			MuxDesign.MuxDesignChemistry mdc = mux.getMuxDesignChemistry();
			addTrimmedAttribute("Chemistry"   , mdc == null ? null : 
					                                    mdc.getUserName());
		}

		MuxDesign.MuxDesignEncoding mde = mux.getMuxDesignEncoding();
		addTrimmedAttribute("Encoding"    , mde == null ? null :
				                                    mde.getUserName());

		// MID counts and the sample summary need a known encoding; without one, only the name,
		// validity, annotation and chemistry rows remain.
		if (mde != null) {
			int numUID1 = mux.getMID1Sequences().size();
			int numUID2 = mux.getMID2Sequences().size();
			
			// PRIMER2 hides the Primer 1 count and PRIMER1 hides the Primer 2 count; every other
			// encoding shows both.
			if (mde != MuxDesign.MuxDesignEncoding.PRIMER2)
				addTrimmedAttribute("Primer 1", quantify("MID", numUID1));
			
			if (mde != MuxDesign.MuxDesignEncoding.PRIMER1)
				addTrimmedAttribute("Primer 2", quantify("MID", numUID2));
	        
			String mappingLabel = "Samples";
			int numSamples = mux.getSamples().size();
			int numAssociations = mux.getMuxMapTriplets().size();
	        // The sample summary appears only when every MID set the encoding uses is non-empty;
	        // for BOTH, an empty set on either side suppresses it.
	        if ((mde == MuxDesign.MuxDesignEncoding.PRIMER1 && numUID1 > 0) ||
	        	(mde == MuxDesign.MuxDesignEncoding.PRIMER2 && numUID2 > 0) ||
	        	(mde == MuxDesign.MuxDesignEncoding.BOTH    && numUID1 > 0 && numUID2 > 0)
	           ) {
	        	addTrimmedAttribute(mappingLabel,
	        			quantify("Sample", numSamples) + " / "
				        		 + quantify("MID Association", numAssociations));
			} else if (mde == MuxDesign.MuxDesignEncoding.EITHER &&
		        numUID1 > 0 && numUID2 > 0) {
		        		// For EITHER, the smaller set decides how many pairs can be made; for
		        		// example, 5 MID1 and 3 MID2 give "3 Possible Association Pairs + 2
		        		// Unbalanced Associations", and the "+" part is dropped when the counts
		        		// are equal.
		        		int numLeftover = Math.abs(numUID1 - numUID2);
		        		int numPaired = Math.min(numUID1, numUID2);
		        addTrimmedAttribute(mappingLabel,
		        		quantify("Sample", numSamples) + " / "
		        		 + quantify("Possible Association Pair", numPaired)
		        		 + (numLeftover == 0 ? "" :
		        			 " + " + quantify("Unbalanced Association",
		        					 numLeftover))
		        		);
		    }
		}
	}

	@Override
	public final void visit(Amplicon amplicon) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Amplicon" : "Name";
		addTrimmedAttribute(nameLabel, amplicon.getName());
		addAttributeInvalid(amplicon);
		addTrimmedAttribute("Primer 1"  , amplicon.getPrimer1()   );
		addTrimmedAttribute("Primer 2"  , amplicon.getPrimer2()   );
		addTrimmedAttribute("Annotation", amplicon.getAnnotation());
	}

	@Override
	public final void visit(ReadData readData) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Read Data" : "Name";
		addTrimmedAttribute(nameLabel, readData.getName());
		addAttributeInvalid(readData);

		// When blueprints are enabled, a read data record with no blueprint still gets a row,
		// labelled with the default marker.
		if (AmpliconProject.allowSequenceBlueprint()) {
			SequenceBlueprint blueprint = readData.getSequenceBlueprint();
			addTrimmedAttribute("Blueprint", blueprint == null ?
					NO_SEQUENCCE_BLUEPRINT_ASSIGNMENT_LABEL : blueprint.getName());
		}
		
		addTrimmedAttribute("Active"    , readData.isActive() ? "Active" : "Inactive"   );
		addTrimmedAttribute("Annotation", readData.getAnnotation()                           );
	}

	/**
	 * This record has no name of its own, so no kind-or-name label is chosen and no validity row
	 * is added; the sample, variant and status come from the tuple's parts.
	 */
	public final void visit(DetectedSampleVariantTuple svt) {
		attribute.clear();
		addTrimmedAttribute("Sample"  , svt.getSample().getName()                          );
		addTrimmedAttribute("Variant"  , svt.getVariant().getName()                        );
		addTrimmedAttribute("Pattern" , svt.getVariant().getActions()                      );
		addTrimmedAttribute("Status" , svt.getVariant().getGlobalStatus().getUserName());
	}

	@Override
	public final void visit(ReadDataGroup readDataGroup) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Read Data Group" : "Name";
		addTrimmedAttribute(nameLabel, readDataGroup.getName());
		addAttributeInvalid(readDataGroup);
	}

	@Override
	public final void visit(Variant variant) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Variant" : "Name";
		addTrimmedAttribute(nameLabel, variant.getName());
		addAttributeInvalid(variant);
		addTrimmedAttribute("Pattern"    , variant.getActions()                      );
		addTrimmedAttribute("Annotation" , variant.getAnnotation()                   );
		addTrimmedAttribute("Status"    , variant.getGlobalStatus().getUserName());
	}

	@Override
	public final void visit(Sample sample) {
		attribute.clear();
		String nameLabel = isClassPreferredOverName() ?
				"Sample" : "Name";
		addTrimmedAttribute(nameLabel, sample.getName());
		addAttributeInvalid(sample);
		addTrimmedAttribute("Annotation", sample.getAnnotation()                          );
	}
	
	/**
	 * The first matching instanceof check wins; a record matching none of them leaves the rows
	 * from the previous visit in place because no typed visit runs to clear them.
	 */
	public final void visit(ProjectDataRecord projectDataRecord) {
		if (projectDataRecord instanceof AmpliconProjectDescription) {
			visit((AmpliconProjectDescription) projectDataRecord);
		} else if (projectDataRecord instanceof ReferenceSequence) {
			visit((ReferenceSequence) projectDataRecord);
		} else if (projectDataRecord instanceof Amplicon) {
			visit((Amplicon) projectDataRecord);
		} else if (projectDataRecord instanceof ReadData) {
			visit((ReadData) projectDataRecord);
		} else if (projectDataRecord instanceof ReadDataGroup) {
			visit((ReadDataGroup) projectDataRecord);
		} else if (projectDataRecord instanceof Variant) {
			visit((Variant) projectDataRecord);
		} else if (projectDataRecord instanceof Sample) {
			visit((Sample) projectDataRecord);
		} else if (projectDataRecord instanceof DetectedSampleVariantTuple) {
			visit((DetectedSampleVariantTuple) projectDataRecord);
		} else if (projectDataRecord instanceof Mux) {
			visit((Mux) projectDataRecord);
		} else if (projectDataRecord instanceof MIDSequence) {
			visit((MIDSequence) projectDataRecord);
		} else if (projectDataRecord instanceof MIDGroup) {
			visit((MIDGroup) projectDataRecord);
		} else if (projectDataRecord instanceof SequenceBlueprint) {
			visit((SequenceBlueprint) projectDataRecord);
		}
	}
	
	/**
	 * Null or empty values add no row; for example, a 75-character value becomes its first 57
	 * characters plus "...", 60 in all.
	 */
	private void addTrimmedAttribute(String label, String value) {
		if (value != null && value.length() > 0) {
			if (value.length() > MAXIMUM_TRIM_WIDTH) {
				StringBuilder sb = new StringBuilder(value);
				sb.setLength(MAXIMUM_TRIM_WIDTH - 3);
				sb.append("...");
				value = sb.toString();
			}
			addAttribute(label, value);
		}
	}

	private void addAttribute(String label, String value) {
		if (value != null && value.length() > 0) {
			attribute.add(new String[] {label, value});
		}
	}
	
	/**
	 * Adds a row only when validation display is on and the state is Invalid; reasons are joined
	 * with "<BR>", so ["a", "b"] becomes "a<BR>b", and the label itself carries red font markup.
	 */
	private void addAttributeInvalid(ProjectDataRecord pdr) {
		if (!isValidationDisplayed()) return;
		if (pdr.getValidity() == Validity.State.Invalid) {
			StringBuilder htmlReasons = new StringBuilder();
			String[] reasons = pdr.getValidityReasons();
			int count = 0;
			for (String reason : reasons) {
				if (count > 0 && count < reasons.length) {
					htmlReasons.append("<BR>");
				}
				htmlReasons.append(reason);
				++count;
			}
			addAttribute("<font color=\"red\">Invalid</font>", htmlReasons.toString());
		}
	}

	/**
	 * The default value is true which means that upon running
	 * one of the visit(...) methods, a corresponding attribute
	 * is added if the ProjectDataRecord extension is invalid.
	 */
	public final boolean isValidationDisplayed() {
		return isValidationDisplayed;
	}

	public final void setValidationDisplayed(boolean isValidationDisplayed) {
		this.isValidationDisplayed = isValidationDisplayed;
	}

	/**
	 * When true, the first row is labelled with the record's kind, such as "Sample" or "Amplicon",
	 * instead of "Name".
	 */
	public final boolean isClassPreferredOverName() {
		return isClassPreferredOverName;
	}

	public final void setClassPreferredOverName(boolean isClassPreferredOverName) {
		this.isClassPreferredOverName = isClassPreferredOverName;
	}
}
