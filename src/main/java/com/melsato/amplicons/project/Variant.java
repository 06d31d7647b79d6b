package com.melsato.amplicons.project;

import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.amplicons.view.cells.VariantActionListRecord;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A variant represents one possible nucleotide 'story'
 * that relates to a reference sequence.
 * 
 * The essence of the variant is captured in the actions property.
 */
@Persists("Variant")
public class Variant extends ProjectDataRecord implements PrimaryProjectDataRecord, ComputationElement, VariantReferenceActions {

	/**
	 * Localized resources for this class
	 */
	private final static Resources RESOURCES = ResourceFactory.get(Variant.class);

	/**
	 * Status values allowed for a variation
	 */
	public static enum VariantStatus implements AlternateNamedEnum,UserNamedEnum {
		/**
		 * Indicates we are confident that this variant
		 * exists within the target tissue
		 */
		ACCEPTED("VARIANT_STATUS_ACCEPTED","VARIANT_STATUS_ACCEPTED_ABBR","ACC"),
		/**
		 * Indicates that this variant has been thought about but not confirmed
		 * as relevant to the target tissue
		 */
		PUTATIVE("VARIANT_STATUS_PUTATIVE","VARIANT_STATUS_PUTATIVE_ABBR","PUT"),
		/**
		 * Indicates that this variant has been rejected as a possibility
		 * within the target tissue
		 */
		REJECTED("VARIANT_STATUS_REJECTED","VARIANT_STATUS_REJECTED_ABBR","REJ"),;
		/**
		 * Backing field for {@link #getUserName()}
		 */
		private final String userName;
		/**
		 * Backing field for {@link #getUserAbbreviation()}
		 */
		private final String userAbbreviation;
		/**
		 * Backing field for {@link #getAlternateNames()}
		 */
		private final String alternativeName;
		/**
		 * Constructor.
		 * @param userNameRes name resource to use in the user interface; not {@code null}
		 * @param userAbbreviationRes abbreviation resource to use; not {@code null}
		 * @param alternativeName user can type this name in to lookup a variant enum; not {@code null}
		 */
		VariantStatus(final String userNameRes, final String userAbbreviationRes,
				final String alternativeName) {
			// Resource strings are resolved once when the enum class loads, so the user and
			// abbreviation names keep the locale of that moment.
			this.userName = RESOURCES.getString(userNameRes);
			this.userAbbreviation =  RESOURCES.getString(userAbbreviationRes);
			this.alternativeName = alternativeName;
		}

		@Override
		public String getUserName() {
			return this.userName;
		}
		/**
		 * Abbreviation to use in the user interface
		 * @return the abbreviation of the user name
		 */
		public String getUserAbbreviation(){
			return this.userAbbreviation ;
		}
		@Override
		public String[] getAlternateNames() {
			// The constant name is accepted as an alias alongside the short form, so both "ACC"
			// and "ACCEPTED" refer to ACCEPTED.
			return new String[] { this.alternativeName, this.name() };
		}
		/**
		 * Utility method to get the user name for every enum
		 * @return not {@code null} array parallel to {@link #values()}
		 * listing the user name for each enum
		 */
		public static String[] getUserNames() {
			VariantStatus[] stati = values();
			String[] names = new String[stati.length];
			for (int i=0; i<stati.length; i++) {
				names[i] = stati[i].getUserName();
			}
			return names;
		}
		/**
		 * Looks up to find a {@link VariantStatus} instance
		 * based on {@link #getUserName()}
		 * @param userName the name to look up
		 * @return if found an instance of {@link VariantStatus}
		 * otherwise {@code null}
		 */
		public static VariantStatus lookupFromUserName(final String userName) {
			for( VariantStatus result : values()) {
				// Matching is exact and case-sensitive against the localized user name; a null
				// argument finds nothing and returns null.
				if (result.getUserName().equals(userName)) {
					return result;
				}
			}
			log.debug("Attempted to lookup VariantStatus using name '"+userName+"' which did not match any of the enums");
			return null;
		}
	}

	/**
	 * This logger is also used by the nested enum's lookup.
	 */
	private static final Log log = LogFactory.getLog(Variant.class);
	/**
	 * Localized text used to prefix the variant name
	 */
	private final static String NAME_BASIS = RESOURCES.getString("PDR_VARIANT_NAMEBASIS");

