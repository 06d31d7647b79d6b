/*
 * Records a multiplex design as a project data record holding one encoding and one chemistry
 * value, each taken from a nested enum whose display name and abbreviation are read from localized
 * resources when the enum constants are created. The setters store the new value and then, unless
 * the project's event hub is silent, publish a change carrying the old and new values. The string
 * setters first look the value up by user name. Static helpers either find a design in the project
 * with a matching pair or make, fill and add a new one, and can also add designs with a random
 * encoding.
 */
package com.melsato.amplicons.project;

import com.melsato.observer.EventHubAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Mux design is defined by its chemistry and by its encoding.
 */
@Persists("MuxDsn")
public class MuxDesign extends ProjectDataRecord implements ComputationElement {
  /**
   * Resource bundle shared by both nested enums; their constructors read display strings through
   * it, so each constant's user name and abbreviation are fixed once the constant is created.
   */
  private static final Resources RESOURCES = ResourceFactory.get(MuxDesign.class);
  
  /**
   * Each constant takes a resource key for its display name, a resource key for its abbreviation,
   * and a literal alternative name that is stored as is rather than looked up.
   */
  public static enum MuxDesignEncoding implements AlternateNamedEnum, UserNamedEnum {
    BOTH("MUXDESIGN_ENCODING_BOTH", "MUXDESIGN_ENCODING_BOTH_ABBR", "1and2"), 
    
    EITHER("MUXDESIGN_ENCODING_EITHER", "MUXDESIGN_ENCODING_EITHER_ABBR", "1or2"), 
    
    PRIMER1("MUXDESIGN_ENCODING_PRIMER1", "MUXDESIGN_ENCODING_PRIMER1_ABBR", "1"), 
    
    PRIMER2("MUXDESIGN_ENCODING_PRIMER2", "MUXDESIGN_ENCODING_PRIMER2_ABBR", "2");

    private final String userName;
    private final String userAbbreviation;
    private final String alternativeName;
   
    private MuxDesignEncoding(String userNameRes, String userAbbreviationRes, String alternativeName) {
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
    
    /**
     * Returns the literal alternative name first and the constant's own name second; for example,
     * EITHER gives {"1or2", "EITHER"}. A new array is built on each call.
     */
    @Override
	public String[] getAlternateNames() {
      return new String[] {alternativeName, name()};
    }
    
    /**
     * Display names in declaration order, so index i of the result matches values()[i]; a fresh
     * array is returned on each call.
     */
    public static String[] getUserNames() {
      final MuxDesignEncoding[] stati = MuxDesignEncoding.values();
      final String[] names = new String[stati.length];
      for (int i = 0; i < stati.length; i++) {
        names[i] = stati[i].getUserName();
      }
      return names;
    }
    
    /**
     * Matches only by exact, case-sensitive equality against the localized display name, not
     * against name() or the alternative name. A null or unknown name is logged at debug level and
     * returns null.
     */
    public static MuxDesignEncoding lookupFromUserName(final String userName) {
      for (final MuxDesignEncoding status : MuxDesignEncoding.values()) {
        if (status.getUserName().equals(userName)) {
          return status;
        }
      }

      log.debug("Attempted to lookup Encoding using name '"+userName+"' which did not match any of the enums");

      return null;
    }
  }

  /**
   * Built the same way as the encoding enum, with ADAPTOR and AMPLICON as its two constants.
   */
  public static enum MuxDesignChemistry implements AlternateNamedEnum, UserNamedEnum {
    ADAPTOR("MUXDESIGN_CHEMISTRY_ADAPTOR", "MUXDESIGN_CHEMISTRY_ADAPTOR_ABBR", "adaptor"), 
    AMPLICON("MUXDESIGN_CHEMISTRY_AMPLICON", "MUXDESIGN_CHEMISTRY_AMPLICON_ABBR", "amplicon");

    private final String userName;
    private final String userAbbreviation;
    private final String alternativeName;
   
    private MuxDesignChemistry(String userNameRes, String userAbbreviationRes, String alternativeName) {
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
      return new String[] {alternativeName, name()};
    }
    
    public static String[] getUserNames() {
      final MuxDesignChemistry[] stati = MuxDesignChemistry.values();
      final String[] names = new String[stati.length];
      for (int i = 0; i < stati.length; i++) {
        names[i] = stati[i].getUserName();
      }
      return names;
    }
    
    /**
     * Same matching as the encoding lookup: exact display-name equality, and null for a null or
     * unmatched name.
     */
    public static MuxDesignChemistry lookupFromUserName(final String userName) {
      for (final MuxDesignChemistry status : MuxDesignChemistry.values()) {
        if (status.getUserName().equals(userName)) {
          return status;
        }
      }

      log.debug("Attempted to lookup Chemistry using name '"+userName+"' which did not match any of the enums");

      return null;
    }
  }

  private static final Log log = LogFactory.getLog(MuxDesign.class);

  /**
   * New designs start with EITHER until a setter changes it.
   */
  @Persists
  private MuxDesignEncoding encoding = MuxDesignEncoding.EITHER;

  /**
   * New designs start with AMPLICON; generateRandom leaves this default in place.
   */
  @Persists
  private MuxDesignChemistry chemistry = MuxDesignChemistry.AMPLICON;
  
  public final MuxDesignEncoding getEncoding() {
    return this.encoding;
  }

  public final MuxDesignChemistry getChemistry() {
    return this.chemistry;
  }

