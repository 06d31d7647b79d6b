package com.melsato.amplicons.project;

import com.melsato.amplicons.cli.processreads.ReadDataToReadDataTrim;
import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;
import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Serializable</b><br>
 * Describes a blueprint for a sequence.
 */
@Persists("SeqBlue")
public class SequenceBlueprint extends ProjectDataRecord implements
		PrimaryProjectDataRecord, ComputationElement {

	/** The logging utility for {@link SequenceBlueprint}. */
	private static final Log LOG = LogFactory.getLog(SequenceBlueprint.class);
	private static final Resources RESOURCES = ResourceFactory
			.get(SequenceBlueprint.class);

	// fields
	@Persists
	private String name;
	@Persists
	private String annotation;

	/**
	 * Describes an abstract representation of how Adaptor sequences are linked
	 * to Primer sequences
	 * 
	 */
	public enum AdaptorPrimerLinkage implements AlternateNamedEnum,
			UserNamedEnum {

		/**
		 * The third argument is the short alternate name. Getter lookup by user name does not
		 * match it; only getAlternateNames exposes it.
		 */
		A12B("ADAPTORPRIMER_LINKAGE_A12B", "ADAPTORPRIMER_LINKAGE_A12B_ABBR",
				"A12B"), 
		A21B("ADAPTORPRIMER_LINKAGE_A21B", "ADAPTORPRIMER_LINKAGE_A21B_ABBR",
				"A21B"), 
		AWWB("ADAPTORPRIMER_LINKAGE_AWWB", "ADAPTORPRIMER_LINKAGE_AWWB_ABBR",
				"A**B"), 
		AQQB("ADAPTORPRIMER_LINKAGE_AQQB", "ADAPTORPRIMER_LINKAGE_AQQB_ABBR",
				"A??B");

		private final String userName;
		private final String userAbbreviation;
		private final String alternativeName;

		/**
		 * User name and abbreviation are resource keys, resolved once when the enum class loads,
		 * so a missing key surfaces on first use of any constant.
		 */
		AdaptorPrimerLinkage(String userNameRes, String userAbbreviationRes,
				String alternativeName) {
			this.userName = RESOURCES.getString(userNameRes);
			this.userAbbreviation = RESOURCES.getString(userAbbreviationRes);
			this.alternativeName = alternativeName;
		}

		@Override
		public String getUserName() {
			return userName;
		}

		public String getUserAbbreviation() {
			return userAbbreviation;
		}

		@Override
		public String[] getAlternateNames() {
			// Returns the short alternate name first, then the constant name, for example "A**B"
			// then "AWWB".
			return new String[] { alternativeName, name() };
		}

		/**
		 * Names follow declaration order, so index i matches values()[i]; reordering constants
		 * changes any index-based selection built from this array.
		 */
		public static String[] getUserNames() {
			AdaptorPrimerLinkage[] stati = AdaptorPrimerLinkage.values();
			String[] names = new String[stati.length];
			for (int i = 0; i < stati.length; i++)
				names[i] = stati[i].getUserName();
			return names;
		}

		/**
		 * Matches only the localized user name, exactly and case-sensitively. A null or unmatched
		 * name returns null rather than throwing.
		 */
		public static AdaptorPrimerLinkage lookupFromUserName(String userName) {
			for (AdaptorPrimerLinkage status : values()) {
				if (status.getUserName().equals(userName))
					return status;
			}
			LOG.debug("Attempted to lookup Encoding using name '" + userName
					+ "' which did not match any of the enums");
			return null;
		}

	}

	/**
	 * Same resource-key and lookup rules as AdaptorPrimerLinkage; the alternate names here are
	 * "AB", "BA", "**" and "??".
	 */
	public enum ReadAdaptorOrder implements AlternateNamedEnum, UserNamedEnum {
		AB("READADAPTOR_ORDER_AB", "READADAPTOR_ORDER_AB_ABBR", "AB"), BA(
				"READADAPTOR_ORDER_BA", "READADAPTOR_ORDER_BA_ABBR", "BA"), WW(
				"READADAPTOR_ORDER_WW", "READADAPTOR_ORDER_WW_ABBR", "**"), QQ(
				"READADAPTOR_ORDER_QQ", "READADAPTOR_ORDER_QQ_ABBR", "??"),;

		private final String userName;
		private final String userAbbreviation;
		private final String alternativeName;

		ReadAdaptorOrder(String userNameRes, String userAbbreviationRes,
				String alternativeName) {
			this.userName = RESOURCES.getString(userNameRes);
			this.userAbbreviation = RESOURCES.getString(userAbbreviationRes);
			this.alternativeName = alternativeName;
		}

		@Override
		public String getUserName() {
			return userName;
		}

		public String getUserAbbreviation() {
			return userAbbreviation;
		}

		@Override
		public String[] getAlternateNames() {
			return new String[] { alternativeName, name() };
		}

		public static String[] getUserNames() {
			ReadAdaptorOrder[] stati = ReadAdaptorOrder.values();
			String[] names = new String[stati.length];
			for (int i = 0; i < stati.length; i++)
				names[i] = stati[i].getUserName();
			return names;
		}

		/**
		 * Returns null when nothing matches, so callers passing the result to a setter store null.
		 */
		public static ReadAdaptorOrder lookupFromUserName(String userName) {
			for (ReadAdaptorOrder status : values()) {
				if (status.getUserName().equals(userName))
					return status;
			}
			LOG.debug("Attempted to lookup Encoding using name '" + userName
					+ "' which did not match any of the enums");
			return null;
		}
	}

	/**
	 * Same resource-key and lookup rules as the other linkage enums, with alternate names "primer"
	 * and "adaptor".
	 */
	public enum MIDLinkage implements AlternateNamedEnum, UserNamedEnum {
		Primer("MIDLINKAGE_PRIMER", "MIDLINKAGE_PRIMER_ABBR", "primer"), Adaptor(
				"MIDLINKAGE_ADAPTOR", "MIDLINKAGE_ADAPTOR_ABBR", "adaptor"), ;

		private final String userName;
		private final String userAbbreviation;
		private final String alternativeName;

		MIDLinkage(String userNameRes, String userAbbreviationRes,
				String alternativeName) {
			this.userName = RESOURCES.getString(userNameRes);
			this.userAbbreviation = RESOURCES.getString(userAbbreviationRes);
			this.alternativeName = alternativeName;
		}

		@Override
		public String getUserName() {
			return userName;
		}

		public String getUserAbbreviation() {
			return userAbbreviation;
		}

		@Override
		public String[] getAlternateNames() {
			return new String[] { alternativeName, name() };
		}

		public static String[] getUserNames() {
			MIDLinkage[] stati = MIDLinkage.values();
			String[] names = new String[stati.length];
			for (int i = 0; i < stati.length; i++)
				names[i] = stati[i].getUserName();
			return names;
		}

		/**
		 * Returns null for an unmatched name.
		 */
		public static MIDLinkage lookupFromUserName(String userName) {
			for (MIDLinkage status : values()) {
				if (status.getUserName().equals(userName))
					return status;
			}
			LOG.debug("Attempted to lookup Encoding using name '" + userName
					+ "' which did not match any of the enums");
			return null;
		}
	}

	/**
	 * These defaults apply to new records; persisted values replace them on load.
	 */
	@Persists
	private AdaptorPrimerLinkage adaptorPrimerLinkage = AdaptorPrimerLinkage.A12B;
	@Persists
	private ReadAdaptorOrder readAdaptorOrder = ReadAdaptorOrder.WW;
	@Persists
	private MIDLinkage midLinkage = MIDLinkage.Primer;
	@Persists
	private String adaptorA3p;
	@Persists
	private String adaptorB3p;
	@Persists
	private String adaptorAMID3p;
	@Persists
	private String adaptorBMID3p;
	@Persists
	private String universalTail1;
	@Persists
	private String universalTail2;

	/**
	 * Passes a null record id, leaving the choice of id to the superclass.
	 */
	public SequenceBlueprint(AmpliconProject project) {
		this(project, null);
	}

	public SequenceBlueprint(AmpliconProject project, String recId) {
		super(project, recId);
	}

	@Override
	public final String getAnnotation() {
		return annotation;
	}

	@Override
	public final ProjectDataRecordType getType() {
		return ProjectDataRecordType.PdrSequenceBlueprint;
	}

	/**
	 * Sets the Annotation for this {@link SequenceBlueprint}. <br>
	 * Also fires the appropriate {@link ChangeEvent} through the {@link EventHubAdapter} from
	 * the encapsulated amplicon project (using {@link #getAmpliconProject()}). The property
	 * of this {@link ChangeEvent} is {@link ProjectProperty#ProjectDataRecordAnnotation}.
	 * @param annotation the annotation to set
	 */
	public final void setAnnotation(String annotation) {
		// values
		String oldAnnotation = this.annotation;
		
		// set the state
		this.annotation = annotation;
		
		// fire events
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		// Fires even when the value is unchanged and regardless of the hub's silent flag, unlike
		// the enum setters.
		eventHub.fireChange(eventHub.createChange(
				this, ProjectProperty.ProjectDataRecordAnnotation, 
				oldAnnotation, annotation
		));
	}

	/**
	 * @return the adaptorPrimerLinkage
	 */
	public final AdaptorPrimerLinkage getAdaptorPrimerLinkage() {
		return adaptorPrimerLinkage;
	}

	/**
	 * @param adaptorPrimerLinkageStringAlias
	 *            the adaptorPrimerLinkage to set
	 */
	public final void setAdaptorPrimerLinkage(
			String adaptorPrimerLinkageStringAlias) {
		// An alias that matches no user name sets the field to null and still fires a change.
		setAdaptorPrimerLinkage(AdaptorPrimerLinkage
				.lookupFromUserName(adaptorPrimerLinkageStringAlias));
	}

	/**
	 * @param adaptorPrimerLinkage
	 *            the adaptorPrimerLinkage to set
	 */
	public final void setAdaptorPrimerLinkage(
			AdaptorPrimerLinkage adaptorPrimerLinkage) {
		AdaptorPrimerLinkage oldAdaptorPrimerLinkage = this.adaptorPrimerLinkage;
		this.adaptorPrimerLinkage = adaptorPrimerLinkage;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		// While the hub is silent the field still changes but no listener hears of it.
		if (!eventHub.isSilent())
			eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintAdaptorPrimerLinkage, oldAdaptorPrimerLinkage, adaptorPrimerLinkage));
	}

	/**
	 * @return the readAdaptorOrder
	 */
	public final ReadAdaptorOrder getReadAdaptorOrder() {
		return readAdaptorOrder;
	}

	/**
	 * @param readAdaptorOrderStringAlias
	 *            the readAdaptorOrder to set
	 */
	public final void setReadAdaptorOrder(String readAdaptorOrderStringAlias) {
		// An unmatched alias stores null.
		setReadAdaptorOrder(ReadAdaptorOrder
				.lookupFromUserName(readAdaptorOrderStringAlias));
	}

	/**
	 * @param readAdaptorOrder
	 *            the readAdaptorOrder to set
	 */
	public final void setReadAdaptorOrder(ReadAdaptorOrder readAdaptorOrder) {
		ReadAdaptorOrder oldReadAdaptorOrder = this.readAdaptorOrder;
		this.readAdaptorOrder = readAdaptorOrder;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		// Only the event is suppressed when silent; the assignment above always happens.
		if (!eventHub.isSilent())
			eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintReadAdaptorOrder, oldReadAdaptorOrder, readAdaptorOrder));
	}

	/**
	 * @return the midLinkage
	 */
	public final MIDLinkage getMIDLinkage() {
		return midLinkage;
	}

	/**
	 * @param midLinkageStringAlias
	 *            the midLinkage to set
	 */
	public final void setMIDLinkage(String midLinkageStringAlias) {
		// An unmatched alias stores null.
		setMIDLinkage(MIDLinkage.lookupFromUserName(midLinkageStringAlias));
	}

	/**
	 * @param midLinkage
	 *            the midLinkage to set
	 */
	public final void setMIDLinkage(MIDLinkage midLinkage) {
		MIDLinkage oldMIDLinkage = this.midLinkage;
		this.midLinkage = midLinkage;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		if (!eventHub.isSilent())
			eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintMIDLinkage, oldMIDLinkage, midLinkage));
	}

	@Override
	public final String getName() {
		return name;
	}

	
	/**
	 * Sets the name of this {@link SequenceBlueprint}.<br>
	 * Also fires the appropriate {@link ChangeEvent} through the {@link EventHubAdapter} from
	 * the encapsulated amplicon project (using {@link #getAmpliconProject()}). The property
	 * of this {@link ChangeEvent} is {@link ProjectProperty#ProjectDataRecordName}.
	 * @param name the name to set
	 */
	@Override
	public final void setName(String name) {
		// old values
		String oldName = this.name;
		
		// the state
		this.name = name;
		
		// events
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		// The event carries the stored value, which is the same reference as the argument.
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.ProjectDataRecordName, oldName, this.name));
	}

	/**
	 * @return the adaptorA3p
	 */
	public final String getAdaptorA3p() {
		return adaptorA3p;
	}

	/**
	 * Sets the A3p adaptor for this {@link SequenceBlueprint}.<br>
	 * Also fires the appropriate {@link ChangeEvent} through the {@link EventHubAdapter} from
	 * the encapsulated amplicon project (using {@link #getAmpliconProject()}). The property
	 * of this {@link ChangeEvent} is {@link ProjectProperty#SequenceBlueprintAdaptorA3p}.
	 * @param adaptorA3p the adaptorA3p to set
	 */
	public final void setAdaptorA3p(String adaptorA3p) {
		String oldAdaptorA3p = this.adaptorA3p;
		this.adaptorA3p = adaptorA3p;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		// Unlike the enum setters, this fires whatever the hub's silent flag.
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintAdaptorA3p, oldAdaptorA3p, adaptorA3p));
	}

	/**
	 * @return the adaptorB3p
	 */
	public final String getAdaptorB3p() {
		return adaptorB3p;
	}

	/**
	 * Sets the B3p adaptor for this {@link SequenceBlueprint}.<br>
	 * Also fires the appropriate {@link ChangeEvent} through the {@link EventHubAdapter} from
	 * the encapsulated amplicon project (using {@link #getAmpliconProject()}). The property
	 * of this {@link ChangeEvent} is {@link ProjectProperty#SequenceBlueprintAdaptorB3p}.
	 * @param adaptorB3p the adaptorB3p to set
	 */
	public final void setAdaptorB3p(String adaptorB3p) {
		String oldAdaptorB3p = this.adaptorB3p;
		this.adaptorB3p = adaptorB3p;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintAdaptorB3p, oldAdaptorB3p, adaptorB3p));
	}

	/**
	 * @return the adaptorAMID3p
	 */
	public final String getAdaptorAMID3p() {
		return adaptorAMID3p;
	}

	/**
	 * Sets the AMID3p adaptor for this {@link SequenceBlueprint}.<br>
	 * Also fires the appropriate {@link ChangeEvent} through the {@link EventHubAdapter} from
	 * the encapsulated amplicon project (using {@link #getAmpliconProject()}). The property
	 * of this {@link ChangeEvent} is {@link ProjectProperty#SequenceBlueprintAdaptorAMID3p}.
	 * @param adaptorAMID3p the adaptorAMID3p to set
	 */
	public final void setAdaptorAMID3p(String adaptorAMID3p) {
		String oldAdaptorAMID3p = this.adaptorAMID3p;
		this.adaptorAMID3p = adaptorAMID3p;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintAdaptorAMID3p, oldAdaptorAMID3p, adaptorAMID3p));
	}

	/**
	 * @return the adaptorBMID3p
	 */
	public final String getAdaptorBMID3p() {
		return adaptorBMID3p;
	}

	/**
	 * Sets the BMID3p adaptor for this {@link SequenceBlueprint}.<br>
	 * Also fires the appropriate {@link ChangeEvent} through the {@link EventHubAdapter} from
	 * the encapsulated amplicon project (using {@link #getAmpliconProject()}). The property
	 * of this {@link ChangeEvent} is {@link ProjectProperty#SequenceBlueprintAdaptorBMID3p}.
	 * @param adaptorBMID3p the adaptorBMID3p to set
	 */
	public final void setAdaptorBMID3p(String adaptorBMID3p) {
		String oldAdaptorBMID3p = this.adaptorBMID3p;
		this.adaptorBMID3p = adaptorBMID3p;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintAdaptorBMID3p, oldAdaptorBMID3p, adaptorBMID3p));
	}

	/**
	 * Sets the Universal Tail 1 for this {@link SequenceBlueprint}.<br>
	 * Also fires the appropriate {@link ChangeEvent} through the {@link EventHubAdapter} from
	 * the encapsulated amplicon project (using {@link #getAmpliconProject()}). The property
	 * of this {@link ChangeEvent} is {@link ProjectProperty#SequenceBlueprintUniversalTail1}.
	 * @param universalTail1 the universalTail1 to set
	 */
	public final void setUniversalTail1(String universalTail1) {
		String oldUniversalTail1 = this.universalTail1;
		this.universalTail1 = universalTail1;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintUniversalTail1, oldUniversalTail1, universalTail1));
	}

	/**
	 * @return the universalTail1
	 */
	public final String getUniversalTail1() {
		return universalTail1;
	}

	/**
	 * Sets the Universal Tail 2 for this {@link SequenceBlueprint}.<br>
	 * Also fires the appropriate {@link ChangeEvent} through the {@link EventHubAdapter} from
	 * the encapsulated amplicon project (using {@link #getAmpliconProject()}). The property
	 * of this {@link ChangeEvent} is {@link ProjectProperty#SequenceBlueprintUniversalTail2}.
	 * @param universalTail2 the universalTail2 to set
	 */
	public final void setUniversalTail2(String universalTail2) {
		String oldUniversalTail2 = this.universalTail2;
		this.universalTail2 = universalTail2;
		EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub();
		eventHub.fireChange(eventHub.createChange(this, ProjectProperty.SequenceBlueprintUniversalTail2, oldUniversalTail2, universalTail2));
	}

	/**
	 * @return the universalTail2
	 */
	public final String getUniversalTail2() {
		return universalTail2;
	}

	/**
	 * Scans every read data in the project on each call, so cost grows with project size. Matching
	 * is by identity, not equals. The returned set is a fresh copy; changing it does not touch the
	 * project.
	 */
	public final Set<ReadData> getReadDatas() {
		Set<ReadData> rds = new HashSet<ReadData>();
		for (ReadData readData : getAmpliconProject().getReadDatas()) {
			if (this == readData.getSequenceBlueprint())
				rds.add(readData);
		}
		return rds;
	}

	@Override
	public void doAddEffect() {
	}

	@Override
	public final String getRemovalConfirmation() {
		String blueprintName = this.getName();
		StringBuffer sb = new StringBuffer("Are you sure you want to remove ");
		if (blueprintName == null)
			sb.append("the Blueprint");
		else {
			sb.append("Blueprint '");
			sb.append(blueprintName);
			sb.append("'");
		}
		sb.append(" from the project?");

		// The count drives both the singular or plural wording and whether the association
		// paragraph appears at all. With 0 associations only the first sentence is returned.
		int numReadDatas = getReadDatas().size();
		if (numReadDatas > 0) {
			sb.append("\nThis blueprint is currently associated with ");
			sb.append(numReadDatas);
			sb.append(" Read Data ");

			// Exactly one association gives "File" and "That association"; two or more give
			// "Files" and "Those associations".
			sb.append(numReadDatas > 1 ? "Files" : "File");
			sb.append(".\n");
			if (numReadDatas > 1)
				sb.append("Those associations");
			else
				sb.append("That association");
			sb.append(" will also be removed with the blueprint.");
		}
		return sb.toString();
	}

	@Override
	public final void doRemoveEffect() {
		// Clears the blueprint reference on every associated read data, which is the removal the
		// confirmation text promises.
		doRemoveEffectReadData();
	}

	private void doRemoveEffectReadData() {
		// Iterates over a copy from getReadDatas, so nulling each link does not disturb the loop.
		for (ReadData rd : getReadDatas()) {
			rd.setSequenceBlueprint(null);
		}
	}

	/**
	 * The array length equals numDesigns; each slot holds whatever the single-design overload
	 * returns. A negative count throws NegativeArraySizeException.
	 */
	public static SequenceBlueprint[] generateRandom(AmpliconProject aProj, int numDesigns) {
		SequenceBlueprint[] designs = new SequenceBlueprint[numDesigns];
		for(int i = 0 ; i < numDesigns; i++)
			designs[i] = generateRandom(aProj);
		return designs;
	}
	
	public static SequenceBlueprint generateRandom(AmpliconProject aProj) {
		LOG.error("generateRandom not implemented for SequenceBlueprint");
		return null;
	}

	@Override
	public final void accept(ProjectDataRecordVisitor pdrVisitor) {
		pdrVisitor.visit(this);
	}

	@Override
	public final String getNameBasis() {
		return RESOURCES.getString("PDR_SEQUENCEBLUEPRINT_NAMEBASIS");
	}

	@Override
	public final SequenceBlueprint duplicate() {
		AmpliconProject ap = getAmpliconProject();
		// The copy is created through the project. Each setter below fires its own change event
		// against it before the add.
		SequenceBlueprint newDesign = ap.makeSequenceBlueprint();
		newDesign.setAnnotation(this.getAnnotation());
		newDesign.setAdaptorA3p(this.getAdaptorA3p());
		newDesign.setAdaptorB3p(this.getAdaptorB3p());
		newDesign.setAdaptorAMID3p(this.getAdaptorAMID3p());
		newDesign.setAdaptorBMID3p(this.getAdaptorBMID3p());
		newDesign.setUniversalTail1(this.getUniversalTail1());
		newDesign.setUniversalTail2(this.getUniversalTail2());
		// Copies enum values directly, bypassing the user-name lookup, so no null is introduced
		// here.
		newDesign.setAdaptorPrimerLinkage(this.getAdaptorPrimerLinkage());
		newDesign.setReadAdaptorOrder(this.getReadAdaptorOrder());
		newDesign.setMIDLinkage(this.getMIDLinkage());
		// The name is set after the other fields and generated by the project, so it differs from
		// this record's name.
		newDesign.setName(ap.generateUniqueCopyName(this));
		// Added last, once fully populated.
		ap.add(newDesign);
		return newDesign;
	}

	@Override
	public final boolean isValidForComputation() {
		// Validity is decided by the read trimming step, so the rules live with the code that
		// consumes the blueprint.
		return ReadDataToReadDataTrim.isSequenceBlueprintValidForComputation(this);
	}

}