	/**
	 * Flag to indicate this record is for system generation;
	 * defaults to {@code false}
	 */
	private static boolean isSysgenRecord = false;
	/**
	 * User defined name of the variation
	 */
	@Persists
	private String name;
	/**
	 * The annotation field, a free form text provided by the user;
	 * may be {@code null}
	 */
	@Persists
	private String annotation;
	/**
	 * Reference sequence this variation is for
	 */
	@Persists
	private ReferenceSequence referenceSeq;
	/**
	 * Pattern for this variant, defining what modifications to make
	 * to the sequence
	 */
	@Persists
	private String actions;
	/**
	 * Exclusive flag; persisted read-only
	 */
	@PersistsReadOnly
	private boolean exclusive = false;
	/**
	 * The status of the variation across the entire experiment;
	 * defaults to {@link VariantStatus#ACCEPTED}
	 */
	@Persists
	private VariantStatus globalStatus = VariantStatus.ACCEPTED;

	/**
	 * Gets the status of the variation across the entire experiment
	 * @return the status of the variation across the entire experiment
	 */
	public final VariantStatus getGlobalStatus() {
		return this.globalStatus;
	}

	/**
	 * Sets the status of the variation across the entire experiment.
	 * Fires {@link ProjectProperty#VariantGlobalStatus} use {@link EventHubAdapter#fireChange(ChangeEvent)}
	 * unless the event hub is silent
	 * @param globalStatus status of this variant across the entire experiment
	 */
	public final void setGlobalStatus(final VariantStatus globalStatus) {
		VariantStatus oldGlobalStatus = this.globalStatus;
		this.globalStatus = globalStatus;
		// Fire event
		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
		if (!eventHub.isSilent()) {
			eventHub.fireChange(
					eventHub.createChange(this,
							ProjectProperty.VariantGlobalStatus,
							oldGlobalStatus,
							globalStatus));
		}
	}

	/**
	 * Sets the {@link #getGlobalStatus() variant global status} with a string alias
	 * @param globalStatusStringAlias the user name of the global status
	 */
	public final void setGlobalStatus(final String globalStatusStringAlias) {
		// An unknown alias sets the global status to null, since the lookup returns null rather
		// than throwing.
		this.setGlobalStatus(VariantStatus.lookupFromUserName(globalStatusStringAlias));
	}

	/**
	 * Constructor
	 * @param ampProj the project to associate with this variation;
	 * not {@code null}
	 */
	public Variant(final AmpliconProject ampProj) {
		this(ampProj, (String)null);
	}

	/**
	 * Constructor
	 * @param ampProj the project to associate with this variation;
	 * not {@code null}
	 * @param recordId the id when restoring from a serialized medium; otherwise {@code null}
	 */
	public Variant(final AmpliconProject ampProj, 
			String recordId) {
		super(ampProj, recordId);
	}

	@Override
	public final String getSysgenRecordIdPrefix() {
		return "V";
	}

	@Override
	public final String getActions() {
		return this.actions;
	}

	public final String getGoodName() {
		// If the actions are bad then just generate based on id
		final String pattern = this.getActions();
		final ReferenceSequence ref = this.getReferenceSeq();
		String chosenName;
		// Without both a pattern and a reference there is nothing to parse, so the project
		// generates a unique name instead.
		if (pattern == null || ref == null) {
			chosenName = this.getAmpliconProject().generateUniqueName(this);
		} else {
			// Make and parse variant action list
			final VariantActionListRecord varRecord = new VariantActionListRecord(this);
			// To be pretty these actions parse without error
			if (varRecord.getParsed().getParseErrors().size() != 0) {
				chosenName = this.getAmpliconProject().generateUniqueName(this);
			} else {
				// OK these actions were good, but is the name pretty too?
				final String prettyGoodName = varRecord.getGoodName();
				// Readable names over 25 characters fall back to a generated unique name.
				if (prettyGoodName.length() > 25) {
					chosenName = this.getAmpliconProject().generateUniqueName(this);
				} else {
					chosenName = prettyGoodName;
				}
			}
		}
		return chosenName;
	}

	public final void setActions(final String actions) {
		String oldActions = this.actions;
		this.actions = actions;
		// An inactive record only stores the field; the content manager is not told and no event
		// is fired.
		if (this.isActiveRecord()) {
			// Let the content manager rebuild the pattern when the actions changed
			if (oldActions == null && actions != null ||
					oldActions != null && ! oldActions.equals(actions)) {
				this.getAmpliconProject().
				getVariantContentManager().changePattern(this);
			}

			// Fire event
			EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
			eventHub.fireChange(eventHub.createChange(this,
					ProjectProperty.VariantActions,
					oldActions, actions));
		}
	}

	@Override
	public final String getAnnotation() {
		return this.annotation;
	}

	@Override
	public final ProjectDataRecordType getType() {
		return ProjectDataRecordType.PdrVariant;
	}