  /**
   * Sets the Encoding of the Mux Design to the supplied value, and fires a change event to reflect the change.
   * 
   * @param encoding the new <code>MuxDesignEncoding</code> value
   */
  public final void setEncoding(final MuxDesignEncoding encoding) {
    // The old value is captured before it is overwritten so the change event can report both
    // values. The field is updated even when the hub is silent, and only the notification is
    // skipped. The design must belong to a project, since its event hub is fetched on every call.
    final MuxDesignEncoding oldEncoding = this.encoding;
    this.encoding = encoding;
    final EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
    if (!eventHub.isSilent()) {
      eventHub.fireChange(eventHub.createChange(this, ProjectProperty.MuxDesignEncoding, oldEncoding,
          encoding));
    }
  }

  /**
   * Sets the Chemistry of the Mux Design to the supplied value, and fires a change event to reflect the change.
   * 
   * @param chemistry the new <code>MuxDesignChemistry</code> value
   */
  public final void setChemistry(final MuxDesignChemistry chemistry) {
    // Same store-then-notify order as setEncoding, reported under the chemistry property.
    final MuxDesignChemistry oldChemistry = this.chemistry;
    this.chemistry = chemistry;
    final EventHubAdapter<AmpliconProject> eventHub = this.getAmpliconProject().getEventHub();
    if (!eventHub.isSilent()) {
      eventHub.fireChange(eventHub.createChange(this, ProjectProperty.MuxDesignChemistry, oldChemistry,
          chemistry));
    }
  }

  /**
   * An unrecognized alias looks up to null, which is stored and announced like any other value,
   * leaving the design failing isValidForComputation.
   */
  public final void setEncoding(final String encodingStringAlias) {
    this.setEncoding(MuxDesignEncoding.lookupFromUserName(encodingStringAlias));
  }

  /**
   * A null from the lookup is stored here as well; chemistry is not checked by
   * isValidForComputation, so the design still counts as valid.
   */
  public final void setChemistry(final String chemistryStringAlias) {
    this.setChemistry(MuxDesignChemistry.lookupFromUserName(chemistryStringAlias));
  }
  
  /**
   * Delegates with a null record id; what id that produces is decided by the superclass.
   */
  public MuxDesign(final AmpliconProject project) {
    this(project, null);
  }

  public MuxDesign(final AmpliconProject project, String recordId) {
    super(project, recordId);
  }

  public final ProjectDataRecordType getType() {
    return ProjectDataRecordType.PdrMuxDesign;
  }

  @Override
  public final void doAddEffect() {
    super.doAddEffect();
  }

  @Override
  public final void doRemoveEffect() {
    super.doRemoveEffect();
  }
    
  /**
   * Each design is made, given an encoding and added to the project in turn, so the project gains
   * numDesign records. A negative count throws NegativeArraySizeException when the array is
   * allocated.
   */
  public static MuxDesign[] generateRandom(final AmpliconProject aProj, int numDesign) {
    MuxDesign[] dsns = new MuxDesign[numDesign];
    for(int d = 0; d < numDesign; d++) {
      dsns[d] = generateRandom(aProj);
    }
    return dsns;
  }
  
  public static MuxDesign generateRandom(final AmpliconProject aProj) {
    MuxDesign newDsn = aProj.makeMuxDesign();
  
    MuxDesignEncoding[] enci = MuxDesignEncoding.values();
    // Scales a uniform value into 0 to length-1 and rounds it. With four encodings, 0.5 * 3.0 =
    // 1.5 rounds to index 2. The inner round yields a long, and the outer one, taking it as a
    // float, yields the int index.
    int whichEnci = Math.round(Math.round(Math.random() * (enci.length - 1.0)));
    newDsn.setEncoding(enci[whichEnci]);
    
    aProj.add(newDsn);
    return newDsn;
  }
  
  @Override
  public final boolean isValidForComputation() {
    // Only the encoding is required; a null chemistry does not make the design invalid.
    return (encoding != null);
  }

  /**
   * 
   * @return a <code>String</code> representation of the entity
   */
  @Override
  public final String toString() {
    // Marks active records with "+" and inactive ones with "-", and puts a placeholder in place of
    // a missing encoding or chemistry.
    return "[MD "
        +this.getRecordId()
        + " "
        + (isActiveRecord() ? "+" : "-")
        + " enc="
        + (encoding == null ? "<no enc>" : encoding)
        +  
        (chemistry == null ? "<no chem>" : chemistry)
        + "]";
  }
  
  /**
   * Finds the project's design with the given encoding and chemistry, creating and adding one if none matches.
   * 
   * @param ampliconProject
   * @param muxDesignEncoding
   * @param muxDesignChemistry
   * @return the matching design, or <code>null</code> if both encoding and chemistry are <code>null</code>
   */
  public static MuxDesign getWithEncoding(AmpliconProject ampliconProject, final MuxDesignEncoding muxDesignEncoding, final MuxDesignChemistry muxDesignChemistry) {
    // When both are null there is no lookup and no new design. A single null is still searched for
    // and may create a design holding that null.
    if(muxDesignChemistry == null && muxDesignEncoding == null) {
      return null;
    }
    for(MuxDesign design : ampliconProject.getMuxDesigns()) {
      // A null argument matches only a design whose field is also null, through the identity test;
      // the equals branch covers non-null values. The first design in the project's order that
      // matches both fields wins.
      if((muxDesignEncoding == design.getEncoding() || (muxDesignEncoding != null && muxDesignEncoding.equals(design.getEncoding())))
          && (muxDesignChemistry == design.getChemistry() || (muxDesignChemistry != null && muxDesignChemistry.equals(design.getChemistry())))) {
        return design;
      }
    }

    // No match was found, so a new design is made and both setters run, each firing a change event
    // unless the hub is silent, before the design is added to the project.
    MuxDesign newDesign = ampliconProject.makeMuxDesign();
    newDesign.setEncoding(muxDesignEncoding);
    newDesign.setChemistry(muxDesignChemistry);
    ampliconProject.add(newDesign);

    return newDesign;
  }
  
}