	public final void setAnnotation(final String annotation) {
		String oldAnnotation = this.annotation;
		this.annotation = annotation;
		// Fire event
		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
		// Unlike the name and status setters, this fires without checking whether the hub is
		// silent.
		eventHub.fireChange(eventHub.createChange(this,
				ProjectProperty.ProjectDataRecordAnnotation,
				oldAnnotation, annotation));
	}

	/**
	 * Sets the flag, shared by all variants, that is {@link #isSysgenRecord() returned}
	 * to indicate the record is for system generation.
	 * 
	 * @param flag {@code true} if the variant is for system generation; {@code false}
	 * if not
	 */
	public static void setSysgenRecord(final boolean flag) {
		isSysgenRecord = flag;
	}

	@Override
	public final boolean isSysgenRecord() {
		return isSysgenRecord;
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final void setName(final String name) {
		String oldName = this.name;
		this.name = name;
		// Fire event
		EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
		if (!eventHub.isSilent()) {
			eventHub.fireChange(eventHub.createChange(this,
					ProjectProperty.ProjectDataRecordName,
					oldName, name));
		}
	}

	/**
	 * Adds this variant to the project's variant content manager.
	 */
	private void doAddEffectCanonical() {
		this.getAmpliconProject().getVariantContentManager().add(this);
	}
	private void doRemoveEffectCanonical() {
		this.getAmpliconProject().getVariantContentManager().remove(this);
	}

	@Override
	public final ReferenceSequence getReferenceSeq() {
		return this.referenceSeq;
	}

	public final void setReferenceSeq(final ReferenceSequence referenceSeq) {
		ReferenceSequence oldReferenceSeq = this.referenceSeq;
		// Compared by identity, so passing the same reference again does nothing and fires
		// nothing.
		if (referenceSeq != oldReferenceSeq) {
			if (this.isActiveRecord()) {
				// Manage relationship structures
				this.doRemoveEffectReferenceSeq();
				// Change the actual field and fire event
				this.referenceSeq = referenceSeq;
				// Adding runs after the field is set so the new reference is registered.
				this.doAddEffectReferenceSeq();
				EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
				ChangeEvent<AmpliconProject> event = eventHub.createChange(
						this,
						ProjectProperty.ReferenceSequenceAssociation,
						oldReferenceSeq, referenceSeq);
				eventHub.fireChange(event);
			} else {
				// Change the actual field
				this.referenceSeq = referenceSeq;
			}
		}

	}

	/**
	 * Tells the variant content manager about the current
	 * {@link #getReferenceSeq() reference sequence} and, if there is one,
	 * adds this variant to the project's reference-to-variant relationship.
	 */
	private void doAddEffectReferenceSeq() {
		// Act appropriately when there is a reference sequence
		ReferenceSequence refSeq = this.getReferenceSeq();

		//ReferenceToVariantListRow と　VariantContent　Pattern然るべき関係は作っておく
		this.getAmpliconProject().getVariantContentManager().changeReference(this);

		if (refSeq != null) {
			this.getAmpliconProject().getReferenceToVariant().add(refSeq,this);
		}

	}

	/**
	 * Removes this variant from the project's reference-to-variant relationship,
	 * if it has a {@link #getReferenceSeq() reference sequence}, and from the
	 * variant content manager.
	 */
	private void doRemoveEffectReferenceSeq() {
		ReferenceSequence refSeq = this.getReferenceSeq();
		//ReferenceToVariantListRowと　VariantContent Pattern然るべき関係を解除しておく
		if(refSeq != null)
			this.getAmpliconProject().getReferenceToVariant().remove(refSeq,this);
		// The variant leaves the content manager whether or not it had a reference.
		this.getAmpliconProject().getVariantContentManager().remove(this);
	}

	/** 
	 * Creates a copy of this variant with the same reference sequence, actions,
	 * annotation and global status, a unique copy name, and adds it to the project.
	 * @return the new variant
	 * */
	@Override
	public final Variant duplicate(){
		AmpliconProject ap = this.getAmpliconProject();
		Variant newVariant = ap.makeVariant();
		// The reference is set before the actions so the content manager can rebuild the pattern
		// against it once the copy is active.
		newVariant.setReferenceSeq(this.getReferenceSeq());
		newVariant.setActions(this.getActions());
		newVariant.setAnnotation(this.getAnnotation());
		// The copy name is generated from this variant, not the new one.
		newVariant.setName(ap.generateUniqueCopyName(this));
		newVariant.setGlobalStatus(this.getGlobalStatus());
		// Added to the project only after all properties are set.
		this.getAmpliconProject().add(newVariant);
		return newVariant;
	}

	/**
	 * Registers this variant with the project's reference sequence relationship
	 * and variant content structures.
	 */
	@Override
	public final void doAddEffect() {
		// The reference side is registered before the canonical add, which is the reverse of
		// doRemoveEffect.
		this.doAddEffectReferenceSeq();
		this.doAddEffectCanonical();
	}

	@Override
	public final String getRemovalConfirmation() {
		String name = this.getName();
		StringBuffer sb = new StringBuffer("Are you sure you want to remove ");
		if (name == null) {
			sb.append("the Variant");
		} else {
			sb.append("Variant '");
			sb.append(name);
			sb.append("'");
		}
		sb.append(" from the project? ");
		return sb.toString();
	}

	/**
	 * A confirmation for removing this variation's
	 * {@link Variant#setReferenceSeq(ReferenceSequence) association} to
	 * a {@link Variant#getReferenceSeq() reference sequence}
	 * @return not {@code null}
	 */
	public final String getRemoveAssociationConfirmation() {
		String name = this.getName();
		StringBuffer sb = new StringBuffer("Are you sure you want to remove the association of ");
		if (name == null) {
			sb.append("the Variant");
		} else {
			sb.append("Variant '");
			sb.append(name);
			sb.append("'");
		}
		sb.append(" with its current Reference Sequence?");
		return sb.toString();
	}

	/**
	 * Removes this variant from the project's reference sequence relationship
	 * and variant content structures.
	 * 
	 * See also {@link #doAddEffect()}
	 */
	@Override
	public final void doRemoveEffect() {
		// The reference side is removed first, matching the order used in setReferenceSeq.
		this.doRemoveEffectReferenceSeq();
		this.doRemoveEffectCanonical();
	}

	/**
	 * Generates an appropriate number of reference sequences with variations
	 * randomly related to them.
	 * 
	 * @param numRef number of reference sequences to create
	 * @param numVarPerRef number of variants to generate for each reference sequence
	 * @param allowErrors whether the pattern could return errors when decoded
	 * @return {@code numRef * numVarPerRef} randomly generated variants,
	 * many of them with random reference sequences 
	 */
	public static Variant[] generateRandom(AmpliconProject aProj,
			int numRef,
			int numVarPerRef,
			boolean allowErrors) {
		// numRef * numVarPerRef can overflow int for large inputs; each reference gets
		// numVarPerRef variants in consecutive slots.
		Variant vars[] = new Variant[numRef * numVarPerRef];
		int varCount = 0;
		for (int r=0; r<numRef; r++) {
			ReferenceSequence currRef = ReferenceSequence.generateRandom(aProj);
			for (int v=0; v<numVarPerRef; v++) {
				vars[varCount] = generateRandom(aProj, currRef, allowErrors);
				varCount++;
			}
		}
		return vars;
	}

	/**
	 * Generates a randomly related variant for the given
	 * reference sequence.
	 * 
	 * @param aProj the project to use; not {@code null}
	 * @param refSeq the reference sequence to use; not {@code null}
	 * @param allowErrors whether the pattern could return errors when decoded
	 * @return the generated variant; not {@code null}
	 */
	public static Variant generateRandom(AmpliconProject aProj,
			ReferenceSequence refSeq,
			boolean allowErrors) {
		Variant newVar = aProj.makeVariant();
		// Setting the reference before the start-position change means the shared reference
		// sequence is changed for every variant that uses it.
		newVar.setReferenceSeq(refSeq);
		// Sometimes change the start position of the reference sequence
		if (Math.random() < 0.5) {
			// Gives a start of 1 to 26; only applied when errors are allowed, otherwise the start
			// is reset to 1 and the clamped value is unused.
			int randstart = 1 + Math.round(Math.round(Math.random() * 25));
			if (! allowErrors) {
				// The clamping below only matters if errors were allowed, since otherwise the
				// start is reset to 1.
				int seqLength = refSeq.getSequence().length();
				if (randstart > seqLength) {
					randstart = seqLength / 2;
				}
				if (randstart < 1) {
					randstart = 1;
				}
			}
			if (allowErrors) {
				refSeq.setStartPos(randstart);
			} else {
				refSeq.setStartPos(1);
			}
		}
		// The record id is part of the name, so each generated variant gets a different name.
		newVar.setName("Variant"+newVar.getRecordId());
		// Generate a random overall status
		VariantStatus stati[] = VariantStatus.values();
		// Picks an index from 0 to values().length-1; the rounding makes the first and last
		// statuses half as likely as the middle one.
		int whichStatus = Math.round(Math.round(Math.random() * (stati.length-1)));
		newVar.setGlobalStatus(stati[whichStatus]);
		// Some other properties
		newVar.setAnnotation("Causes susceptibility to disease "+newVar.getRecordId());
		String action = "";
		// Error-allowing patterns chain three actions into one string with no separator; valid
		// patterns hold exactly one action.
		for (int i=0; i<(allowErrors ? 3 : 1); i++) {
			// Generate a random type of action
			int which = Math.round(Math.round(Math.random() * (allowErrors ? 13 : 7)));
			if (! allowErrors && which > 7) {
				// Just set the action type to 7
				which = 7;
			}
			// Now pick some coordinates
			// First get the length of the reference sequence
			int len = refSeq.getSequence().length();
			// With a sequence length of 30 this picks 0 to 15; 0 is only kept when errors are
			// allowed.
			int begin = Math.round(Math.round(Math.random()* len/2));
			if (! allowErrors && begin < 1) {
				begin = 1;
			}
			// Make the end either up to 2 before begin or up to 6 after it
			int end = begin + 6 - Math.round(Math.round(Math.random() * 8));
			if (! allowErrors && end < begin) {
				end = begin;
			}
			// Use this if we need to substitute
			String substChar = "T";
			// The substitute nucleotide must differ from the one already at begin, so T is swapped
			// for G when the sequence has T there.
			if (! allowErrors) {
				String nucleotideAtBegin = refSeq.getSequence(begin);
				if (nucleotideAtBegin.equals("T")) {
					substChar = "G";
				}
			}
			// Finally create the actions
			switch (which) {
			case 0:
				if (allowErrors || end > begin) {
					// Delete range
					action += "d("+begin+'-'+end+')';
					break;
				}
				// fall through to a single delete
			case 1:
				// Delete single
				action += "d("+begin+")";
				break;
			case 2:
				// Always do single substitute since ranges can't contain multiple different characters
				action += "s("+begin+","+substChar+")";
				break;
			case 3:
			case 4:
			case 5:
				// Insert
				if ((which%2) == 0) {
					// Always insert at the beginning
					action += "i(0.5,ATGC)";
				} else if ((which%3) == 0) {
					// Always insert in the middle somewhere
					action += "i("+begin+".5,ATGC)";
				} else {
					// Always insert at the ending
					action += "i("+(len-2)+".5,ATGC)";
				}
				break;
			case 6:
				if (allowErrors || end > begin) {
					// Mutate range
					action += "m("+begin+'-'+end+')';
					break;
				}
				// fall through to a single mutate
			case 7:
				// Mutate single
				action += "m("+begin+")";
				break;
			case 8:
				// Single substitute
				action += "s("+begin+")";
				break;
			case 9:
				// Substitute with a numeric argument
				action += "s("+begin+","+end+")";
				break;
			case 10:
				// Substitute at position 0
				action += "s(0,ATGC)";
				break;
			case 11:
				// Invalid junk
				action += "fred";
				break;
			case 12:
				action += "fred(";
				break;
			case 13:
				action += "(fred)";
				break;
			}
		}
		// The actions are set before the variant is added to the project.
		newVar.setActions(action);
		aProj.add(newVar);
		return newVar;
	}

	/**
	 * Allows the visitor to visit this variant instance.
	 * @param pdrVisitor visitor to use; not {@code null}
	 */
	@Override
	public final void accept(final ProjectDataRecordVisitor pdrVisitor) {
		pdrVisitor.visit(this);
	}

	/**
	 * Gets the name-basis for this primary project data record
	 * @return the name basis for this primary project data record
	 */
	@Override
	public final String getNameBasis() {
		return NAME_BASIS;
	}

	@Override
	public final boolean isValidForComputation() {
		boolean valid;
		try {
			// Checks run in order so a missing reference or empty pattern avoids parsing;
			// whitespace-only actions count as empty.
			valid = this.getReferenceSeq() != null && this.getReferenceSeq().isValidForComputation() 
					&& this.getActions() != null && ! this.getActions().trim().equals("")
					&& (new VariantActionListRecord(this)).getParsed().getParseErrors().size() == 0;
		} catch (Throwable t) {
			log.error("Caught error while assessing validity of variation ", t);
			valid = false;
		}
		return valid;
	}

	/**
	 * For debugging.
	 * @see Object#toString()
	 */
	@Override
	public final String toString() {
		// '+' marks an active record, '-' an inactive one.
		return "[V "+this.getRecordId()+" "+(this.isActiveRecord() ? '+' : '-')+" "+(this.actions == null ? "<nopat>" : this.actions)+" r="+(this.referenceSeq == null ? "<noref>" : this.referenceSeq.getRecordId())+"]";
	}
}
